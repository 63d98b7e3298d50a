/*
 * Writes comma-separated records to a byte stream one value at a time. Each writeValue call puts a
 * comma before every value but the first of a record, and endRecord writes the line terminator,
 * flushes, and resets the count so the next value starts a new record. Optionally the stream
 * begins with the UTF-8 byte order mark.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class CsvWriter {
    /**
     * Values written in the current record; zero means the next value needs no leading comma.
     */
    private int valueCount;
    private OutputStream out;
    private Writer writer;

    private static String[] literals = {
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    public CsvWriter(OutputStream stream, boolean writeBom) throws IOException {
        this.out = stream;

        if (writeBom) {
            // These three bytes are the UTF-8 byte order mark, written to the raw stream before
            // the writer exists so they precede all text.
            out.write(0xef);
            out.write(0xbb);
            out.write(0xbf);
            writer = new OutputStreamWriter(stream, literals[1]);
            if (!AbstractLogger.quiet) {
                return;
            }
        }
        // Without the mark the writer uses the platform default charset.
        writer = new OutputStreamWriter(stream);
    }

    public void writeValue(String value) throws IOException {
        if (valueCount > 0) {
            writer.write(',');
        }
        // A null value throws NullPointerException here. Blank values are written as nothing, so "
        // a " followed by "" gives a quoted a, then a comma with nothing after it.
        String trimmed = value.trim();
        boolean needsQuotes = (trimmed.length() > 0);
        if (needsQuotes) {
            writer.write('"');
        }
        writer.write(trimmed);
        if (needsQuotes) {
            writer.write('"');
        }
        valueCount ++;
    }

    public void endRecord() throws IOException {
        writer.write(literals[0]);
        // The writer may buffer, so flushing here pushes each finished record to the stream.
        writer.flush();
        valueCount = 0;
    }

    private static char[] decodeChars(String xorText) {
        char[] result = xorText.toCharArray();
        if (result.length < 2) {
            result[0] = (char)(result[0] ^ 'A');
        }
        return result;
    }

    private static String decodeString(char[] result) {
        int i = 0;
        for (int max = result.length; i < max; i++) {
            int keyByte;
            switch ((i) % 5) {
                default: keyByte = 'A'; break;
                case 0: keyByte = 'F'; break;
                case 1: keyByte = 'z'; break;
                case 2: keyByte = 'u'; break;
                case 3: keyByte = 'w'; break;
            }
            result[i] ^= keyByte;
        }
        return new String(result).intern();
    }

}
