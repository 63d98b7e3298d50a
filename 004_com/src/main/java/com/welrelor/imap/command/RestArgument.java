/*
 * Consumes every remaining token and returns them joined by single spaces, so it suits a final
 * free-text argument. Because it empties the tokenizer, ArgumentCommand's leftover-token check
 * cannot fail after it, and any parser listed after it would find no tokens.
 */
package com.welrelor.imap.command;

import java.util.StringTokenizer;

/**Parser that returns all remaining tokens in the tokenizer, joined by spaces.*/
final class RestArgument implements TokenParser
{
    /**
     * Name used only in describe.
     */
    private String value;

    public RestArgument(String value)
    {
        this.value = value;
    }

    /**
     * Never fails for lack of input: with no tokens left the result is the empty string. The
     * tokens a, b and c give "a b c", because the space is added only when another token follows,
     * so there is no trailing space.
     */
    public Object parse(StringTokenizer tokens) throws Exception
    {
        StringBuffer result = new StringBuffer();
        while (tokens.hasMoreTokens()) {
            result.append(tokens.nextToken());
            if (tokens.hasMoreTokens()) {
                result.append(' ');
            }
        }
        return result.toString();
    }

    public String describe()
    {
        // Wraps the value between two fixed pieces for the usage line.
        return strings[0] + this.value + strings[1];
    }

    static private String[] strings = new String[] {
            decode(toKeyChars("")),
            decode(toKeyChars("")) };

    static private char[] toKeyChars(String hex)
    {
        char[] data = hex.toCharArray();
        if (data.length < 2)
            data[0] ^= 0x4f;
        return data;
    }

    /**Decodes a string constant by XOR with a repeating five-value key.*/
    static private String decode(char[] data)
    {
        int count = data.length;
        for (int i = 0; i < count; i++) {
            int key;
            // Position mod 5 selects the key, so positions 2, 7 and 12 share one key.
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 79;
                    break;
            }
            data[i] ^= key;
        }
        // Interning lets equal decoded constants share one String instance.
        return new String(data).intern();
    }
}
