/*
 * Parses one stored mail with S/MIME support. run registers the Bouncy Castle provider and calls
 * processMail, which loads the message from the fixed path in mailPath and passes it to
 * SmimeMailParser. The parser gets its certificate retriever, secret key lookup and public key
 * lookup from the three small classes of this package: two read from fixed files, and the third
 * finds no public keys. Failures are printed, not rethrown.
 */
package com.welrelor.mail.crypto;

import com.welrelor.mail.SmimeMailParser;
import com.welrelor.util.AbstractLogger;

import java.security.Security;
import java.util.Properties;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Command line runner: parses a stored mail.
 */
public class MailProcessorRunner {
    private static String mailPath = xorToString(xorToChars(""));
    public static void run(String[] args) {
        try {
            Security.addProvider( new org.bouncycastle.jce.provider.BouncyCastleProvider());
            processMail();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    static void processMail() throws Exception {
        AbstractLogger.getInstance().setLevel(-1);
        java.util.Properties props = new Properties();
        // A session built from empty properties is enough here, because the message is only read
        // and never sent.
        Session session = Session.getInstance(props);
        MimeMessage message = new MimeMessage(session, new java.io.FileInputStream(mailPath));

        SmimeMailParser parser = new SmimeMailParser();

        // All three lookup fields are set before parse is called. cleanup runs only when parse
        // returns normally; an exception skips it and is printed by run.
        parser.certRetriever = new FileCertRetriever();
        parser.cryptoParams = new FileCertProvider();
        parser.cryptoContext = new NullCertLookup();
        parser.parse((Part) message);

        parser.cleanup();
    }
    private static char[] xorToChars(String str) {
        char[] chars = str.toCharArray();
        if( chars.length < 2) {
            chars[0] = (char) (chars[0] ^ '\u0077');
        }
        return chars;
    }
    private static String xorToString(char[] chars) {
        for( int i=0, n=chars.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) ((int) chars[i] ^ key);
        }
        String xored = new String(chars);
        return xored.intern();
    }

}
