package com.welrelor.freedom.calendar.ical;

import com.sun.mail.util.BASE64EncoderStream;

import java.io.OutputStream;

/**
 * Writes bytes as base64 text (activation keys); the encoder of javax.mail.
 */
public class EncodingOutputStream extends BASE64EncoderStream {
    public EncodingOutputStream(OutputStream out) {
        super(out);
    }
}
