package com.welrelor.mail.delivery.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.mail.internet.ParseException;

/**
 * The envelope of a spooled message: the id of the handler that took it in, the sender
 * (return path), the recipients, where it came from (client name, client address or kind),
 * and what the session learnt (authenticated sender, secure channel). Written in front of
 * the message in the spool file.
 */
public class Envelope {

    private static final int FORMAT_VERSION = 1;

    private String id;
    private String messageId;
    private MailAddress sender;
    private Collection recipients;
    private String origin;
    private String kind;
    private MailAddress authenticatedSender;
    private boolean secure;
    private boolean bccDisabled;

    public Envelope(String id, MailAddress sender, Collection recipients) {
        this(id, sender, recipients, null, null);
    }

    public Envelope(String id, MailAddress sender, Collection recipients, String origin, String kind) {
        this.id = id;
        this.messageId = id;
        this.sender = sender;
        this.recipients = recipients == null ? new ArrayList() : recipients;
        this.origin = origin;
        this.kind = kind;
    }

    public String getId() {
        return id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /** The spool file name of the message. */
    public String getFileName() {
        return messageId;
    }

    public MailAddress getSender() {
        return sender;
    }

    public void setSender(MailAddress sender) {
        this.sender = sender;
    }

    /** Where notices about the message go: the envelope sender. */
    public MailAddress getReturnPath() {
        return sender;
    }

    public MailAddress getReplyTo() {
        return sender;
    }

    public Collection getRecipients() {
        return recipients;
    }

    public void setRecipients(Collection recipients) {
        this.recipients = recipients;
    }

    public String getKind() {
        return kind;
    }

    /** The client the message came from; null when it was submitted locally. */
    public String getRemoteAddress() {
        return origin;
    }

    public boolean isLocallySubmitted() {
        return origin == null;
    }

    public void setAuthenticatedSender(MailAddress authenticatedSender) {
        this.authenticatedSender = authenticatedSender;
    }

    public MailAddress getAuthenticatedSender() {
        return authenticatedSender;
    }

    /** True when the sender signed in, so that the message skips the address filter. */
    public boolean isPreAuthorized() {
        return authenticatedSender != null;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isBccDisabled() {
        return bccDisabled;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        writeString(out, id);
        writeString(out, messageId);
        writeAddress(out, sender);
        out.writeInt(recipients.size());
        for (Iterator i = recipients.iterator(); i.hasNext();)
            writeAddress(out, (MailAddress) i.next());
        writeString(out, origin);
        writeString(out, kind);
        writeAddress(out, authenticatedSender);
        out.writeBoolean(secure);
        out.writeBoolean(bccDisabled);
    }

    public static Envelope read(DataInputStream in) throws IOException, ParseException {
        if (in.readInt() != FORMAT_VERSION)
            throw new IOException("unknown envelope format");
        String id = readString(in);
        String messageId = readString(in);
        MailAddress sender = readAddress(in);
        int count = in.readInt();
        Collection recipients = new ArrayList(count);
        for (int i = 0; i < count; i++)
            recipients.add(readAddress(in));
        Envelope envelope = new Envelope(id, sender, recipients, readString(in), readString(in));
        envelope.messageId = messageId;
        envelope.authenticatedSender = readAddress(in);
        envelope.secure = in.readBoolean();
        envelope.bccDisabled = in.readBoolean();
        return envelope;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeAddress(DataOutputStream out, MailAddress address) throws IOException {
        out.writeBoolean(address != null);
        if (address != null) {
            out.writeUTF(address.getLocalPart());
            out.writeUTF(address.getDomain());
        }
    }

    private static MailAddress readAddress(DataInputStream in) throws IOException, ParseException {
        return in.readBoolean() ? new MailAddress(in.readUTF(), in.readUTF()) : null;
    }
}
