/*
 * Checks S/MIME signatures on a message read from the strings[7] file. verifyMessage handles two
 * content types: for strings[4] it builds SMIMESigned from the multipart content, and for
 * strings[8] it builds it from the whole message. In both cases it prints the signed content and
 * then calls verifySigners, which checks each signer against the certificates carried in the
 * signature. SmimeSetup.stopAfterFirst changes the flow in both methods, limiting loops to one
 * pass and making verifyMessage fall through its type checks.
 */
package com.welrelor.mail.crypto;

import java.io.FileInputStream;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMESigned;

/**
 * Checks the S/MIME signature on a stored message.
 */
public class SmimeVerifier
{
	private static String[] strings = new String[] { 
		decodeString(toXorChars("")), // 0
		decodeString(toXorChars("")), // 1
		decodeString(toXorChars("")), // 2
		decodeString(toXorChars("")), // 3
		decodeString(toXorChars("")), // 4
		decodeString(toXorChars("")), // 5
		decodeString(toXorChars("")), // 6
		decodeString(toXorChars("")), // 7
		decodeString(toXorChars("")), // 8
		decodeString(toXorChars("")), // 9
		decodeString(toXorChars("")), // 10
		decodeString(toXorChars("")), // 11
		decodeString(toXorChars("")), // 12
	};
	
    /**
     * Gets the signature's embedded certificates and CRLs as a CertStore of type strings[2] from
     * provider strings[0]. Each signer is checked against the first certificate whose identifier
     * matches that signer; no other candidate certificate is tried.
     */
    private static void verifySigners(
        SMIMESigned     s)
        throws Exception
    {
    	boolean stopAfterFirst = SmimeSetup.stopAfterFirst;
    	
        // extract the information to verify the signatures.
        
        //
        // certificates and crls passed in the signature
        //
        CertStore certs = s.getCertificatesAndCRLs(strings[2], strings[0]);

        //
        // SignerInfo blocks which contain the signatures
        //
        SignerInformationStore  signers = s.getSignerInfos();
        
        Collection<?> c = signers.getSigners();
        Iterator<?>   it = c.iterator();
        
        //
        // check each signer
        //
        while (it.hasNext())
        {
            SignerInformation   signer = (SignerInformation)it.next();
            Collection<?>           certCollection = certs.getCertificates(signer.getSID());

            Iterator<?>             certIt = certCollection.iterator();
            X509Certificate         cert = (X509Certificate)certIt.next();

            // With stopAfterFirst set, a valid signature prints both strings[1] and strings[3],
            // while an invalid one prints only strings[3]. With the flag clear, exactly one of the
            // two is printed for each signer.
            if(signer.verify(cert, strings[0]))
            {
                System.out.println(strings[1]);
                if(stopAfterFirst) {
                	System.out.println(strings[3]);
                }
            }
            else
            {
            	System.out.println(strings[3]);
            }
            // With stopAfterFirst, only the first signer returned by the store is checked.
            if(stopAfterFirst) break;
        }
    }
    
    /**
     * Checks the signature on a message read from a file.
     */
    @SuppressWarnings("deprecation")
	public static void verifyMessage(
        String[]    args)
        throws Exception
    {
    	boolean stopAfterFirst = SmimeSetup.stopAfterFirst;
    	
        Session session = Session.getDefaultInstance(System.getProperties(), null);
        
        //
        // buffer the incoming mail
        //
        MimeMessage            msg = new MimeMessage(session, new FileInputStream(strings[7]));

        // Handles a multipart signed message; the signed content is the first part of the
        // multipart passed to SMIMESigned.
        if (msg.isMimeType(strings[4]))
        {
            SMIMESigned    s = new SMIMESigned((MimeMultipart)msg.getContent());

            // extract the content
            MimeBodyPart             content = s.getContent();
            System.out.println(strings[10]);
            
            // check out the different objects we could have.
            Object o = content.getContent();
            // The two instanceof checks are independent, but an object cannot match both, so at
            // most one branch prints.
            if (o instanceof String)
            {
            	System.out.println((String)o);
            }
            if(o instanceof Multipart) {
            	Multipart multipart = (Multipart)o;
            	int i = 0;
            	int count = multipart.getCount();
            	// For each part it prints strings[6] followed by the index and then strings[11],
            	// followed by the text or, for non-text parts, strings[12]. With stopAfterFirst
            	// only part 0 is shown, and strings[12] is printed even after text.
            	while(i < count) {
                    BodyPart bodyPart = multipart.getBodyPart(i);
                    Object content1 = bodyPart.getContent();
                    System.out.println(strings[6] + i);
                    System.out.println(strings[11]);
                    if (content1 instanceof String)
                    {
                        System.out.println((String)content1);
                        if(stopAfterFirst) {
                        	System.out.println(strings[12]);
                        }
                    } else {
                    	System.out.println(strings[12]);
                    }
            		i++;
            		if(stopAfterFirst) break;
            	}
            }
            System.out.println(strings[9]);
            //
            // check the signature
            //
            verifySigners(s);
            // With stopAfterFirst clear, the method ends here. With it set, control falls through
            // to the strings[8] check and then always reaches the error print at the end.
            if (!stopAfterFirst) return;
        }
        // Handles a signed message whose content is carried inside the signature structure, so
        // SMIMESigned is built from the whole message rather than a multipart.
        if (msg.isMimeType(strings[8]))
        {
            SMIMESigned    s = new SMIMESigned(msg);

            // extract the content
            MimeBodyPart             content = s.getContent();
            System.out.println(strings[10]);
            Object o = content.getContent();
            if (o instanceof String)
            {
                System.out.println((String)o);
            }
            System.out.println(strings[9]);
            //
            // check the signature
            //
            verifySigners(s);
            if (!stopAfterFirst) return;
        }
        // Reached when neither content type matched, or always when stopAfterFirst is set, since
        // neither branch returns in that case.
        System.err.println(strings[5]);
    }
	
	/**
	 * Changes only inputs shorter than two characters; the first character is XORed with 9.
	 */
	private static char[] toXorChars(String input) {
		char[] chars = input.toCharArray();
		if(chars.length < 2) {
			char ch = chars[0];
			chars[0] = (char)(9 ^ ch);
		}
		return chars;
	}

	/**
	 * In-place XOR keyed by index modulo 5 (3, 61, 20, 99, 9); for example, index 4 uses 9. The
	 * decoded string is interned.
	 */
	private static String decodeString(char[] input) {
		char[] chars = input;
		int i = 0;
		int length = chars.length;
		while(i < length) {
			int n = 0;
			switch(i % 5) {
			case 0:
				n = 3;
				break;
			case 1:
				n = 61;
				break;
			case 2:
				n = 20;
				break;
			case 3:
				n = 99;
				break;
			default:
				n = 9;
				break;
			}

			char ch = chars[i];
			chars[i] = (char)(n ^ ch);
			i++;
		}
		String s = new String(chars);
		return s.intern();
	}
}
