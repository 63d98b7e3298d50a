package com.welrelor.util;

/**
 * A reusable text buffer: append, read with toString, then clear and fill again.
 */
public class TextBuilder {
    private StringBuilder text = new StringBuilder();

    public static TextBuilder create() {
        return new TextBuilder();
    }

    public TextBuilder append(String s) {
        text.append(s);
        return this;
    }

    public TextBuilder append(char c) {
        text.append(c);
        return this;
    }

    public TextBuilder append(int i) {
        text.append(i);
        return this;
    }

    public TextBuilder append(long l) {
        text.append(l);
        return this;
    }

    public TextBuilder append(Object o) {
        text.append(o);
        return this;
    }

    public int length() {
        return text.length();
    }

    public void clear() {
        text.setLength(0);
    }

    public String toString() {
        return text.toString();
    }
}
