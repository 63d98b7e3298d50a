/*
 * Starts a Tomcat server on a thread in this JVM, or runs a separate Java command. start3 sets six
 * system properties named by entries of keys, valued from serverDir alone, serverDir plus a keys
 * suffix, or a fixed keys entry; it then runs BootstrapRunnable on a daemon thread and returns
 * only after sleeping ten seconds. launchProcess runs a command built from javaHome and copies the
 * child's output and error streams to System.out.
 */
package com.welrelor.util;

import java.io.IOException;

public class ServerLauncher {

    private String serverDir;

    public ServerLauncher(String serverDir) {
        this.serverDir = serverDir;
    }

    public void start3() {
        System.setProperty(keys[0], serverDir);
        System.setProperty(keys[3], serverDir);
        System.setProperty(keys[1], keys[8]);
        System.setProperty(keys[7], serverDir + keys[4]);
        System.setProperty(keys[5], serverDir + keys[2]);
        System.setProperty(keys[9], serverDir + keys[10]);

        Thread t = new Thread(new BootstrapRunnable(this), keys[6]);
        // A daemon thread does not by itself keep the JVM running.
        t.setDaemon(true);
        t.start();
        try {
            // An interrupt ends the wait early and is otherwise ignored.
            Thread.sleep(10000);
        } catch (InterruptedException ie) {}
    }

    public void launchProcess() throws IOException {
        String[] sa = new String[1];
        sa[0] = keys[11];
        // The second argument to exec is the environment, so the child sees only the keys[11]
        // entry, none of this process's variables.
        Process p = Runtime.getRuntime().exec(javaHome + keys[12], sa);
        new StreamPumpThread(p.getInputStream(), System.out).start();
        new StreamPumpThread(p.getErrorStream(), System.out).start();
    }

    public static void main(String args[]) {
        // javaHome doubles as the server directory here.
        ServerLauncher sl = new ServerLauncher(javaHome);
        sl.start3();
    }

    private static String javaHome;

    /**
     * Initialized before the static block below, in source order, so both are set before main
     * runs.
     */
    private static String[] keys =
        { xorDecode(toXorKey("")), xorDecode(toXorKey("")), xorDecode(toXorKey("")), xorDecode(toXorKey("")), xorDecode(toXorKey("")), xorDecode(toXorKey("")), xorDecode(toXorKey("")), xorDecode(toXorKey("")), xorDecode(toXorKey("")), xorDecode(toXorKey("")), xorDecode(toXorKey("")), xorDecode(toXorKey("")), xorDecode(toXorKey("")) };

    static {
        String encoded = "";
        char[] k = toXorKey(encoded);
        javaHome = xorDecode(k);
    }

    private static char[] toXorKey(String encoded) {
        char[] k = encoded.toCharArray();
        if ( k.length < 2 ) {
            k[0] = (char)(k[0] ^ 0x12);
        }
        return k;
    }

    private static String xorDecode(char[] decoded) {
        int i,len;
        for (i=0,len=decoded.length; i < len; ++i) {
            int c = 18;
            switch (i%5) {
                case  0: c = 102; break;
                case  1: c = 114; break;
                case  2: c = 123; break;
                case  3: c = 7; break;
            }
            decoded[i] = (char)(decoded[i] ^ c);
        }
        return (new String(decoded)).intern();
    }

}
