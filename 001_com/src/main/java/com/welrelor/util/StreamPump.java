package com.welrelor.util;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pulls data incessently (slurping) from an inputstream without ever loading
 * the bytes all at once. The original data is then portionalized before being
 * passed on to the outputstream.
 *
 */
public class StreamPump extends Thread {
    /**
     * Copies input to output until a read returns 0 or -1. With no output the data is read and
     * discarded. Neither stream is closed here.
     */
    InputStream input;
    OutputStream output;

    public void run() {
        try {
            FilterInputStream inputStream = new BufferedInputStream(input);
            byte[] buffer = new byte[1024];
            int read = 1;

            while (read > 0) {
                read = inputStream.read(buffer);

                if ((read > 0) && (output != null)) {
                    output.write(buffer, 0, read);
                }
            }
        } catch (IOException ex) {
            // An IOException is printed and ends the pump.
            ex.printStackTrace();
        }
    }

    /**
     * This constructor keeps the default thread name; the other names the thread "sgobbler" plus
     * the current time.
     */
    public StreamPump(InputStream inputStream) {
        input = inputStream;
        output = null;
    }

    public StreamPump(InputStream inputStream, OutputStream outputStream) {
        super("sgobbler" + System.currentTimeMillis());
        input = inputStream;
        output = outputStream;
    }
}
