/*
 * Builds one SQL statement text per record type code at construction, using the table name that
 * the shared ObjectFactory mapper reports for that code, and returns that fixed text from
 * buildSql.
 */
package com.welrelor.freedom.share;

import com.welrelor.data.RecordLoader;
import com.welrelor.freedom.sql.PagedStatementBase;

/**
 * Statement built from the table of a record type
 * 
 * 
 */
class KeyedLookup extends PagedStatementBase {

    /**
     * Set in the constructor; buildSql returns it unchanged.
     */
    String text;

    /**
     * Create statement instance
     * 
     * @param shareType
     *            record type code
     */
    KeyedLookup(int shareType) throws Exception {
        // getMapper is called from the constructor, so it must not rely on instance state; here it
        // only returns the singleton.
        RecordLoader loader=getMapper();
        String tableName=loader.getTableName(shareType);

        int si=ShareGlobals.counter;
        if (shareType==6){
            // Type 6 gets a form listing codes 6, 13 and 14 in a parenthesized group; for table T
            // the text is labels[3]+"T"+labels[2]+"6"+labels[0]+"13"+labels[0]+"14)".
            text=labels[3]+tableName+labels[2]+6+labels[0]+13+labels[0]+14+')';
            if (si==0)return;
        }
        // Other codes append the single code after labels[1]; code 7 on table T gives
        // labels[3]+"T"+labels[1]+"7".
        text=labels[3]+tableName+labels[1]+shareType;
        
    }

    /**
     * Get SQL text
     * 
     * @return query
     */
    @Override
    protected String buildSql() throws Exception {
        return text;
    }

    /**
     * Get record factory
     * 
     * @return factory
     */
    @Override
    protected RecordLoader getMapper() throws Exception {
        return ObjectFactory.getInstance();
    }
    private static String[] labels;
    static {
        String[] labelData= { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
        labels=labelData;
    }

    private static char[] decodeChars(String s) {
        char[] ac=s.toCharArray();
        char[] ac1=ac;
        if (ac1.length<2)ac1[0]=(char)(ac1[0]^98);
        return ac1;
    }
    /**
     * XORs each char in place with a key chosen by its index mod 5, so index 2 uses key 24; the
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
                    l=55;
                    break;
                case 1:
                    l=17;
                    break;
                case 2:
                    l=24;
                    break;
                case 3:
                    l=57;
                    break;
                default:
                    l=98;
            }
            ac2[k]=(char)(c^l);
        }
        return new String(ac1).intern();
    }
}
