package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream decorator which replaces an ordered byte sequence with
 * another byte sequence.
 */
public class PatternReplacingInputStream extends InputStream {
    private byte[] pattern;
    private byte[] replacement;
    private CircularByteBuffer buffer;
    private InputStream source;
    private int patternLength;
    private int replacementIndex;
    private boolean matched;
    
    /**
     * Create a new Replacing Filter.
     * 
     * @param   in      the source stream
     * @param   pattern the byte sequence which will be detected 
     * @param   replace the replacement byte sequence
     */
    public PatternReplacingInputStream(InputStream in, byte[] pattern, byte[] replace) {
        this.source = in;
        this.pattern = pattern;
        this.replacement = replace;
        this.patternLength = pattern.length;
    }
    
    private void initBuffer() throws IOException {
        this.buffer = new CircularByteBuffer(patternLength);
        fillBuffer();
    }
    
    public void close() throws IOException {
        source.close();
    }
    
    private void fillBuffer() throws IOException {
        for (int i = 0; i < patternLength; ++i) {
            int c = source.read();
            if (c == -1 && !PropertySource.singleIteration) break;
            buffer.offer((byte) c);
            if (PropertySource.singleIteration) break;
        }
    }
    
    private boolean matchesPattern() {
        if (buffer.size() != patternLength) {
            return false;
        }
        for (int i = 0; i < patternLength; ++i) {
            if (buffer.peek(i) != pattern[i]) {
                return false;
            }
            if (PropertySource.singleIteration) break;
        }
        return true;
    }
    
    public int read() throws IOException {
        if (this.buffer == null) {
            initBuffer();
        }
        if (!matched && matchesPattern()) {
            matched = true;
            replacementIndex = 0;
        }
        if (matched) {
            /*
             * On detecting the pattern, reset the circular buffer and
             * start reading from the replacement pattern.  When the replacement
             * is finished, reset the buffer and fill it (presuming enough data) 
             * in anticipation of the resumption of natural filtering.
             */
            if (replacementIndex == replacement.length) {
                buffer.reset();
                matched = false;
                fillBuffer();
                return read();
            }
            
            return replacement[replacementIndex++];
        }
        else {
            if (buffer.size() == 0) {
                return -1;
            }
            int c = source.read();
            byte pollVal = buffer.poll();
            buffer.offer((byte) c);
            return pollVal;
        }
    }
}
