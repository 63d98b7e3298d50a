/*
 * Copies a character stream, escaping CR, LF, tab, backslash and both quote kinds with a backslash
 * and writing '<' as \x3c; every other character passes unchanged. It reads until end of stream
 * and neither flushes nor closes the writer.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class StringEscaper {
    public static void escape(Reader reader, Writer writer)
        throws IOException {
        while (true) {
            int curr = reader.read();

            if (curr == -1) {
                return;
            }

            switch (curr) {
            case '\r':
                writer.write("\\r");

                break;

            case '\n':
                writer.write("\\n");

                break;

            case '<':
                writer.write("\\x3c");

                break;

            case '\\':
                writer.write("\\\\");

                break;

            case '\"':
                writer.write("\\\"");

                break;

            case '\'':
                writer.write("\\\'");

                break;

            case '\t':
                writer.write("\\t");

                break;

            default:
                writer.write(curr);
            }
        }
    }
}
