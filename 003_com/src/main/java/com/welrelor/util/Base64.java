package com.welrelor.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding (RFC 2045 alphabet, no line breaks) of bytes and of text.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Encodes the UTF-8 bytes of <code>text</code>. */
    public static String encode(String text) {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes <code>encoded</code>; characters outside the alphabet (line breaks) are skipped. */
    public static byte[] decode(String encoded) {
        return java.util.Base64.getMimeDecoder().decode(encoded);
    }

    /** Decodes <code>encoded</code> to the text whose UTF-8 bytes it holds. */
    public static String decodeToString(String encoded) {
        return new String(decode(encoded), StandardCharsets.UTF_8);
    }
}
