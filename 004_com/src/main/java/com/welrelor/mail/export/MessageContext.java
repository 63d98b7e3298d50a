/*
 * Each getter loads its value from the MailFolder on first use and keeps it for later fields of
 * the same message. A null result from the store throws ExportException with the entry's uid. A
 * failed load leaves the field null, so the next call tries again. getMimeMessage parses the
 * message file through a FileSegment that close must release, together with any opened body.
 */
package com.welrelor.mail.export;

import com.welrelor.mail.FileSegment;
import com.welrelor.folders.MailFolder;
import com.welrelor.folders.MessageBody;
import com.welrelor.folders.MessageEntry;

import java.io.File;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * Lazily loads and caches the data of one message that the
 * <code>ReportField</code> implementations write out.
 */

public class MessageContext {

    /**
     * Cached body from openBody; also read in sequence by the Description, Flags and Index fields.
     */
    private MessageBody info;

    private String subject;

    private MailFolder store;

    private MessageEntry ref;

    /**
     * Set only by getMimeMessage and released in close.
     */
    private FileSegment source;

    private InternetHeaders headers;

    private MimeMessage message;

    public MessageContext(MailFolder store, MessageEntry ref) {
        this.store = store;
        this.ref = ref;
    }

    public MessageBody getInfo() throws Exception {

        if (info == null) {

            info = store.openBody(ref);

            if (info == null)
                throw new ExportException(ref.uid);

        }

        return info;
    }


    public String getSubject() throws Exception {

        if (subject == null) {

            subject = store.fetchTextByUid(ref.uid);

            if (subject == null)
                throw new ExportException(ref.uid);

        }

        return subject;
    }


    public InternetHeaders getHeaders() throws Exception {

        if (headers == null) {

            headers = store.fetchHeadersByUid(ref.uid);

            if (headers == null)
                throw new ExportException(ref.uid);

        }

        return headers;
    }


    /**
     * One empty Properties shared by every context; Session.getInstance builds a new Session from
     * it for each parsed message.
     */
    private static final Properties sessionProps = new Properties();

    public MimeMessage getMimeMessage() throws Exception {

        if (message == null) {

            File file = store.getMessageFile(ref);

            source = new FileSegment(file.getAbsolutePath());

            // The message is parsed from the FileSegment, which PartWriter subclasses later cast
            // back out of MailUtils.getRawStream.
            message= new MimeMessage(
                    Session.getInstance(sessionProps),
                    source
            );

        }

        return message;
    }

    public long getSize() {
        return ref.uid;
    }


    /**
     * Releases the opened message body and the message source file.
     */

    public void close() throws Exception {

        // Only resources that were actually opened are released, so closing a context whose
        // getters were never called does nothing.
        if (info != null)
            info.close();

        if (source != null)
            source.release();

    }

    public MessageEntry getRef() {
        return ref;
    }
}
