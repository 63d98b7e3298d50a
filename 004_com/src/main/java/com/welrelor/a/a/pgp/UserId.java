/*
 * Holds the name, email and optional comment of a PGP user ID of the form name (comment) <email>.
 * They are either given separately or parsed out of one string, with surrounding whitespace
 * trimmed.
 */
package com.welrelor.a.a.pgp;

public class UserId
{
    public String name;
    public String email;
    public String comment;

    /**
     * Rejects a null name or email with IllegalArgumentException; comment may be null.
     */
    public UserId(String name, String email, String comment)
        throws Exception
    {
        if (name == null || email == null)
            throw new IllegalArgumentException(strings[0]);

        this.name = name;
        this.email = email;
        this.comment = comment;
    }

    public UserId(String userId)
    {
        // A '(' with no closing ')' leaves endComment at -1, so everything before '<', parenthesis
        // included, becomes the name.
        int startComment = userId.indexOf('(');
        int endComment = (startComment == -1 ? -1 :
                userId.indexOf(')', startComment));
        // The search for '<' starts after the comment, so a '<' inside the comment is not taken.
        // With no comment, endComment is -1 and the search starts at 0.
        int startEmail = userId.indexOf('<', endComment + 1);
        int endEmail = (startEmail == -1 ? -1 :
                userId.indexOf('>', startEmail + 1));

        // A missing '<', or a missing '>' after it, throws with the whole input appended to the
        // message.
        if (endEmail == -1)
            throw new IllegalArgumentException(strings[1] + userId);

        if (endComment != -1)
        {
            // Text between ')' and '<' is dropped from the result.
            name = userId.substring(0, startComment);
            comment = userId.substring(startComment + 1, endComment);

            if (PgpSecretKeyBundle.checkFlag != 0)
                name = userId.substring(0, startEmail);
        }
        else
        {
            name = userId.substring(0, startEmail);
        }
        email = userId.substring(startEmail + 1, endEmail);

        // Trim whitespace
        name = name.trim();
        // comment stays null when the input had no complete parenthesised part.
        if (comment != null)
            comment = comment.trim();
        email = email.trim();
    }

    private static String [] strings = { decodeString(decodeChars("")), decodeString(decodeChars("")) };

    private static char[] decodeChars(final String constant)
    {
        final char[] chars = constant.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0x60;
        return chars;
    }

    private static String decodeString(final char[] chars) {
        int counter = 0;
        final int length = chars.length;
        while (counter < length) {
            int key;
            switch (counter % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[counter] ^= key;
            ++counter;
        }
        return (new String(chars)).intern();
    }
}
