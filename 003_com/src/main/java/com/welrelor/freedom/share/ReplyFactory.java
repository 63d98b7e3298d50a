/*
 * Maps two share type codes to new SimpleShare or FolderShare records for the row mapper, through
 * one instance built at class load. Any other code throws an exception whose message ends in that
 * code.
 */
package com.welrelor.freedom.share;

import com.welrelor.data.Record;
import com.welrelor.freedom.sql.RowMapper;

public class ReplyFactory extends RowMapper{

    /**
     * Private so that the static instance is the only one.
     */
    private ReplyFactory() {
    }

    /**
     * Get singleton instance
     * 
     * @return factory
     */
    public static ReplyFactory getInstance() {
        return instance;
    }

    /**
     * Type code for {@link com.welrelor.freedom.share.SimpleShare}
     */
    public static final int TYPE_1 = 1;

    /**
     * Type code for {@link com.welrelor.freedom.share.FolderShare}
     */
    public static final int TYPE_2 = 2;

    static private ReplyFactory instance;
    private static String errorPrefix;

    static {
        // Built during class initialization, before any getInstance call can run, so getInstance
        // does not return null.
        instance = new ReplyFactory();
        errorPrefix = decodeString(decodeChars(""));
    }

    @Override
    public Record createRecord(int typeCode) throws Exception{
        // Every call builds a new record; 2 gives a FolderShare, and 3 throws with the message
        // errorPrefix + "3".
        switch(typeCode) {
            case TYPE_1:
                return new com.welrelor.freedom.share.SimpleShare();
            case TYPE_2:
                return new com.welrelor.freedom.share.FolderShare();
            default :
                throw new Exception(errorPrefix + typeCode);
        }
    }

    private static char[] decodeChars(String s) {
        char[] ac=s.toCharArray();
        char[] ac1=ac;
        if (ac1.length<2)ac1[0]=(char)(ac1[0]^20);
        return ac1;
    }
    /**
     * XORs each char in place with a key chosen by its index mod 5, so index 5 uses key 22; the
     * result is interned.
     */
    private static String decodeString(char[] ac){
        char[] ac1=ac;
        int i = 0;
        for (int j = ac1.length; j>i; i++) {
            char ac2[]=ac1;
            int k = i;
            char c=ac1[i];
            int l;
            switch(i%5){
                case 0:
                    l=22;
                    break;
                case 1:
                    l=25;
                    break;
                case 2:
                    l=95;
                    break;
                case 3:
                    l=32;
                    break;
                default:
                    l=20;
            }
            ac2[k]=(char)(c^l);
        }
        return new String(ac1).intern();
    }

}
