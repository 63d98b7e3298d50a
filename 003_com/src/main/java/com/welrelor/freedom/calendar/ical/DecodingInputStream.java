package com.welrelor.freedom.calendar.ical;

import com.sun.mail.util.BASE64DecoderStream;

import java.io.InputStream;

/**
 * Reads the bytes of base64 text (licence and folder signatures); the decoder of javax.mail.
 */
public class DecodingInputStream extends BASE64DecoderStream {
    public DecodingInputStream(InputStream in) {
        super(in);
    }
}
