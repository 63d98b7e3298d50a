package com.welrelor.freedom.common;

public class MailDatum extends Datum implements AttachmentHolder {

    public static final String RAW_HEADER = deciphered(toXorChars(""));
    public static final String serviceName = deciphered(toXorChars(""));
    public static final String aliasServiceName = deciphered(toXorChars(""));
    public static final String rootNameGroup = deciphered(toXorChars(""));//on client side
    public static final String rootNameIn = deciphered(toXorChars(""));
    public static final String rootNameOut = deciphered(toXorChars(""));
    public static final String rootNameSent = deciphered(toXorChars(""));
    public static final String rootNameDeleted = deciphered(toXorChars(""));
    public static final String rootNameSpam = deciphered(toXorChars(""));
    private static String iconResourcePath = deciphered(toXorChars(""));
    public static final String folder_in_description = deciphered(toXorChars(""));
    public static final String folder_out_description = deciphered(toXorChars(""));
    public static final String folder_sent_description = deciphered(toXorChars(""));
    public static final String message_html_attachment_name = deciphered(toXorChars(""));
    public static final String HEADER_SYSTEM_MESSAGE = deciphered(toXorChars(""));
    public String headers;// raw rfc 822 headers ;
    public String from;
    public String to;
    public String cc;
    public String bcc;
    public String object;
    public String replyTo;
    public long date;
    public long sentdate;
    public long lastModifiedDate;
    public String message; // mime
    public String messageHtml;// html version of message body text; null if no html part in the mime
    public boolean read;
    public boolean hasHtml;// i.e. there is a html part or html version of the text body
    public int numAttachments; // server-side only; will be zero on client side.
    // server-side only, so that we can tell whether a message has an inline gif or other non-attachment object:
    public int numVisibleAttachments;
    public int priority;//2 is normal, can also be 1 (high) or 3 (low)
    public String inReplyTo;
    public String rfc822MessageId;// for storing original mail Id on server
    public String pop3id;//UID+host string, for POP3 storage only
    public com.welrelor.mail.crypto.smime.SMIMEVerifyResult smimeVerifyResult;
    public com.welrelor.mail.crypto.smime.SMIMEDecryptResult smimeDecryptResult;
    public int flag;//currently just red, green, or (default) no color
    public boolean imapDeleted;
    public boolean canDelete;//set only if owner is the current user, set by datum controller
    public long messageSize;
    public long lastReply;
    public long lastFwd;
    public transient long replyingId;
    public transient long forwardingId;
    public String readReceipt;
    public long threadId;
    public String mailIdentity;
    private Attachment attachments[];
    public static final String replyPrefix = deciphered(toXorChars(""));

    public Attachment[] getAttachments()
    {
        return attachments;
    }

    public void setAttachments(Attachment newAttachments[])
    {
        attachments = newAttachments;
        numAttachments = newAttachments == null ? 0 : newAttachments.length;
    }

    public boolean attachmentsLoaded()
    {
        return numAttachments == 0 || attachments != null;
    }


    public MailDatum() {
        this("");
    }

    public MailDatum(String n) {
        super(n);
        read = false;
        cc = "";
        to = "";
        from = "";
        object = "";
        date = 0L;
        message = null;
        bcc = "";
    }

    public String getDisplayName(String cmp) {
        return object;
    }

    public String getIconResourcePath() {
        return iconResourcePath;
    }

    public boolean isVisible() {
        return false;
    }

    public String getValidReplyAddress() {
        return replyTo == null || replyTo.length() <= 0 ? from : replyTo;
    }

    public boolean isRawBody()
    {

        return ((message != null) && (message.startsWith(RAW_HEADER))) ? true : false;

    }
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if(c.length < 2)
           c[0] ^= 53;
        return c;
    }

    private static String deciphered(char[] c) {
        for(int i = 0; i < c.length; i++)
            c[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '5' : '\027' : 'j' : '\r' : 'j';
        return (new String(c)).intern();
    }
}
