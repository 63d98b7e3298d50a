package com.calmezo.util;

import java.nio.charset.StandardCharsets;

/*
 * Stand-in for com.calmezo.util.URI of the SyncML server engine (com.calmezo), which no package registry serves.
 * URI helpers.
 */
public class URI {

    /** Percent-encodes the characters of <code>path</code> that a URI path may not hold; keeps '/'. */
    public static String encodePath(String path) {
        StringBuffer out = new StringBuffer();
        byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/-._~!$&'()*+,;=:@".indexOf(c) >= 0)
                out.append((char) c);
            else
                out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
        }
        return out.toString();
    }
}
