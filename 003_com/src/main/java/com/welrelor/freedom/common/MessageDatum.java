/*
 * Holds one posted message: sender text, subject, plain and HTML bodies, topic id, date, size and
 * attachments. Its name is its numeric id, its display name is its subject, and it reports itself
 * as not visible. The sender string is parsed on demand: a leading quoted part gives the poster's
 * full name, an angle-bracketed part the username, and a square-bracketed part a forwarded-from
 * address.
 */
package com.welrelor.freedom.common;

public class MessageDatum extends Datum implements AttachmentHolder {

    public String from;
    public String subject;
    public String body = "";
    public String htmlBody;

    public long idTopic;
    public long date;
    public long size;
    private Attachment[] attachments;

    /**
     * Starts with an empty subject and sender and the current time as the date, so the sender
     * parsers get a non-null from unless a caller later assigns null.
     */
    public MessageDatum()
    {
        super(decodedStrings[0]);
        subject = "";
        from = "";
        date = System.currentTimeMillis();
    }
    
    public Attachment[] getAttachments()
    {
        return attachments;
    }

    public void setAttachments(Attachment[] attachments)
    {
        this.attachments = attachments;
    }

    /**
     * HTML counts as present only when htmlBody is non-null and non-empty.
     */
    public boolean hasHtml()
    {
        return (htmlBody != null) && (htmlBody.length() > 0);
    }
    
    @Override
    public boolean isVisible()
    {
        return false;
    }

    /**
     * A non-null but zero-length array counts as having no attachments.
     */
    public boolean hasAttachments()
    {
        return (attachments != null) && (attachments.length != 0);
    }
    
    @Override
    public String getIconResourcePath()
    {
        return decodedStrings[1];
    }
    
    /**
     * Derived from getId on each call, so id 42 gives "42" whatever name was passed to the
     * constructor.
     */
    @Override
    public String getName()
    {
        return Long.toString(getId());
    }
    
    /**
     * Treats from as opening with a quote. For "\"Pat\" <pat>", the search for the next quote from
     * index 1 finds index 4, giving Pat; with no second quote, the whole string is returned.
     */
    public String getPosterFullName()
    {
        int idx = from.indexOf('\"', 1);
        if (idx == -1) {
            return from;
        } else {
            return from.substring(1, idx);   
        }
    }
    
    /**
     * Returns the text between the first '[' and the next ']' after it, or null if either is
     * missing; "x [a@b] y" gives a@b.
     */
    public String getForwardedFromAddress()
    {
        int idx = from.indexOf('[');
        if (idx == -1) {
            return null;
        }
        int idx2 = from.indexOf(']', idx);
        if (idx2 == -1) {
            return null;
        }
        return from.substring(idx + 1, idx2);
    }

    public String getPosterUsername()
    {
        return getPosterUsername(from);
    }
    
    @Override
    public String getDisplayName(String aLocale)
    {   
        return subject;
    }
    
    /**
     * Same rule with '<' and '>': "Pat <pat>" gives pat, and a missing bracket gives null.
     */
    public static String getPosterUsername(String aString)
    {
        int idx = aString.indexOf('<', 0);
        if (idx == -1) return null;
        int idx2 = aString.indexOf('>', idx);
        if (idx2 == -1) return null;
        return aString.substring(idx + 1, idx2);
    }
    
    public static final String serviceName = unscrambleString(toScrambledChars(""));

    private static String[] decodedStrings = {
        unscrambleString(toScrambledChars("")),
        unscrambleString(toScrambledChars("")),
    };

    /**
     * Only an array shorter than two characters is changed before unscrambling.
     */
    private static char[] toScrambledChars(String aString) {
        char[] c = aString.toCharArray();
        if (c.length < 2) {
            c[0] = (char) (c[0] ^ (char) 53);
        }
        return c;
    }

    // XORs each character with a key that cycles through five values
    private static String unscrambleString(char[] c) {
        // The key repeats every five characters, and the result is interned.
        for (int i=0, n=c.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 108; break;
                case 1: key = 95; break;
                case 2: key = 8; break;
                case 3: key = 5; break;
                default: key = 53; break;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return (new String(c)).intern();
    }

}
