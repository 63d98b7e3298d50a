/*
 * Shared helpers for building query conditions as text, adjusted to the database dialect read once
 * in the constructor. Subclasses pass field names and search parameters to appendStringCriteria
 * and appendDateCriteria, which append to a caller's StringBuffer and report whether anything was
 * added. Text values are escaped and written inline, while date values are bound separately
 * through bindDateAt or bindDate. The dialect code selects the comparison operator and the
 * escaping. It also decides whether dialect 3 lowercases the expression and wraps the field, and
 * whether literals[1] follows each text term.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.query.ParamSetter;
import com.welrelor.freedom.common.DateSearchParameter;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.util.TextUtils;

import java.sql.Connection;
import java.util.StringTokenizer;

public class SearchQueryBase
{
    public static final int FLAG_NONE = 0;
    public static final int FLAG_SET = 1;

    /**
     * Captured at construction, so a later change of dialect is not seen by this instance's
     * helpers.
     */
    protected int dbType;
    /**
     * Supplied by the subclass; CalendarSearchQuery indexes it by folder type to get a table name.
     */
    protected String[] fieldNames;
    /**
     * Placed between the field and the value in every text term.
     */
    protected String operator;

    private static String[] literals = new String[]
    {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    /**
     * Dialect 1 gets operator literals[11] and dialects 0, 2, 3 and 4 get literals[13]; any other
     * code fails construction with a RuntimeException that includes the code.
     */
    public SearchQueryBase(String[] fieldNames)
    {
        this.fieldNames = fieldNames;
        dbType = DatabaseDialect.getDialectCode();
        switch(dbType)
        {
            case 1:
                operator = literals[11];
                break;
            case 0:
            case 2:
            case 3:
            case 4:
                operator = literals[13];
                break;
            default:
                throw new RuntimeException(literals[12] + DatabaseDialect.getDialectCode());
        }
    }

    /**
     * Binds the date at index when present and returns the next free index. Starting at index 3, a
     * present date is bound at 3 and 4 is returned, while an absent one binds nothing and returns
     * 3, so calls can be chained.
     */
    protected int bindDateAt(DateSearchParameter parameter, ParamSetter setter, int index) throws
        Exception
    {
        if (parameter != null)
        {
            setter.setLongAt(index++, parameter.getTime());
        }
        return index;
    }

    /**
     * Relies on the setter to track its own position; a null parameter binds nothing and so uses
     * no position.
     */
    protected void bindDate(DateSearchParameter parameter, ParamSetter setter) throws Exception
    {
        if (parameter != null)
        {
            setter.setLongNext(parameter.getTime());
        }
    }

    protected Connection getConnection() throws Exception
    {
        return ConnectionManager.getEngineConnection();
    }

    /**
     * Dialects other than 3 and 4 pass through TextUtils.encodeQuotes. Dialects 3 and 4 go through
     * six nested replacements applied innermost first, so each sees the previous one's output and
     * their order matters.
     */
    protected String escapeValue(String value)
    {
        return dbType != 3 && dbType != 4 ?
            TextUtils.encodeQuotes(value) :
            TextUtils.replace(
                TextUtils.replace(
                    TextUtils.replace(
                        TextUtils.replace(
                            TextUtils.replace(
                                TextUtils.replace(value, "", literals[16]),
                                "", literals[15]),
                            "", literals[14]),
                        "", literals[19]),
                    "", literals[17]),
                "", literals[18]);
    }

    /**
     * Appends one text condition and returns true, or appends nothing and returns false when param
     * is null or the escaped expression is empty. In the false case the separator is left out as
     * well, so callers must not assume it was written.
     */
    protected boolean appendStringCriteria(StringBuffer result,
                                                  String fieldName,
                                                  StringSearchParameter param,
                                                  String separator)
    {
        if (param != null)
        {
            String expression = param.getExpression();
            // Dialect 3 compares in lower case: the expression is lowercased here and the field is
            // wrapped in literals[6] and ')' below.
            if (dbType == 3)
            {
                expression = expression.toLowerCase();
            }
            expression = escapeValue(expression);
            // True for dialects other than 3 and 4; it adds literals[1] after each term.
            boolean embedded = dbType != 3 && dbType != 4;
            if (expression.length() > 0)
            {
                if (dbType == 3)
                {
                    fieldName = literals[6] + fieldName + ')';
                }
                result.append(separator);
                // Types 4, 0 and 3 differ only in the fragments around the whole expression; type
                // 1 merges the words into one pattern, and type 2 writes one term per word.
                switch (param.getMatchType())
                {
                    case 4:
                        result.append(fieldName);
                        result.append(' ');
                        result.append(operator);
                        result.append(literals[2]);
                        result.append(expression);
                        result.append("");
                        if(embedded)
                        {
                            result.append(literals[1]);
                        }
                        break;
                    case 0:
                        result.append(fieldName);
                        result.append(' ');
                        result.append(operator);
                        result.append(literals[4]);
                        result.append(expression);
                        result.append(literals[3]);
                        if (embedded)
                        {
                            result.append(literals[1]);
                        }
                        break;
                    case 3:
                        result.append(fieldName);
                        result.append(' ');
                        result.append(operator);
                        result.append(literals[2]);
                        result.append(expression);
                        result.append(literals[3]);
                        if (embedded)
                        {
                            result.append(literals[1]);
                        }
                        break;
                    case 1:
                        result.append(fieldName);
                        result.append(' ');
                        result.append(operator);
                        result.append(literals[2]);
                        // Whitespace-separated words are joined with '%', with one '%' before the
                        // first word and one after each word, so "big red" becomes %big%red%.
                        StringTokenizer tokens = new StringTokenizer(expression);
                        for (int count = 0; tokens.hasMoreTokens(); count++)
                        {
                            String token = tokens.nextToken();
                            if (count == 0)
                            {
                                result.append('%');
                            }
                            result.append(token);
                            result.append('%');
                        }
                        result.append("");
                        if (embedded)
                        {
                            result.append(literals[1]);
                        }
                        break;
                    case 2:

                        // Each word gets its own term; the terms are joined by literals[0] and
                        // placed after a single opening parenthesis that follows the separator.
                        result.append('(');

                        int word = 0;
                        StringTokenizer tokenizer2 = new StringTokenizer(expression);
                        while (tokenizer2.hasMoreTokens())
                        {
                            String token = tokenizer2.nextToken();
                            if (word > 0)
                                result.append(literals[0]);
                            result.append(fieldName);
                            result.append(' ');
                            result.append(operator);
                            result.append(literals[4]);
                            result.append(token);
                            result.append(literals[5]);
                            if (embedded)
                            {
                                result.append(literals[1]);
                            }
                            word++;
                        }

                        result.append("");
                        break;
                    default:
                        // The separator is already in the buffer when an unknown match type is
                        // rejected.
                        throw new RuntimeException(literals[7] + param.getMatchType());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the separator, the field name and the comparison chosen by the parameter's type (1
     * selects literals[8], 0 selects literals[10]) and returns true. A null parameter appends
     * nothing and returns false, and the date value itself is bound by the caller.
     */
    protected boolean appendDateCriteria(StringBuffer search,
                                                String fieldName,
                                                DateSearchParameter param,
                                                String separator)
    {
        if (param != null)
        {
            param.getTime();
            search.append(separator);
            search.append(fieldName);
            switch (param.getType())
            {
                case 1:
                    search.append(literals[8]);
                    break;
                case 0:
                    search.append(literals[10]);
                    break;
                default:
                    // The separator and field name are already in the buffer when an unknown type
                    // is rejected.
                    throw new RuntimeException(literals[9] + param.getType());
            }
            return true;
        }
        return false;
    }

    /**
     * XORs each character with one of five keys chosen by position modulo 5, so position 6 uses
     * 0x34, and returns the interned string.
     */
    private static String xorDecode(char[] chars)
    {
        for(int i = 0, n = chars.length; i < n; i++)
        {
            switch(i % 5)
            {
                case 0:
                    chars[i] = (char)(chars[i] ^ 0x2b);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 0x34);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 0x0c);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 0x1d);
                    break;
                case 4:
                    chars[i] = (char)(chars[i] ^ 0x41);
                    break;
            }
        }
        return new String(chars).intern();
    }

    private static char[] toXorChars(String value)
    {
        char[] chars = value.toCharArray();
        // A single-character value is XORed with 0x41 first, so its only character carries both
        // 0x41 and the position-0 key 0x2b.
        if(chars.length < 2)
            chars[0] ^= 0x41;
        return chars;
    }

}
