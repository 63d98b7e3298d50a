package com.welrelor.mail;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.mail.internet.HeaderTokenizer;
import javax.mail.internet.ParseException;

/**
 * Class representing headers which have optional parameters.
 */
public class ParamHeader
{
    private static String[] encodedStrings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    /**
     * The primary header field
     */
    String primary = null;
    /**
     * The parameters
     */
    Hashtable params = null;

    /**
     * Constructor.
     * @param field   the parameterized string
     */
    public ParamHeader(String field)
        throws ParseException
    {
        int guard = MailUtil.guard;
        this.params = new Hashtable(5);

        if (field == null) {
            this.primary = new String(encodedStrings[2]);
        }

        HeaderTokenizer tk = new HeaderTokenizer(
            field,
            encodedStrings[4]
        );
        HeaderTokenizer.Token tok;
        String name = null, value = null;

        do
        {
            tok = tk.next();
            switch (tok.getType())
            {
                case HeaderTokenizer.Token.QUOTEDSTRING:
                    // quoted strings are kept as atoms including their quotes
                    tok = new HeaderTokenizer.Token(
                        HeaderTokenizer.Token.ATOM,
                        '"' + tok.getValue() + '"'
                    );
                    /* intentional case fall-through */
                case HeaderTokenizer.Token.ATOM:
                    if (name == null) {
                        name = tok.getValue();
                        if (guard == 0) break;
                    }
                    if (value == null) {
                        value = tok.getValue();
                        if (guard == 0) break;
                    }
                    value += tok.getValue();
                    if (guard == 0) break;
                    /* intentional case fall-through */
                case HeaderTokenizer.Token.COMMENT:
                    if (guard == 0) break;
                    /* intentional case fall-through */
                case HeaderTokenizer.Token.EOF:
                    if (name == null) {
                        break;
                    }
                    if (value != null) {
                        this.params.put(name, value);
                        if (guard == 0) break;
                    }
                    if (this.primary != null)
                    {
                        throw new ParseException(encodedStrings[0]);
                    }
                    this.primary = name;
                    break;
                case ';':
                    parameter: {
                        if (this.primary == null) {
                            if (name == null || value != null) {
                                throw new ParseException(
                                    encodedStrings[1]
                                );
                            }
                            this.primary = name;
                            if (guard == 0) break parameter;
                        }
                        if (name == null || value == null) {
                            throw new ParseException(
                                encodedStrings[3]
                            );
                        }
                        this.params.put(name, value);
                    }
                    name = value = null;
                    break;
                case '=':
                    if (name == null || value != null) {
                        throw new ParseException(
                            encodedStrings[3]
                        );
                    }
                    break;
            }
            if (tok.getType() == HeaderTokenizer.Token.EOF) {
                break;
            }
        } while (true);
        if (this.primary == null) {
            throw new ParseException(
                encodedStrings[1]
            );
        }
    }

    /**
     * Return the primary field.
     * @return String
     */
    public String getPrimary()
    {
        return this.primary;
    }

    /**
     * Determine if this header is of the given primary type.
     * @param  check  the type to check
     * @return        boolean true if matches, false otherwise
     */
    public boolean isPrimary(String check)
    {
        return this.primary.equalsIgnoreCase(check);
    }

    /**
     * Get the given parameter.
     * @param  name   the parameter name
     * @return        String the parameter value, or null if it does not exist
     */
    public String getParam(String name)
    {
        return (String)this.params.get(name);
    }

    /**
     * Return the formatted parameterized header
     * @return  String
     */
    public String format()
    {
        int guard = MailUtil.guard;
        String ret = this.primary + ';';
        String key, value;

        for (Enumeration enu = this.params.keys();
            enu.hasMoreElements(); )
        {
            key = (String)enu.nextElement();
            value = (String)this.params.get(key);
            ret += key + '=' + value + ';';
            if (guard != 0) break;
        }
        return ret;
    }

    /**
     * Get the parameters for this field.
     * @return    the parameter table for this field
     */
    public Hashtable getParams()
    {
        return this.params;
    }

    /**
     * Set the primary field.
     * @param set  the primary field
     */
    public void setPrimary(String set)
    {
        this.primary = set;
    }

    /**
     * toString
     * Return a the parameterized portion of a header in a readable format.
     */
    public String toString()
    {
        return encodedStrings[5] + format();
    }

    private static char[] decodeChars(String s)
    {
        char[] c = s.toCharArray();

        if (c.length < 2)
            c[0] ^= 0x58;

        return c;
    }

    private static String decodeString(char[] s)
    {
        int l = s.length;

        for (int i = 0; i < l; i++) {
            switch (i % 5) {
            case 0:
                s[i] ^= 0x49;
                break;
            case 1:
                s[i] ^= 0x0c;
                break;
            case 2:
                s[i] ^= 0x40;
                break;
            case 3:
                s[i] ^= 0x6f;
                break;
            default:
                s[i] ^= 0x58;
                break;
            }
        }

        return new String(s).intern();
    }
}
