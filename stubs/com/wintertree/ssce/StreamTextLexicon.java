/*
 * Stand-in for the Wintertree Sentry spelling-checker engine (com.wintertree.ssce), which no
 * package registry serves. Only the members that the spell-check servlet calls; it checks words
 * against the word lists it is given.
 */
package com.wintertree.ssce;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.TreeMap;

/** A word list read from a text stream, one word a line; words can be added and saved. */
public class StreamTextLexicon extends Lexicon {

    /** lower-case word to the word as given */
    protected TreeMap words = new TreeMap();

    public StreamTextLexicon() {
    }

    public StreamTextLexicon(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() > 0) {
                addWord(line);
            }
        }
    }

    public void addWord(String word) {
        words.put(word.toLowerCase(), word);
    }

    public boolean contains(String word) {
        return words.containsKey(word.toLowerCase());
    }

    public Iterator words() {
        return words.values().iterator();
    }

    /** Writes the list, one word a line. */
    public void save(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Iterator i = words(); i.hasNext();) {
            writer.write((String) i.next());
            writer.write('\n');
        }
        writer.flush();
    }
}
