/*
 * Applies a database patch in two dialect-dependent phases, separated by one statement run for
 * both supported dialects, after apply stores the context and logs a message. Each dialect 0
 * statement in the first phase is followed by context.startup(), so the context field must be set
 * before runScripts, as apply does. The strings table holds all SQL texts and messages and is
 * filled at class load by toCharBuffer and decode. The PatchDbUtil.stopEarly flag and the dialect
 * code decide whether the patch completes or throws.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20020518 implements Patch {

    private ServerContext context;

    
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
            decode(toCharBuffer(""))
        };
    }

    /**
     * With stopEarly false, dialect 1 runs two statements, skips the dialect 0 block, then runs
     * the shared statement and its own second-phase statement. Dialect 0 runs its three statements
     * with startup calls, then the shared statement and its second-phase statement. Any other
     * dialect throws in the first switch. With stopEarly true, either supported dialect throws at
     * the end of the dialect 0 block, so the shared statement and the second phase are not
     * reached.
     */
    private void runScripts() throws Exception {
        
        boolean b = PatchDbUtil.stopEarly;
        
        switch (DatabaseDialect.getDialectCode()) {
        case 1:
            new SimpleUpdate(strings[5]).prepare().rowCount();
            new SimpleUpdate(strings[0]).prepare().rowCount();
            
            // Breaking here rather than returning lets dialect 1 go on to the shared statement
            // without running the dialect 0 scripts or startup calls.
            if (!b) {
                break;
            }
            // falls through to the scripts of dialect 0

        case 0:
            new SimpleUpdate(strings[4]).prepare().rowCount();
            // Called after each dialect 0 statement, using the context that apply stored.
            context.startup();
            new SimpleUpdate(strings[8]).prepare().rowCount();
            context.startup();
            new SimpleUpdate(strings[1]).prepare().rowCount();
            context.startup();
            
            if (b) {
                throw new Exception (strings[6]);
            }
            break;

        default:
            throw new Exception (strings[6]);
        }
        
        // Runs for dialects 0 and 1 once the first switch ends without throwing.
        new SimpleUpdate(strings[3]).prepare().rowCount();

        switch (DatabaseDialect.getDialectCode()) {
        case 1:
            new SimpleUpdate(strings[7]).prepare().rowCount();
            
            // With stopEarly false, each supported dialect returns after its own statement.
            if (!b) {
                return;
            }
            // falls through to the script of dialect 0

        case 0:
            new SimpleUpdate(strings[2]).prepare().rowCount();
            
            if (!b) {
                return;
            }
            break;

        default:
            // unsupported dialect
            break;
        }
        
        throw new Exception (strings[6]);
    }

    public void apply(ServerContext context) throws Exception {
        this.context = context;
        context.getRegistry().logMessage(1, strings[9]);
        runScripts();
    }

    public void cleanup() {
    }
   
    /**
     * Arrays shorter than two get an extra XOR with 19 on their first character; longer ones are
     * returned as they are.
     */
    private static char[] toCharBuffer(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 19);
        }
        return chars;
    }

    /**
     * Index i is XORed in place with 126, 66, 16, 77 or 19 for i % 5 from 0 to 4, so index 6 uses
     * 66, and the resulting string is interned.
     */
    private static String decode(char [] chars) {
        int count = chars.length;
        char [] data = chars;
        
        for (int i = 0; i < count; i++) {
            switch (i % 5) {
            case 0:
                data[i] = (char) (data[i] ^ 126);
                break;
            case 1:
                data[i] = (char) (data[i] ^ 66);
                break;
            case 2:
                data[i] = (char) (data[i] ^ 16);
                break;
            case 3:
                data[i] = (char) (data[i] ^ 77);
                break;
            case 4:
            default:
                data[i] = (char) (data[i] ^ 19);
                break;
            }
        }
        
        return new String(data).intern();
    }

}
