/*
 * Holds one message with its topic id, size, subject, sender text, date, plain and HTML bodies,
 * and attachments. Its name is its numeric id and its display name is its subject. The helper
 * methods extract the poster's full name, username and forwarded-from address from the from text
 * by searching for quote, angle-bracket and square-bracket delimiters.
 */
package com.welrelor.freedom.common;

public class MessageDatum extends Datum implements AttachmentHolder
{
    public long idTopic;
    public long size;
    public String subject;
    public String from;
    public long date;

    public String body = "";
    public String htmlBody;
    private Attachment[] attachments;

    public Attachment[] getAttachments()
    {
        return attachments;
    }

    public void setAttachments(Attachment[] attachments)
    {
        this.attachments = attachments;
    }

    public boolean hasHtml()
    {
        // An empty HTML body counts as no HTML.
        return htmlBody != null && htmlBody.length() > 0;
    }

    public static final String serviceName = decipherString(toXorChars(""));

    private static String[] strings =
            {
                    decipherString(toXorChars("")),
                    decipherString(toXorChars("")),
            };

    public MessageDatum()
    {
        // The name passed to the superclass is not what getName returns, because getName is
        // overridden to return the id. The date defaults to the creation time in milliseconds.
        super(strings[0x0]);
        subject = "";
        from = "";
        date = System.currentTimeMillis();
    }

    public boolean isVisible()
    {
        return false;
    }

    public boolean hasAttachments()
    {
        return (attachments != null && attachments.length != 0);
    }

    public String getIconResourcePath()
    {
        return strings[0x1];
    }

    public String getName()
    {
        return Long.toString(getId());
    }

    /**
     * Searches for a closing quote starting at index 1, so "\"A B\" <ab>" gives A B. When no quote
     * is found after index 0, the whole from text is returned. A null from throws
     * NullPointerException.
     */
    public String getPosterFullName()
    {
        int op = from.indexOf('\"', 1);
        if (op == -1)
        {
            return from;
        }
        return from.substring(1, op);
    }

    /**
     * Returns the text between the first '[' and the next ']', so "x [a@b] y" gives a@b. Returns
     * null when either bracket is missing.
     */
    public String getForwardedFromAddress()
    {
        int start = from.indexOf('[');
        if (start == -1)
        {
            return null;
        }

        int end = from.indexOf(']', start);
        if (end == -1)
        {
            return null;
        }

        return from.substring(start + 1, end);
    }

    public String getPosterUsername()
    {
        return getPosterUsername(from);
    }

    public String getDisplayName(String locale)
    {
        return subject;
    }

    /**
     * Static, so it also works on a from string without an instance. Returns the text between the
     * first '<' and the next '>', so "\"A B\" <ab>" gives ab. Returns null when either bracket is
     * missing.
     */
    public static String getPosterUsername(String from)
    {
        int op = from.indexOf('<', 0);
        if (op == -1)
        {
            return null;
        }
        int end = from.indexOf('>', op);
        if (end == -1)
        {
            return null;
        }
        return from.substring(op + 1, end);
    }

    /**
     * Returns the characters of s. A single character is first XORed with 0x70.
     */
    private static char[] toXorChars(String s)
    {
        char[] result = s.toCharArray();
        if (result.length < 2)
        {
            result[0] ^= 0x70;
        }

        return result;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5 and returns the
     * interned String. For example, position 2 uses key 0x2b.
     */
    private static String decipherString(char[] chars)
    {
        for (int j = 0, k = chars.length; j < k; j++)
        {
            int key;

            switch (j % 5)
            {
                case 0:
                    key = 0x4c;
                    break;

                case 1:
                    key = 0x1;
                    break;

                case 2:
                    key = 0x2b;
                    break;

                case 3:
                    key = 0xc;
                    break;

                default:
                    key = 0x70;
                    break;
            }

            chars[j] = (char) (chars[j] ^ key);
        }

        return new String(chars).intern();
    }
}
