/*
 * Serves a string held in memory as a read-only activation data source. getInputStream encodes the
 * content with the given charset into a fresh byte stream on every call, while the name and
 * content type are fixed texts and asking for an output stream always fails.
 */
package com.welrelor.freedom.cache;

import com.welrelor.util.WrappedIOException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Data source (for activation components) using in-memory text
 * 
 * 
 */
public class TextDataSource implements DataSource {

    /**
     * Kept as given; encoding happens only when a stream is requested.
     */
    private String content = null;

    private String charset = null;

    private static String[] labels;
    static {
        String[] labelData= { decode(toChars("")), decode(toChars("")), decode(toChars("")) };
        labels=labelData;
    }

    /**
     * Create data source
     * @param plainTextContent content
     * @param charsetName characters encoding
     */
    public TextDataSource(String plainTextContent, 
            String charsetName) {
        content = plainTextContent;
        charset = charsetName;
    }

    /**
     * Not supported
     * @throws IOException when this method is called
     */
    public OutputStream getOutputStream() throws IOException {
        throw new IOException(labels[1]);
    }

    public InputStream getInputStream() throws IOException {
        try {
            // An unknown charset raises UnsupportedEncodingException, an IOException rethrown
            // unchanged; a null content or charset raises NullPointerException, which is wrapped
            // in WrappedIOException.
            return new ByteArrayInputStream(content.getBytes(charset));
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw new WrappedIOException(e);
            } else {
                throw (IOException) e;
            }
        }
    }

    /**
     * Get MIME content type
     * @return MIME type
     */
    public String getContentType() {
        // Same value for every instance, whatever the content or charset.
        return labels[2];
    }

    public String getName() {
        return labels[0];
    }

    private static char[] toChars(String s) {
        char[] ac=s.toCharArray();
        char[] ac1=ac;
        if (ac1.length<2)ac1[0]=(char)(ac1[0]^23);
        return ac1;
    }
    /**
     * XORs each char in place with a key chosen by its index mod 5, so index 4 uses key 23; the
     * result is interned.
     */
    private static String decode(char[] ac){
        char[] ac1=ac;
        int i = 0;
        for (int j = ac1.length; j>i; i++) {
            char ac2[]=ac1;
            int k = i;
            char c=ac1[i];
            int l;
            switch(i%5){
                case 0:
                    l=80;
                    break;
                case 1:
                    l=62;
                    break;
                case 2:
                    l=38;
                    break;
                case 3:
                    l=88;
                    break;
                default:
                    l=23;
            }
            ac2[k]=(char)(c^l);
        }
        return new String(ac1).intern();
    }
}
