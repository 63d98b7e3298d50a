/*
 * Output stream that discards every byte written to it.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends java.io.OutputStream {
    @Override
    public void write(int b) throws IOException {
    }
}
