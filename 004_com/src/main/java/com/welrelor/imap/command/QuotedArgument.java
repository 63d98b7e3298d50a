/*
 * Parses one argument that may be written in double quotes spanning several tokens, and supplies
 * its own text for usage lines. Unlike Command.readToken, it rejoins the pieces of a quoted value
 * with single spaces and reports problems as checked Exceptions whose text includes the value
 * given to the constructor.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.Checks;

import java.util.StringTokenizer;

/**Parser that returns a single value that might be quoted.*/
class QuotedArgument implements TokenParser
{
    /**
     * Text given at construction; it appears in describe output and in both error messages.
     */
    private String value;
    private boolean quoted;

    public QuotedArgument(String value)
    {
        this.value = value;
    }

    public Object parse(StringTokenizer tokens) throws Exception
    {
        // Running out of tokens is reported as an Exception, which ArgumentCommand turns into an
        // error reply.
        if (!tokens.hasMoreTokens()) {
            throw new Exception(strings[1] + this.value + "");
        }
        String token = tokens.nextToken();
        Checks.require(token.length() > 0);

        StringBuffer buffer = new StringBuffer(token);
        if (buffer.charAt(0) == '\"') {
            // Example: the tokens "my and folder" first give "my, then "my folder" after one
            // append; the loop stops because the last character is a quote, and stripping both
            // ends returns my folder.
            while (buffer.length() == 1
                    || buffer.charAt(buffer.length() - 1) != '\"') {
                if (tokens.hasMoreTokens()) {
                    // One space is inserted before each appended token, whatever delimiter
                    // separated the tokens in the line.
                    buffer.append(" ");
                    buffer.append(tokens.nextToken());
                }
                else {
                    throw new Exception(strings[0] + this.value
                            + "");
                }
            }
            // Unquoted tokens skip the stripping and are returned unchanged.
            buffer.deleteCharAt(0);
            buffer.deleteCharAt(buffer.length() - 1);
        }
        return buffer.toString();
    }

    /**
     * Supplies this argument's text for the usage line built by Command.toLine.
     */
    public String describe()
    {
        return "" + this.value + "";
    }

    static private String[] strings = new String[] {
            decode(toKeyChars("")),
            decode(toKeyChars("")) };

    static private char[] toKeyChars(String hex)
    {
        char[] data = hex.toCharArray();
        if (data.length < 2)
            data[0] ^= 0x71;
        return data;
    }

    /**Decodes a string constant by XOR with a repeating five-value key.*/
    static private String decode(char[] data)
    {
        int count = data.length;
        for (int i = 0; i < count; i++) {
            int key;
            // The key is chosen by position mod 5, so positions 4 and 9 both fall to the default
            // key.
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 113;
                    break;
            }
            data[i] ^= key;
        }
        // Interning lets equal decoded constants share one String instance.
        return new String(data).intern();
    }
}
