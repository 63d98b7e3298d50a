/*
 * Signs mail content as S/MIME multipart/signed data with one private key and its certificate
 * chain. Each sign overload asks prepareSigner for a freshly built Bouncy Castle generator and
 * then calls generate on its input. The generator holds the key, the first certificate as signer,
 * the chain as a certificate store and a signed capabilities attribute. The MimeMessage overload
 * puts the signed multipart into the message itself, while the body-part and multipart overloads
 * return it.
 */
package com.welrelor.mail.crypto.smime;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

public class SMIMEMailSigner {
	/**
	 * Index 0 must be the X.509 certificate that matches signerKey; the array is also what gets
	 * embedded in the signature.
	 */
	Certificate[] signCerts;
	PrivateKey signerKey;
	
	public SMIMEMailSigner(SMIMEFullCert signerCert) throws KeyStoreException, NoSuchProviderException, 
		UnrecoverableKeyException, CertificateException, IOException, NoSuchAlgorithmException
	{
		this.signCerts = signerCert.certs;
		this.signerKey = signerCert.key;
	}
	
	public SMIMEMailSigner(Certificate[] signCert, PrivateKey signKey)
	{
		this.signCerts = signCert;
		this.signerKey = signKey;
	}
	
	public void sign(MimeMessage message) throws SecurityException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, MessagingException, IOException, CertStoreException, SMIMEException
	{
		// Saving first makes the headers, such as Content-Type, match the current content before
		// that content is copied.
		message.saveChanges();
		
		// The body is copied into a standalone message so that only the content and its type are
		// signed, not the outer headers.
		MimeMessage	mimeBody = new MimeMessage(Session.getDefaultInstance(System.getProperties()));
		mimeBody.setContent(message.getContent(), message.getContentType());
		mimeBody.saveChanges();
		
		// The returned multipart holds the original body and the signature part; strings[0] is
		// passed as the provider name.
		message.setContent (prepareSigner().generate(mimeBody, strings[0]));

		// Saving again updates the outer Content-Type to the new multipart/signed content.
		message.saveChanges();
	}

	public MimeMultipart sign(MimeBodyPart body) throws SecurityException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, MessagingException, IOException, CertStoreException, SMIMEException
	{
		return prepareSigner().generate(body,strings[0]);
	}
	public MimeMultipart sign(MimeMultipart body) throws SecurityException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, MessagingException, IOException, CertStoreException, SMIMEException
	{
		SMIMESignedGenerator gen=prepareSigner();
		MimeBodyPart bp=new MimeBodyPart();
		// The multipart is wrapped as the content of a single body part, the form this generate
		// call takes.
		bp.setContent(body);
		return gen.generate(bp,strings[0]);
	}
	
	private SMIMESignedGenerator prepareSigner() throws SecurityException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, MessagingException, IOException, CertStoreException, SMIMEException
	{
		// An empty array throws ArrayIndexOutOfBoundsException here, and a non-X.509 entry throws
		// ClassCastException.
		X509Certificate	cert = (X509Certificate)signCerts[0];

		List certList = new ArrayList();
		for (int i = 0; i < signCerts.length; i++) 
		{
			certList.add(signCerts[i]);
			// When SMIMEFullCert.loopGuard is set, only the first certificate is copied.
			if (SMIMEFullCert.loopGuard) {
				break;
			}
		}
		// A collection-backed store of type strings[1] from provider strings[0]; the generator
		// embeds its certificates in the signature.
		CertStore	certs = CertStore.getInstance(strings[1], new CollectionCertStoreParameters(certList), strings[0]);

		ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
		SMIMECapabilityVector caps = new SMIMECapabilityVector();

		// Triple-DES CBC is the only capability advertised to recipients.
		caps.addCapability(SMIMECapability.dES_EDE3_CBC);
		
		signedAttrs.add(new SMIMECapabilitiesAttribute(caps));

		SMIMESignedGenerator gen = new SMIMESignedGenerator();
		// strings[2] names the digest algorithm; the table becomes the signed attributes, and null
		// means no unsigned attributes.
		gen.addSigner(signerKey, cert, strings[2], new AttributeTable(signedAttrs), null);
		gen.addCertificatesAndCRLs(certs);
		return gen;
	}
	
	private static String decodeChars(char[] encryptedChars)
	{

		int len = encryptedChars.length;
		for (int i = 0; i < len; i++) {		
			switch (i % 5) {
	        default:
				encryptedChars[i] ^= 115;
	        	break;
	        case 0:
				encryptedChars[i] ^= 23;
	        	break;
	        case 1:
				encryptedChars[i] ^= 52;
	        	break;
	        case 2:
				encryptedChars[i] ^= 1;
	        	break;
	        case 3:
				encryptedChars[i] ^= 43;
	        }
		}

		return new String(encryptedChars).intern();
	}
	
	private static char[] stringToChars(String givenString)
	{
		char[] cryptedCharArray = givenString.toCharArray();
		if (cryptedCharArray.length < 2) {
			cryptedCharArray[0] ^= 's';
		}
		
		return cryptedCharArray;
	}
	
	private static String[] strings = {
			decodeChars(stringToChars("")),
			decodeChars(stringToChars("")),
			decodeChars(stringToChars(""))
	};

}
