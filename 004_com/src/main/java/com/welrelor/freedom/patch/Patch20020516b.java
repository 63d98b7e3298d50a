/*
 * Applies a database patch by running fixed SQL statements chosen by the database dialect code,
 * after logging a message through the context's registry. apply stores the context, logs, then
 * calls runScripts. Every SQL text and message comes from the strings table, which the static
 * initializer fills by passing each literal through toCharBuffer and then decode. Whether
 * runScripts ends normally or throws depends on the dialect code and the PatchDbUtil.stopEarly
 * flag.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20020516b implements Patch {

    private ServerContext context;


    /**
     * Built once when the class loads; runScripts and apply only read entries by index, so the
     * indices they use must stay within the eleven entries listed here.
     */
    private static String [] strings;
    static {
        strings = new String[] {
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer(""))
        };
    }

    /**
     * Dialect 1 runs six statements and dialect 0 runs three; each statement is prepared and its
     * row count taken but not checked. It returns normally only when stopEarly is false and the
     * dialect is 0 or 1. With stopEarly true, or with any other dialect code, control reaches the
     * final throw.
     */
    private void runScripts() throws Exception {
        
        // Read once, so both case blocks see the same value.
        boolean b = PatchDbUtil.stopEarly;
        
        switch (DatabaseDialect.getDialectCode()) {
        case 1:
            new SimpleUpdate(strings[2]).prepare().rowCount();
            new SimpleUpdate(strings[4]).prepare().rowCount();
            new SimpleUpdate(strings[3]).prepare().rowCount();
            new SimpleUpdate(strings[1]).prepare().rowCount();
            new SimpleUpdate(strings[8]).prepare().rowCount();
            new SimpleUpdate(strings[6]).prepare().rowCount();
            
            // When stopEarly is true, dialect 1 also runs the three dialect 0 statements before
            // throwing.
            if (!b) {
                return;
            }
            // falls through to the scripts of dialect 0

        case 0:
            new SimpleUpdate(strings[9]).prepare().rowCount();
            new SimpleUpdate(strings[7]).prepare().rowCount();
            new SimpleUpdate(strings[0]).prepare().rowCount();

            if (!b) {
                return;
            }
            break;

        default:
            // unsupported dialect
            break;
        }
        
        throw new Exception (strings[5]);
    }

    public void apply(ServerContext context) throws Exception {
        this.context = context;
        context.getRegistry().logMessage(1, strings[10]);
        runScripts();
    }

    public void cleanup() {
    }
   
    /**
     * Only arrays shorter than two get this extra XOR on their first character, using the same
     * value as decode's fifth key; longer arrays pass through unchanged.
     */
    private static char[] toCharBuffer(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 14);
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, so index 7 uses 7 % 5
     * = 2 and is XORed with 15. The passed array itself is changed, and the result is interned so
     * equal strings share one instance.
     */
    private static String decode(char [] chars) {
        int count = chars.length;
        char [] data = chars;
        
        for (int i = 0; i < count; i++) {
            switch (i % 5) {
            case 0:
                data[i] = (char) (data[i] ^ 48);
                break;
            case 1:
                data[i] = (char) (data[i] ^ 45);
                break;
            case 2:
                data[i] = (char) (data[i] ^ 15);
                break;
            case 3:
                data[i] = (char) (data[i] ^ 60);
                break;
            case 4:
            default:
                data[i] = (char) (data[i] ^ 14);
                break;
            }
        }
        
        return new String(data).intern();
    }

}
