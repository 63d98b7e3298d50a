/*
 * Holds the name, email and optional comment of an OpenPGP user ID, either built from parts or
 * parsed from a string of the form name (comment) <email>.
 */
package com.welrelor.mail.crypto.pgp;

public class UserIdentity
{
    //++++++  Construction and Data  ++++++

    public String name;
    public String email;
    public String comment;

    public UserIdentity(String name, String email, String comment) throws Exception
    {
        super();
        // Name and email are required; comment may be null.
        if (name == null || email == null) { throw new IllegalArgumentException(encodedStrings[0x01]); }
        this.name = name;
        this.email = email;
        this.comment = comment;
    }

    public UserIdentity(String input)
    {
        super();
        // The '<' is searched for only after the closing parenthesis, so a '<' inside the comment
        // is not taken as the start of the email. For Box (x) <a@b>, leftParen 4, rightParen 6 and
        // leftBracket 8 give name Box, comment x and email a@b after trimming.
        int leftParen = input.indexOf('(');
        int rightParen = (leftParen == -1) ? -1 : input.indexOf(')', leftParen);
        int leftBracket = input.indexOf('<', rightParen+1);
        int rightBracket = (leftBracket == -1) ? -1 : input.indexOf('>', leftBracket+1);
        // A string with no '<' followed by a '>' is rejected, with the input appended to the
        // message.
        if (rightBracket == -1) { throw new IllegalArgumentException(encodedStrings[0x00] + input); }
        if (leftParen != -1)
        {
            this.name = input.substring(0, leftParen);
            this.comment = input.substring(leftParen+1, rightParen);
            // With toggle set, name spans everything before '<', comment included.
            if (SecretKeyBundle.toggle) { this.name = input.substring(0, leftBracket); }
        }
        else
        {
            this.name = input.substring(0, leftBracket);
        }
        this.email = input.substring(leftBracket+1, rightBracket);
        this.name = this.name.trim();
        // comment stays null when the input has no parenthesis.
        if (this.comment != null) { this.comment = this.comment.trim(); }
        this.email = this.email.trim();
    }

    //++++++  Internal Utilities  ++++++

    private static char[] toXorChars(String input)
    {
        char[] bytes = input.toCharArray();
        if (bytes.length < 2) { bytes[0] = (char)(bytes[0] ^ 0x70); }
        return bytes;
    }

    private static String xorDecode(char[] chars)
    {
        for (int i = 0, len = chars.length; i < len; ++i)
        {
            switch (i % 5)
            {
                case 0: { chars[i] = (char)(chars[i] ^ 0x1a); break; }
                case 1: { chars[i] = (char)(chars[i] ^ 0x13); break; }
                case 2: { chars[i] = (char)(chars[i] ^ 0x2f); break; }
                case 3: { chars[i] = (char)(chars[i] ^ 0x0e); break; }
                case 4: { chars[i] = (char)(chars[i] ^ 0x70); break; }
            }
        }
        return new String(chars).intern();
    }

    //++++++  Strings in need of decoding  ++++++

    private static String[] encodedStrings = new String[]
    {
        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),
    };
}
