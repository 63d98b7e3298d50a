/*
 * Stand-in for com.b.a.i, a class of an obfuscated library bundled with the server (package com.b.a)
 * that no registry serves. The admin servlet's encryptString action (context2.AdminServlet) turns a
 * name, a key and a salt into an encrypted code with it, i.e. it makes licence keys. No key may be
 * made here, so both called members always refuse.
 */
package com.b.a;

public class i {

    public String a(String name, String key, String salt) {
        throw new UnsupportedOperationException("com.b.a.i stand-in: making licence keys is not supported");
    }

    public static String a(String code) {
        throw new UnsupportedOperationException("com.b.a.i stand-in: making licence keys is not supported");
    }
}
