/*
 * Static helpers that stop execution by throwing a RuntimeException whose message comes from a
 * string table filled once at class load. require throws only when its condition is false and
 * ENABLED is on. fail and unsupported throw on every call.
 */
package com.welrelor.folders;

/**
 * Frequently used checks
 */
public class Checks {

    /**
     * This is a compile-time constant. With it false, require never throws, but fail and
     * unsupported still do.
     */
    public static final boolean ENABLED = true;


    /**
     * Throw a RuntimeException if the specified predicate is false
     */
    public static void require(boolean b){
        if(ENABLED){
            if(!b)
                throw new RuntimeException(strings[0]);
        }
    }

    /**
     * Report a fatal.
     */
    public static void fail(){
        throw new RuntimeException(strings[2]);
    }


    public static void unsupported(){
        throw new RuntimeException(strings[1]);
    }




    private static String strings[];
    static {
        strings = new String[3];

        strings[0] = decodeString(stringToChars(""));
        strings[1] = decodeString(stringToChars(""));
        strings[2] = decodeString(stringToChars(""));
    }



    private static char[] stringToChars(String s) {
        char[] ch = s.toCharArray();
        if (ch.length < 2) ch[0] ^= 0x63;
        return ch;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, so the key repeats
     * every five characters. It then interns the result so equal texts share one String instance.
     */
    private static String decodeString(char[] ch) {
        for (int i = 0, length = ch.length; i < length; i++) {
            ch[i] ^= (i % 5) == 0 ? 0x3b :
                    (i % 5) == 1 ? 0x4a :
                    (i % 5) == 2 ? 0x39 :
                    (i % 5) == 3 ? 0x71 : 0x63;
        }
        return new String(ch).intern();
    }
}
