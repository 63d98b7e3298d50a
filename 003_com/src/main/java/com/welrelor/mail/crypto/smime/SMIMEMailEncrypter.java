/*
 * Encrypts MIME content for a set of recipients. Each call to addRecipientEncryptCert stores one
 * recipient's X.509 certificate in certs. Each encrypt call builds a new Bouncy Castle enveloped
 * generator through prepareEncrypter, registers every stored certificate as a key-transport
 * recipient, and generates the enveloped part. The algorithm and provider names are taken from
 * encodedStrings.
 */
package com.welrelor.mail.crypto.smime;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;

public class SMIMEMailEncrypter {

  
   /**
    * Raw list holding X509Certificate objects in the order they were added.
    */
   List certs = new ArrayList();

   public void addRecipientEncryptCert(
          SMIMEPublicCert cert)
          throws KeyStoreException, 
                 NoSuchProviderException, 
                 UnrecoverableKeyException, 
                 CertificateException, 
                 IOException, NoSuchAlgorithmException  {

      certs.add(cert.getX509Certificate());
   }

   public MimeBodyPart encrypt(
          MimeBodyPart bodyPart)
          throws SecurityException,
                 NoSuchAlgorithmException, 
                 NoSuchProviderException, 
                 InvalidAlgorithmParameterException, 
                 MessagingException, 
                 IOException, 
                 CertStoreException, 
                 SMIMEException {
    
      SMIMEEnvelopedGenerator generator = prepareEncrypter();
      // The generator takes the content, then the encryption algorithm name ([1]) and the provider
      // name ([0]).
      bodyPart = generator.generate(
              bodyPart, encodedStrings[1], encodedStrings[0]);
      return bodyPart;
       
   }

   public MimeBodyPart encrypt(
          MimeMultipart multipart)
          throws SecurityException,
                 NoSuchAlgorithmException, 
                 NoSuchProviderException, 
                 InvalidAlgorithmParameterException, 
                 MessagingException, 
                 IOException, 
                 CertStoreException, 
                 SMIMEException {
    
      SMIMEEnvelopedGenerator generator = prepareEncrypter();
      // The multipart is wrapped in a new body part, because the generator encrypts a single body
      // part.
      MimeBodyPart body = new MimeBodyPart();
      body.setContent(multipart);
      MimeBodyPart result = generator.generate(
              body, encodedStrings[1], encodedStrings[0]);
      return result;

   }

   private SMIMEEnvelopedGenerator prepareEncrypter() 
           throws SecurityException, 
                  NoSuchAlgorithmException, 
                  NoSuchProviderException, 
                  InvalidAlgorithmParameterException, 
                  MessagingException, 
                  IOException, CertStoreException, SMIMEException {
      // A fresh generator on each call means recipients added after an earlier encrypt are
      // included in later ones.
      SMIMEEnvelopedGenerator generator = new SMIMEEnvelopedGenerator();
      for (int i = 0; i < certs.size(); i++) {
         generator.addKeyTransRecipient((X509Certificate) certs.get(i));
      }
      return generator;
   }
 

  /**
   * For inputs shorter than two characters, XORs the first character with a fixed key before
   * decodeString.
   */
  private static char[] toXorChars(String in) {
    char[] chars = in.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 'C';
    }
    return chars;
  }

  /**
   * XORs each character with a key chosen by position modulo 5 and interns the result.
   */
  private static String decodeString(char[] in) {
    final int length = in.length;
    for (int i = 0; i < length; i++) {
      in[i] ^= (i % 5 == 0 ? 'P'
          : i % 5 == 1 ? 'E'
          : i % 5 == 2 ? 'l'
          : i % 5 == 3 ? 0x1F
          : 'C');

    }
    return new String(in).intern();

  }


  /**
   * Decoded at class load, before any instance can call encrypt.
   */
  private static String[] encodedStrings = {
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
  };

}
