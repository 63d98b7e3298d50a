package com.welrelor.mail.crypto.smime;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;


public class SMIMEPublicCert {
	CertPath		certs;
	
	public SMIMEPublicCert(X509Certificate cert) throws Exception
	{
		List certList = new ArrayList();
		certList.add(cert);
		CertificateFactory	cf = CertificateFactory.getInstance(strings[13], strings[12]);
		this.certs = cf.generateCertPath(certList);
	}
	
	public SMIMEPublicCert(Collection certs) throws Exception
	{
		List certList = new ArrayList();
		for (Iterator it = certs.iterator(); it.hasNext();) {
			certList.add(it.next());
			if (SMIMEFullCert.loopGuard) {
				break;
			}
		}
		CertificateFactory	cf = CertificateFactory.getInstance(strings[13], strings[12]);
		this.certs = cf.generateCertPath(certList);
	}

	public SMIMEPublicCert(InputStream data) throws Exception
	{
		CertificateFactory	cf = CertificateFactory.getInstance(strings[13], strings[12]);
		Collection c = cf.generateCertificates(data);
		
		List certList = new ArrayList();
		for (Iterator it = c.iterator(); it.hasNext();) {
			certList.add(it.next());
			if (SMIMEFullCert.loopGuard) {
				break;
			}
		}
		
		certs = cf.generateCertPath(certList);
		
		if (certs.getCertificates().size() == 0) {
			throw new Exception(strings[14]);
		}
	}
	
	public void write(OutputStream data) throws Exception
	{
		data.write(certs.getEncoded(strings[11]));
	}
	
	public static SMIMEPublicCert read(InputStream data) throws Exception
	{
		return new SMIMEPublicCert(data);
	}
	
	public void exportCER(OutputStream data, boolean exportAsPEM) throws Exception {
		X509Certificate certificate = this.getX509Certificate();
		byte[] buf = certificate.getEncoded();
		
		if (exportAsPEM) {
		
			Writer wr = new OutputStreamWriter(data, Charset.forName(strings[9]));
	
			wr.write(strings[8]);
            wr.write(java.util.Base64.getMimeEncoder().encodeToString(buf)); // sun.misc.BASE64Encoder is gone from the JDK
            wr.write(strings[10]);
            wr.flush();
    		if (SMIMEFullCert.loopGuard) {
    			data.write(buf);
    		}
		}
		else {
			data.write(buf);
		}

		data.close();
	}
	
	public String getUniqueID()
	{
		return getUniqueID(getX509Certificate());
	}
	
	private static String getUniqueID(X509Certificate cert)
	{
		return cert.getIssuerDN().toString() + strings[15] + cert.getSerialNumber();
	}
	
	public X509Certificate getX509Certificate()
	{
		return (X509Certificate)certs.getCertificates().get(0);
	}
	
	public String getAssociatedEmailAddress()
	{
		String rc = SMIMECertManager.getAssociatedEmailAddress(getX509Certificate());
		return rc;
	}

	public String getAssociatedName()
	{
		String rc = SMIMECertManager.getAssociatedName(getX509Certificate());
		return rc;
	}

	public String getDn()
	{
		String rc = getX509Certificate().getSubjectDN().getName();
		return rc;
	}

	/* Walks up the chain until a certificate known to the retriever is found; each step must be signed by the next one. */
	public boolean verify(SMIMEPublicCertRetriever crl)
	{
		try
		{
			boolean isTopLevel = true;
			Iterator it = certs.getCertificates().iterator();
			X509Certificate previousCert = (X509Certificate)it.next();
			do {
	        	SMIMEPublicCert resolved = crl.get(SMIMEPublicCert.getUniqueID(previousCert), isTopLevel);
	    		if (resolved != null) {
	    			if (resolved.getX509Certificate().equals(previousCert)) {
	    				return true;
	    			}
	    			Log.logLevel(3,strings[7] + previousCert +
	    					strings[6] + resolved + strings[2]);
	    			return false;
	    		}

	    		if (!it.hasNext()) {
	    			break;	
	    		}
	    		X509Certificate nextCert = (X509Certificate)it.next();
	    		
	    		try {
	    			previousCert.verify(nextCert.getPublicKey());
	    		}
	    		catch(Exception e) {
	    			Log.logWithCodeAndError(140, 3, strings[4] + previousCert +
	    					strings[3] + nextCert + "", e);
	    			return false;
	    		}
	    		previousCert = nextCert;
	    		isTopLevel = false;
		    } while (!SMIMEFullCert.loopGuard);
			Log.logLevel(141, strings[5]);
			return false;
		}
		catch(Exception e)
		{
			AbstractLogger.getInstance().logErrorAt(2, e);
			return false;
		}
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(strings[1]);
        for (Iterator it = certs.getCertificates().iterator(); it.hasNext();) {
        	X509Certificate el = (X509Certificate)it.next();
        	sb.append('\n');
        	
        	sb.append(el.toString());
	        if (SMIMEFullCert.loopGuard) {
		        break;
	        }
        }
        
        String rc = sb.toString(); 
        return rc;
	};
	
	public int compareTo(SMIMEPublicCert another)
	{
		return SMIMECertManager.compare(this.getX509Certificate(), another.getX509Certificate());
	}
	
	public Date getExpiryDate()
	{
		return getX509Certificate().getNotAfter();
	}
	
	public String getIssuedTo() {
		try
		{
			String result = SMIMECertManager.getPrincipalName(getX509Certificate().getSubjectDN());
			return result;
		}
		catch(Throwable e)
		{
			return strings[0];
		}
	}
	
	public String getIssuedBy() {
		try
		{
			String result = SMIMECertManager.getPrincipalName(getX509Certificate().getIssuerDN());
			return result;
		}
		catch(Exception e)
		{
			return strings[0];
		}
	}
	
	public String getIssuedToName()
	{
		String s = getIssuedTo(); 
		return SMIMECertManager.getNameFromDn(s);
	}
	
	public String getIssuedByName()
	{
		String s = getIssuedBy(); 
		return SMIMECertManager.getNameFromDn(s);
	}
	
	public String getSHA1Thumbprint() throws CertificateEncodingException, NoSuchAlgorithmException {
		X509Certificate x509cert = getX509Certificate();
		String result = SMIMECertManager.getSHA1Thumbprint(x509cert);
		return result;
	}
	
	private static String decodeChars(char[] encryptedChars)
	{

		int len = encryptedChars.length;
		for (int i = 0; i < len; i++) {		
			switch (i % 5) {
	        default:
	        	encryptedChars[i] ^= 14;
	        	break;
	        case 0:
	        	encryptedChars[i] ^= 32;
	        	break;
	        case 1:
	        	encryptedChars[i] ^= 50;
	        	break;
	        case 2:
	        	encryptedChars[i] ^= 15;
	        	break;
	        case 3:
	        	encryptedChars[i] ^= 93;
	        }			
		}

		return new String(encryptedChars).intern();
	}
	
	private static char[] stringToChars(String givenString)
	{
		char[] cryptedCharArray = givenString.toCharArray();
		if (cryptedCharArray.length < 2) {
			cryptedCharArray[0] ^= '\u000E';
		}
		
		return cryptedCharArray;
	}

	private static String[] strings = {
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars(""))
			
	};
}
