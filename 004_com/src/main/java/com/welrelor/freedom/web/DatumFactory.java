/*
 * Maps the integer datum kinds of DatumKinds to per-kind names, keys, servlet aliases,
 * parameter-name arrays and new Datum objects, and maps type names back to kinds. Most tables are
 * static arrays filled when the class loads. The alias table is the exception: it is built on the
 * first getAlias call. Lookups index the arrays directly, so a kind past an array's end throws
 * ArrayIndexOutOfBoundsException. Only getFolderLabel, getKindName and createDatum check the kind
 * first.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.MailInFolderDatum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.CodedException;

/**
 * Central point for creating Datum objects, labeling their kind, etc.
 */
public class DatumFactory implements DatumKinds {

    /**
     * One name per kind 0 to 8. indexOfType searches this array and typeName indexes it.
     */
    private static String[] typeNames;
    /**
     * Per-kind keys, one for each kind 0 to 8, chosen by encryptValue; decryptKeys plays the same
     * part for decryptValue.
     */
    private static String[] encryptKeys;
    private static String[] decryptKeys;
    private static String[] aliases;
    /**
     * One row per kind, each row being another servlet's parameter-name array. getPaths returns
     * the row array itself, so callers share it.
     */
    private static String[][] pathsByKind;
    public static final String CRYPTO_KEY =
        xorDecode(toXorChars(""));
    /**
     * Indexes 0 to 7 serve getKindName, 8 to 12 serve getFolderLabel, and 13 is the message
     * createDatum throws.
     */
    private static String labels[] = {
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))
    };

    static {
        // Entry 6 reuses labels[5], the name getKindName gives kind 6, so the two always agree.
        typeNames = (new String[] {
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), labels[5], xorDecode(toXorChars("")), xorDecode(toXorChars(""))
        });
        encryptKeys = (new String[] {
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))
        });
        decryptKeys = (new String[] {
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))
        });
        // Row order must follow the kind numbers, from mail at 0 through calendar, message board,
        // contacts and file up to 8.
        pathsByKind = (new String[][] {
            MailServlet2.defaultParams, CalendarServlet.PARAM_NAMES, MessageBoardServlet.PARAM_NAMES, ContactsServlet.searchFieldKeys, FileManagerServlet.paramNames, CommunityManagerServlet.listParams, WhiteListServlet.PARAM_NAMES, UserFolders.fieldNames, UserGroupServlet.pageNames
        });
    }

    /**
     * Linear scan. With controlFlag at 0, it returns the first kind whose name equals type, and
     * otherwise throws CodedException 3 carrying type. A null type matches nothing, so it throws
     * too.
     */
    public static int indexOfType(String type)
        throws Exception
    {
        int i = 0;
        int flag = BaseServlet.controlFlag;
        do
        {
            if(i >= typeNames.length)
                break;
            if(typeNames[i].equals(type))
                return i;
            i++;
        } while(flag == 0);
        throw new CodedException(3, type);
    }

    public static String typeName(int kind)
        throws Exception
    {
        return typeNames[kind];
    }

    /**
     * Encrypting and decrypting differ only in the per-kind key passed with CRYPTO_KEY to
     * Messages.getMessageSection.
     */
    public static String encryptValue(int kind, String value)
        throws Exception
    {
        return Messages.getMessageSection(value, CRYPTO_KEY, encryptKeys[kind]);
    }

    public static String decryptValue(int kind, String value)
        throws Exception
    {
        return Messages.getMessageSection(value, CRYPTO_KEY, decryptKeys[kind]);
    }

    /**
     * The alias array is built on the first call rather than at class load. Its order follows the
     * kind numbers, like the other tables.
     */
    public static String getAlias(int kind)
    {
        if(aliases == null)
            aliases = (new String[] {
                MailServlet2.servletName, CalendarServlet.servletName, MessageBoardServlet.servletName, ContactsServlet.servletName, FileManagerServlet.servletName, UserAdminServlet.servletName, WhiteListServlet.servletName, UserFolders.servletName, UserGroupServlet.servletName
            });
        return aliases[kind];
    }

    /**
     * Only kinds 0 to 4 have folder labels. Any other kind returns null, which callers must
     * handle.
     */
    public static String getFolderLabel(int kind)
    {
        switch(kind)
        {
        case 3: // '\003'
            return labels[8];

        case 4: // '\004'
            return labels[9];

        case 2: // '\002'
            return labels[11];

        case 1: // '\001'
            return labels[12];

        case 0: // '\0'
            return labels[10];
        }
        return null;
    }

    /**
     * Kind 4 is the only case that also stamps its datum with the current time in milliseconds.
     * Types outside 0 to 4 throw an Exception with labels[13].
     */
    public static Datum createDatum(int type, String fullPath)
        throws Exception
    {
        int flag = BaseServlet.controlFlag;
        Datum datum;
        // when the flag is set, each case falls through to the next and finally throws
        switch(type)
        {
        case 2: // '\002'
            datum = new MessageBoardDatum(fullPath);
            if(flag == 0)
                return datum;

        case 1: // '\001'
            datum = new CalendarDatum(fullPath);
            if(flag == 0)
                return datum;

        case 0: // '\0'
            datum = new MailInFolderDatum(fullPath);
            if(flag == 0)
                return datum;

        case 3: // '\003'
            datum = new ContactsFolderDatum(fullPath);
            if(flag == 0)
                return datum;

        case 4: // '\004'
            datum = new FileFolderDatum(fullPath, System.currentTimeMillis());
            if(flag == 0)
                return datum;

        default:
            throw new Exception(labels[13]);
        }
    }

    public static String[] getPaths(int kind)
    {
        return pathsByKind[kind];
    }

    /**
     * Kinds 0 to 7 each have their own label. Kind 8 gets labels[1], the same as kind 5, and any
     * other value falls back to labels[0], the same as kind 4.
     */
    public static String getKindName(int kind)
    {
        if(kind == 2)
            return labels[2];
        if(kind == 1)
            return labels[7];
        if(kind == 0)
            return labels[4];
        if(kind == 3)
            return labels[3];
        if(kind == 5)
            return labels[1];
        if(kind == 4)
            return labels[0];
        if(kind == 6)
            return labels[5];
        if(kind == 7)
            return labels[6];
        return kind != 8 ? labels[0] : labels[1];
    }

    private static char[] toXorChars(String in)
    {
        char[] chars = in.toCharArray();
        if(chars.length < 2)
            chars[0] ^= 0x76;
        return chars;
    }

    /**
     * Same per-position XOR and intern as the other tables use, but with this class's own five
     * masks.
     */
    private static String xorDecode(char a[])
    {
        int i = 0;
        for(int j = a.length; i < j; i++)
            switch(i % 5)
            {
            case 3: // '\003'
                a[i] ^= 12;
                break;

            case 2: // '\002'
                a[i] ^= 0x7e;
                break;

            case 1: // '\001'
                a[i] ^= 0x62;
                break;

            case 0: // '\0'
                a[i] ^= 0x7b;
                break;

            default:
                a[i] ^= 0x76;
                break;
            }

        return (new String(a)).intern();
    }

}
