/*
 * Signs a mail with a key from a keystore, encrypts the signed result to the signer's own
 * certificate, and sends it. signAndEncryptMail takes five arguments: keystore path, a password
 * for both the store and the key, the key alias, a value stored in a session property, and one
 * address used as both sender and recipient. The flow builds a plain message, signs it with
 * capability and key-preference attributes, wraps the signed multipart in a new message and
 * envelopes it. It then reparses the enveloped bytes and copies the original headers back before
 * Transport.send. Mailcap entries, algorithm names and the provider name all come from the decoded
 * strings table.
 */
package com.welrelor.mail.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

/**
 * Command line tool: signs and encrypts a mail and sends it.
 */
@SuppressWarnings({"unchecked","rawtypes"})
public class SmimeSignEncryptTool {
    // Every provider-specific call below passes strings[8] as the provider name, and index 1
    // serves as both subject and body text. Entries are addressed by position, so their order must
    // be kept.
    private static String [] strings = new String [] {
        xorToString(xorToChars("")),       // 0
        xorToString(xorToChars("")),    // 1
        xorToString(xorToChars("")),                     // 2
        xorToString(xorToChars("")),                        // 3
        xorToString(xorToChars("")),                   // 4
        xorToString(xorToChars("")),                      // 5
        xorToString(xorToChars("")),                 // 6
        xorToString(xorToChars("")),                  // 7
        xorToString(xorToChars("")),                       // 8
        xorToString(xorToChars("")), // 9
        xorToString(xorToChars("")),                       // 10
        xorToString(xorToChars("")),                       // 11
        xorToString(xorToChars("")),            // 12
        xorToString(xorToChars("")),                    // 13
        xorToString(xorToChars("")),      // 14
        xorToString(xorToChars("")),               //15
        xorToString(xorToChars("")),      // 16
        xorToString(xorToChars("")),                           //17
    };

