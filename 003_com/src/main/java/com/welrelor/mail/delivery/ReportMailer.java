/*
 * Sends a text report back to the sender of a spooled message, listing the addresses it concerns
 * and quoting the start of the original. sendReport builds the body in a StringWriter, creates a
 * MimeMessage addressed to the envelope sender, copies the original's values of one header into
 * it, then serializes it and saves it in the server's message store as a new entry. Failures while
 * building or storing are logged and swallowed, and the spool queue is flushed afterwards either
 * way.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.delivery.io.Envelope;
import com.welrelor.mail.delivery.io.MailAddress;
import com.welrelor.mail.delivery.io.SpoolMessage;
import com.welrelor.util.AbstractLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;

class ReportMailer {

    private static String[] encodedStrings = {decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
    };

    /**
     * Session.getDefaultInstance returns the JVM-wide default session, so later calls reuse the
     * first session however the system properties change.
     */
    static Session createSession() {

        Properties props = System.getProperties();
        Session session = Session.getDefaultInstance(props, null);
        session.setDebug(false);

        return session;

    }

    /**
     * Returns at once when the envelope has no sender; otherwise MailServer.getInstance must be
     * set, because the server's host, store and queue are used.
     */
    static void sendReport(SpoolMessage m, String message, Collection addresses) {
        boolean breakLoops = MailServer.breakLoops;

        final Envelope envelope = m.getInfo();
        MailAddress from = envelope.getSender();
        MailServer ms = MailServer.getInstance();

        if (from == null) {
           
            return;
        }

        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer, true);

        pw.println(encodedStrings[14] + ms.host.getApplicationName() + encodedStrings[12] + ms.hostName + "");
        pw.println(message);
        pw.println();
        pw.println(encodedStrings[3]);

        // Each address is printed with its toString on its own line; with breakLoops set, only the
        // first one is printed.
        Iterator i = addresses.iterator();

      
       
            while (i.hasNext()) {
                pw.println(i.next());
                if (breakLoops){
                    break;
                }
            }
        
        pw.println();

        pw.println(encodedStrings[16]);

        StringBuffer buff = new StringBuffer();
        buff.append(encodedStrings[9]);
        buff.append(encodedStrings[2] + ms.hostName + encodedStrings[5] + envelope.getMessageId());
        buff.append(encodedStrings[6] + from.toString() + encodedStrings[8]);
		
        buff.append(encodedStrings[1] + new MailDateFormat().format(new Date()));
        String headers = buff.toString();
        InputStream is = null;

        try {
            char cbuf[] = new char[2048];
            is = m.openStream();
            Reader r = new InputStreamReader(is);
            // A single read call, so at most 2048 characters of the original, and possibly fewer,
            // are quoted in the report.
            int count = r.read(cbuf);
            r.close();
            is.close();
            pw.write(cbuf, 0, count);
            MimeMessage message1 = new MimeMessage(createSession());

            message1.setFrom(new InternetAddress(encodedStrings[0] + ms.getDefaultDomain()));
            // The report goes only to the original envelope sender, who is also the sole recipient
            // of the stored envelope below.
            message1.addRecipient(MimeMessage.RecipientType.TO, envelope.getSender().toInternetAddress());

            Date date = new Date();
            message1.setSentDate(date);

            // The original is parsed only to copy its header values, and release is called once
            // they have been read.
            MimeMessage mm = m.createMimeMessage(createSession());
            String messageIds[] = mm.getHeader(encodedStrings[15]);
            if (messageIds != null) {
                for (int j = 0; j < messageIds.length; j++) {
                    String m_id = messageIds[j];

                    message1.addHeaderLine(encodedStrings[7] + m_id);

                    if (breakLoops) {
                        break;
                    }
            }
            }
            m.release();
            message1.addHeaderLine(encodedStrings[11]);
            message1.setText(writer.getBuffer().toString());
            message1.setSubject(encodedStrings[4]);

            // The finished message is serialized to bytes so the store can read it back as a
            // stream.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            message1.writeTo(bos);

            byte[] bb = bos.toByteArray();
            ByteArrayInputStream bis = new ByteArrayInputStream(bb);

            List l = new ArrayList(1);
            l.add(envelope.getSender());

            Envelope e = new Envelope(ms.host.getId(), null, l);
            // Saved as a new spool entry; its message id is logged next to the original's so the
            // two can be matched.
            ms.messageStore.saveEntry(3, e, bis);
            AbstractLogger.getInstance().logMessageAt(MailServer.LOG_DELIVERY, encodedStrings[13] + e.getMessageId() + encodedStrings[10] + envelope.getMessageId());

        } catch (Throwable t) {
            // Any Throwable, runtime errors included, is logged here and not rethrown, so the
            // queue flush below still runs.
            AbstractLogger.getInstance().logTwo(MailServer.LOG_DELIVERY, 0, encodedStrings[17]);
            AbstractLogger.getInstance().logErrorTwo(MailServer.LOG_DELIVERY, 0, t);

        }

        // Runs on both paths, so a stream left open by an exception in the try is closed here.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            is = null;
        }

        ms.queueManager.flush();
    }

    // first step of decoding the string table: single characters get a fixed xor
    private static char[] toXorChars(String s) {
        char[] cc = s.toCharArray();

        if (cc.length < 2) {
            cc[0] = (char) (cc[0] ^ 17);

        }
        return cc;
    }

    // second step: xor with a repeating five-character key
    private static String decodeString(char[] cc) {
        // Same two-step scheme as in MailServer but with its own fixed xor and key; position i
        // uses xorKey[i % 5].
        int size = cc.length;

        if (size > 0) {
            char[] xorKey = {'4', '7', 't', 'c', 17};
            for (int i = 0; i < size; i++) {
                cc[i] = (char) (cc[i] ^ xorKey[i % xorKey.length]);
            }


        }

        return new String(cc).intern();
    }
}
