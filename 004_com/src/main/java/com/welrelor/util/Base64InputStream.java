package com.welrelor.util;

import com.sun.mail.util.BASE64DecoderStream;

import java.io.InputStream;

/**
 * Reads the bytes that the base64 text of another stream stands for (javax.mail's decoder).
 */
public class Base64InputStream extends BASE64DecoderStream {

    public Base64InputStream(InputStream in) {
        super(in);
    }
}
