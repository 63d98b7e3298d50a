package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Adds parsing logic unto the unadorned properties table.
 *
 */
public class PropertyLoader extends ConfigProperties {
    private int lineNumber;
    private Hashtable entries = new Hashtable();
    private static final char QUOTE = '\"';

    protected String describeLocation() {
        return "line: " + getLineNumber();
    }

    protected int getLineNumber() {
        return lineNumber;
    }

    /**
     * Reads key/value pairs from the stream and stores them.
     *
     * @param stream Input stream to read properties from.
     *
     * @exception IOException error reading from the stream.
     */
    public void load(InputStream stream) throws IOException {
        entries.clear();
        // The line count restarts with each load and is used only in error messages.
        lineNumber = 1;

        InputStreamReader reader = new InputStreamReader(stream);
        PropertyTokenizer tokenizer = new PropertyTokenizer(reader);

        // Every byte up to 0x20 separates tokens, 0x21-0xff form words, '#' comments out the rest
        // of a line and '"' quotes a value containing spaces.
        tokenizer.resetSyntax();
        tokenizer.whitespaceChars(0x0, 0x20);
        tokenizer.eolIsSignificant(true);
        tokenizer.wordChars(0x21, 0xff);
        tokenizer.commentChar('#'); // Characters considered to be comments
        tokenizer.lowerCaseMode(false); // keys are looked up in their own case
        tokenizer.quoteChar('\"');

        boolean atEnd = false;

        while (!atEnd) {
            int c = tokenizer.nextToken();
            String key;
            String value;

            // As in StreamTokenizer, 10, -1 and -3 mark end of line, end of input and a word, and
            // 34 is '"' for a quoted string. Each key must be followed by a word or quoted value;
            // otherwise an IOException names the line.
            switch (c) {
            case 10:
                lineNumber++;
                break;

            case -1:
                atEnd = true;
                break;

            case 34:
            case -3:
                key = tokenizer.sval;
                c = tokenizer.nextToken();

                switch (c) {
                case 34:
                case -3:
                    value = tokenizer.sval;
                    // put is overridden in ExtendedProperties, so directives and the duplicate-key
                    // check apply to every pair.
                    put(key, value);
                    break;

                case -1:
                    throw new IOException("Unexpected EOF" + describeLocation());

                default:
                    throw new IOException("Unexpected value ttype: " + c + describeLocation());
                }

                break;

            default:
                throw new IOException("Unexpected key ttype: " + c + describeLocation());
            }
        }

        // Closing the reader also closes the caller's stream.
        reader.close();
    }
}
