/*
 * Splits a character stream into CSV fields, returning one field per next() call and a line break
 * as its own "\n" element after the field that ended the line. The stream is opened through
 * StreamUtils.openSkippingBom. The iterator reads one item ahead: the constructor and every next()
 * call advance, so hasNext only checks whether the buffered item is non-null.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class CsvLineIterator implements Iterator {
    
    private Reader reader;
    private String current;
    /**
     * Set when a field ended at '\n'; the following readRecord returns "\n" without reading, so
     * line ends stay visible to callers.
     */
    private boolean pendingNewline;
    
    public CsvLineIterator(InputStream inputStream)
	throws IOException {
        reader = StreamUtils.openSkippingBom(inputStream);
        advance();
    }
    
    public boolean hasNext() {
        return current != null;
    }
    
    public Object next() {
        if (current == null)
	    throw new NoSuchElementException();
        String line = current;
        advance();
        return line;
    }
    
    public String getCurrent() {
        return current;
    }
    
    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    private void advance() {
        try {
            current = readRecord();
        } catch (Exception ex) {
            // Iterator methods cannot throw checked exceptions, so read failures surface wrapped
            // in an unchecked exception.
            throw new WrappedException2(ex);
        }
    }
    
    private String readRecord() throws Exception {
        if (pendingNewline) {
            pendingNewline = false;
            return "\n";
        }
        StringBuffer retval = new StringBuffer();
        boolean insideStringLit = false;
        while (true) {
            int read = reader.read();
            // A '\r' is dropped by reading the next character in its place, so "\r\n" is handled
            // as a plain "\n".
            if ((char) read == '\r')
		read = reader.read();
            if (read == -1) {
                // At end of stream an empty buffer yields null, which ends iteration; a non-empty
                // buffer is returned as the last field without quote stripping.
                if (retval.length() == 0)
		    return null;
                return retval.toString();
            }
            char ch = (char) read;
            // Quote characters toggle the in-quotes state and are still appended, so commas and
            // newlines inside quotes stay in the field; for the input "x,y",z followed by a line
            // break, the results are x,y then z then "\n".
            if (ch == '"') {
                insideStringLit = !insideStringLit;
            } else if ((ch == ',' || ch == '\n')
		&& !insideStringLit) {
                if (retval.length() > 0
		    && retval.charAt(0) == '"')
		    retval.deleteCharAt(0);
                int length = retval.length();
                if (length > 0
		    && retval.charAt(length - 1) == '"')
		    retval.deleteCharAt(length - 1);
                if (ch == '\n')
		    pendingNewline = true;
                String result = retval.toString();
                return result;
            }
            retval.append(ch);
        }
    }
}
