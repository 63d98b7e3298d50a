/*
 * Runs the Tomcat bootstrap entry point on whichever thread executes it, passing one argument that
 * a static initializer builds once when the class loads. ServerLauncher hands an instance to a
 * daemon thread; the launcher reference it stores is not read by run.
 */
package com.welrelor.util;

import org.apache.catalina.startup.Bootstrap;

class BootstrapRunnable implements Runnable {
    final ServerLauncher launcher;

    BootstrapRunnable(ServerLauncher launcher) {
        this.launcher = launcher;
    }

    public void run() {
        Bootstrap.main(new String[]
            { bootstrapClass });
    }

    private static String bootstrapClass;

    static {
        String encoded = "";
        char[] k = toXorKey(encoded);
        bootstrapClass = xorDecode(k);
    }

    private static char[] toXorKey(String encoded) {
        char[] k = encoded.toCharArray();
        if ( k.length < 2 ) {
            k[0] = (char)(k[0] ^ 0x61);
        }
        return k;
    }

    /**
     * Each char is XORed in place with a value picked by its index modulo 5, so the pattern
     * repeats every five chars; the result is interned.
     */
    private static String xorDecode(char[] decoded) {
        int i,len;
        for (i=0,len=decoded.length; i < len; ++i) {
            int c = 97;
            switch (i%5) {
                case  0: c = 124; break;
                case  1: c = 12; break;
                case  2: c = 84; break;
                case  3: c = 95; break;
            }
            decoded[i] = (char)(decoded[i] ^ c);
        }
        return (new String(decoded)).intern();
    }

}
