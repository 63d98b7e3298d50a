package com.welrelor.util;

import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * Splits a configuration file into words and quoted values (see PropertyLoader).
 */
public class PropertyTokenizer extends StreamTokenizer {
    public PropertyTokenizer(Reader reader) {
        super(reader);
    }
}