    public static void signAndEncryptMail(String[] args) {
        // When SmimeSetup.stopAfterFirst is true, both header-copy loops below stop after their
        // first header line.
        boolean ONLY_ONE_HEADER = SmimeSetup.stopAfterFirst;
        // Any argument count other than five prints strings[9] to standard error and exits the JVM
        // with status 0, doing nothing else.
        if (args.length != 5) {
            System.err.println(strings[9]);
            System.exit(0);
        }

        /******************************************************************************************/
        /* Set up the java command map */

        try {
            // The cast requires the default command map to be a MailcapCommandMap. The five
            // entries are added to that shared map and it is reinstalled, so data handler lookups
            // anywhere in this JVM see them.
            MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
            mc.addMailcap(strings[14]);
            mc.addMailcap(strings[15]);
            mc.addMailcap(strings[0]);
            mc.addMailcap(strings[12]);
            mc.addMailcap(strings[3]);

            CommandMap.setDefaultCommandMap(mc);

            /******************************************************************************************/

            /* Certicate Management and Certificate Chains */
            Security
                .addProvider(new BouncyCastleProvider());

            // getInstance with a provider name throws NoSuchProviderException when no registered
            // provider has that name, so the provider registration above has to come first.
            KeyStore ks;

            ks = KeyStore.getInstance(strings[7],
                strings[8]);

            // args[1] opens the store and below also unlocks the private key, so the store and the
            // key must share one password.
            ks.load(new FileInputStream(args[0]),
                args[1].toCharArray());

            // keys of entity alias from arg[2]
            Certificate[] certchain = ks
                .getCertificateChain(args[2]);

            // KeyStore.getKey returns null when the alias is missing or is not a key entry; the
            // check below turns that into an exception carrying the alias. certchain[0], the
            // entity's own certificate, serves below as signer, preferred encryption key and
            // envelope recipient.
            PrivateKey key = (PrivateKey) ks.getKey(args[2],
                args[1].toCharArray());

            // the alias must have a private key for signing
            if( key == null ) throw new Exception(strings[13]+args[2] );

            Properties props = System.getProperties();

            // The value goes into the system properties object itself, not a copy, before the
            // session is created from it.
            props.put(strings[6], args[3]);

            Session session = Session.getDefaultInstance(props, null);

            MimeMessage msg = new MimeMessage(session);

            /******************************************************************************************/

            /* set from and to address */
            msg.setFrom(new InternetAddress(args[4]));
            // Sender and recipient are the same args[4] address, matching the owner of the
            // certificate the mail is later encrypted to.
            msg.setRecipient(Message.RecipientType.TO, new InternetAddress(args[4]));

            /* set the subject */
            msg.setSubject(strings[1]);

            // The body reuses the subject text, with content type strings[4].
            msg.setContent(strings[1], strings[4]);

            // saveChanges settles msg's headers now, because its header lines are later copied
            // into both the signed message and the outgoing one.
            msg.saveChanges();

            /*****************************************************************************************
             * move on to security aspects of the mail besides content signing
             * stuff
             *
             ****************************************************************************************/

            SMIMECapabilityVector capabilities = new SMIMECapabilityVector();

            /*
            * Capabilities
            */
            capabilities.addCapability(SMIMECapability.dES_EDE3_CBC);
            // The vector lists three algorithms in this order, RC2 with a key size of 128; it is
            // wrapped as a signed attribute below.
            capabilities.addCapability(SMIMECapability.rC2_CBC, 128);
            capabilities.addCapability(SMIMECapability.dES_CBC);

            /*
            * add an encryption key preference attribute
            */
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            // The issuer name and serial number of certchain[0] mark the signing certificate as
            // the one preferred for encrypting replies.
            IssuerAndSerialNumber issAndSer = new IssuerAndSerialNumber(
                new X509Name(((X509Certificate) certchain[0]).getIssuerDN().getName()),
                ((X509Certificate) certchain[0]).getSerialNumber());

            attributes.add(new SMIMEEncryptionKeyPreferenceAttribute(
                                             issAndSer));

            /*
             * add an SMIMECapabilities attribute
             */
            attributes.add(new SMIMECapabilitiesAttribute(capabilities));

            /*****************************************************************************************
             * create the generator for creating an smime/signed message
             * ****************************************************************************************/

            SMIMESignedGenerator gen = new SMIMESignedGenerator();

            /* add a signer to the generator - the digest depends on the key algorithm */


            gen.addSigner(key, (X509Certificate) certchain[0],
                          strings[11].equals(key.getAlgorithm())
                               ?
                                      strings[16]
                               :
                                      strings[5],
                          new AttributeTable(attributes), null);

            /*
             * add our pool of certs and crls (just containing the cert we signed with)
             */
            ArrayList certList = new ArrayList();

            // The store attached to the signature holds only certchain[0]; no other certificate of
            // the chain is included.
            certList.add(certchain[0]);

            // strings[10] names the CertStore type, built over the in-memory list and using the
            // shared provider name.
            CertStore certs = CertStore.getInstance(strings[10],
                new CollectionCertStoreParameters(certList), strings[8]);

            gen.addCertificatesAndCRLs(certs);

            /*
             * create the signed part - this will be the data we encrypt
             */
            MimeMultipart _sm = gen.generate(msg, strings[8]);

            // The signed multipart needs its own message. msg's header lines are copied first,
            // then the multipart replaces the content and saveChanges updates the content headers
            // to match it.
            MimeMessage signedMail = new MimeMessage(session);
            Enumeration hdrIt = msg.getAllHeaderLines();
            while ( hdrIt.hasMoreElements()) {
                String hdrLine = (String) hdrIt.nextElement();
                signedMail.addHeaderLine(hdrLine);
                if( ONLY_ONE_HEADER) break;
            }
            signedMail.setContent(_sm);
            signedMail.saveChanges();
            // certchain[0] is the only key-transport recipient, so the signed mail is encrypted to
            // the signer's own certificate; strings[2] names the content encryption algorithm.
            SMIMEEnvelopedGenerator encGen = new SMIMEEnvelopedGenerator();

            encGen.addKeyTransRecipient((X509Certificate) certchain[0]);   // adds the cert to the enveloping

            MimeBodyPart envelopedMsg = encGen.generate(signedMail,  strings[2]     ,               strings[8]);

            // The enveloped part is serialized and parsed back as a MimeMessage, so its content
            // headers become top-level message headers that Transport.send can use.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            envelopedMsg.writeTo(baos);

            /******************************************************************************************/

            /*
             * now send the encrypted message
             */
            MimeMessage sendmsg = new MimeMessage(session, new ByteArrayInputStream(baos.toByteArray()));

            // copy the original headers, skipping those with the excluded prefix
            Enumeration outhdrs = msg.getAllHeaderLines();
            // Lines are appended to the headers parsed from the enveloped bytes. A line is dropped
            // when its lowercase form starts with strings[17]. With ONLY_ONE_HEADER set, the loop
            // stops after the first line even if that line was dropped.
            while( outhdrs.hasMoreElements()) {
                String lhdr = (String) outhdrs.nextElement();

                boolean keepHeader = !lhdr.toLowerCase().startsWith(strings[17]);

                if( keepHeader ) sendmsg.addHeaderLine(lhdr);
                if( ONLY_ONE_HEADER ) break;
            }
            // Transport.send takes its session from sendmsg, the session built from the system
            // properties that hold args[3].
            Transport.send(sendmsg);
        } catch (SMIMEException ex) {
            // For an SMIMEException the wrapped cause is printed before the wrapper itself. Every
            // other failure, including a missing key, is printed once, and the method returns
            // normally either way.
            ex.getUnderlyingException().printStackTrace(System.err);
            ex.printStackTrace(System.err);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    // For strings shorter than two characters the first character is XORed with a fixed value;
    // longer strings come back as plain character arrays.
    private static char[] xorToChars(String str) {
        char[] chars = str.toCharArray();
        if( chars.length < 2) {
            chars[0] = (char) (chars[0] ^ '\u0052');
        }
        return chars;
    }
    // Each character is XORed in place with a key picked by its index modulo 5, and the result is
    // interned. Applying the same keys again restores the input, so this routine works in both
    // directions.
    private static String xorToString(char[] chars) {
        for( int i=0, n=chars.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) ((int) chars[i] ^ key);
        }
        String xored = new String(chars);
        return xored.intern();
    }


}
