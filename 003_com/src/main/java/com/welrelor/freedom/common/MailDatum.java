/*
 * Represents one mail message as a Datum node: its headers, addresses, bodies, flags, S/MIME
 * results and attachments, most of them public fields read and written directly. The attachment
 * count can be known before the attachments themselves are loaded, and attachmentsLoaded reports
 * which case holds. Folder names, descriptions and other fixed strings are built once in the
 * static block and shared by all instances.
 */
package com.welrelor.freedom.common;

import com.welrelor.mail.crypto.smime.SMIMEDecryptResult;
import com.welrelor.mail.crypto.smime.SMIMEVerifyResult;

public class MailDatum
    extends Datum
    implements AttachmentHolder
{
    /**
     * Prefix that isRawBody looks for at the start of the message text.
     */
    public static final String RAW_HEADER;

    public Attachment[] getAttachments()
    {
        return attachments;
    }

    public void setAttachments(Attachment[] attachments)
    {
        this.attachments = attachments;
        // Keeps the count in step with the array; a null array sets the count to 0, so passing
        // null means no attachments rather than attachments not yet loaded.
        numAttachments = (attachments == null) ? 0 : attachments.length;
    }

    public boolean attachmentsLoaded()
    {
        // True when there are no attachments or they are in memory; false only when numAttachments
        // is above zero while the array is still null.
        return numAttachments == 0 || attachments != null;
    }

    public MailDatum()
    {
        this("");
    }

    public MailDatum(String name)
    {
        super(name);

        // A new mail is unread with no body, and object, to, from and cc start empty rather than
        // null; bcc has its own initializer, while replyTo and headers stay null.
        date = 0;
        read = false;
        message = null;
        object = to = from = cc = "";
    }

    @Override
    public String getDisplayName(String newlineEquiv)
    {
        // The display name is the object field; the newline argument is not used.
        return object;
    }

    @Override
    public String getIconResourcePath()
    {
        return iconResourcePath;
    }

    @Override
    public boolean isVisible()
    {
        return false;
    }

    public String getValidReplyAddress() {
        // An empty replyTo counts as absent, so the reply goes to from.
        if (replyTo != null && replyTo.length() > 0) {
            return replyTo;
        }
        return from;
    }

    public boolean isRawBody()
    {
        return message != null && message.startsWith(RAW_HEADER);
    }

    /* returns a non-exact estimate of the size used up by the mail */
    public long getSizeEstimate()
    {
        // Counts the body's characters, then adds the size field of each FileAttachment; other
        // attachment types add nothing. A 1000-character body with one file attachment of size 500
        // gives 1500.
        long size = message == null ? 0 : message.length();
        if (attachments != null)
        {
            for (int i = 0; i < attachments.length; i++)
            {
                if (attachments[i] != null
                    && attachments[i] instanceof FileAttachment)
                {
                    size += ((FileAttachment) attachments[i]).size;
                }
                // Stops early once Datum.loopGuard is nonzero, so the estimate then covers only
                // the attachments seen so far.
                if (Datum.loopGuard != 0)
                {
                    break;
                }
            }
        }
        return size;
    }

    public String headers;
    public String from;
    public String to;
    public String cc;
    public String bcc = "";
    public String object;
    public String replyTo;
    public long date;
    public long sentdate;
    
    /**
     * The date of the last modification to the message.
     */
    public long lastModifiedDate;
    public String message;
    public String messageHtml;
    public boolean read, hasHtml;
    public int numAttachments, numVisibleAttachments;
    public int priority;
    public String inReplyTo;
    public String rfc822MessageId;
    public String pop3id;
    public int flag;
    public boolean imapDeleted;
    public boolean canDelete;
    public long messageSize;
    public SMIMEVerifyResult smimeVerifyResult;
    public SMIMEDecryptResult smimeDecryptResult;
    public boolean sign, encrypt;
    public long lastReply, lastFwd;
    /**
     * Marked transient, so Java serialization, where it applies, leaves these ids out.
     */
    public transient long replyingId, forwardingId;
    public String readReceipt;
    public long threadId;
    public String mailIdentity;
    private Attachment[] attachments;
    //begin - strings
    public static final String serviceName;
    public static final String replyPrefix;
    public static final String folder_in_description;
    public static final String folder_out_description;
    public static final String folder_sent_description;
    public static final String aliasServiceName;
    public static final String message_html_attachment_name;
    //end - strings
    //begin - folder names
    public static final String rootNameGroup;
    public static final String rootNameIn;
    public static final String rootNameOut;
    public static final String rootNameSent;
    public static final String rootNameDeleted;
    public static final String rootNameSpam;
    //end - folder names
    
    private static String iconResourcePath = unscrambleString(toScrambledChars(""));
    
    public static final String HEADER_SYSTEM_MESSAGE;
    
    /**
     * Assigns each blank final string once when the class loads, using the same XOR routine as
     * iconResourcePath.
     */
    static
    {
    	serviceName = unscrambleString(toScrambledChars(""));
    	folder_in_description = unscrambleString(toScrambledChars(""));
    	rootNameOut = unscrambleString(toScrambledChars(""));
    	rootNameDeleted = unscrambleString(toScrambledChars(""));
    	HEADER_SYSTEM_MESSAGE = unscrambleString(toScrambledChars(""));
    	RAW_HEADER = unscrambleString(toScrambledChars(""));
    	rootNameSpam = unscrambleString(toScrambledChars(""));
    	rootNameGroup = unscrambleString(toScrambledChars(""));
    	rootNameIn = unscrambleString(toScrambledChars(""));
    	rootNameSent = unscrambleString(toScrambledChars(""));
    	replyPrefix = unscrambleString(toScrambledChars(""));
    	folder_out_description = unscrambleString(toScrambledChars(""));
    	folder_sent_description = unscrambleString(toScrambledChars(""));
    	message_html_attachment_name = unscrambleString(toScrambledChars(""));
    	aliasServiceName = unscrambleString(toScrambledChars(""));
    }
    
    private static char[] toScrambledChars(String str){
    	char[] chars = str.toCharArray();
    	if (chars.length < 2) chars[0] ^= 0x64;
    	return chars;
    }
    
    private static String unscrambleString(char[] chars){
    	for (int j=0, len=chars.length; j<len; j++){
    		// XORs each character with one of five key values picked by its index modulo 5, then
    		// interns the result.
    		chars[j] ^= (j%5 == 0)?0x47:(j%5 == 1)?0x12:(j%5 == 2)?0x7E:(j%5 == 3)?0x04:0x64;
    	}
    	return new String(chars).intern();
    }
}
