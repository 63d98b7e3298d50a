package com.welrelor.util;

/**
 * Splits HTML (and XML) into chunks of tag text and non-tag text. There is no
 * intelligent parsing involved other than being aware of spaces within and
 * delimiting of tags.
 *
 */
public class HtmlTokenizer {
    /**
     * position indexes input, and current is normally the character at position. inTag is true
     * from just after '<' until the matching '>'.
     */
    int position;
    String input = null;
    boolean inTag = false;
    char current;
    TextBuilder builder = new TextBuilder();

    /**
     * Remove quotes from a tag entry. For example:  foo="bar b"
     * Becomes: bar b
     *
     * @param text - Text to unquote.
     *
     * @return String containing the resulting text.
     */
    public static String unquote(String text) {
        // Double quotes take precedence; single quotes are used only when the text has no double
        // quote at all.
        int firstQuote = text.indexOf('\"');

        if (firstQuote == -1) {
            firstQuote = text.indexOf('\'');
        }

        int lastQuote = text.lastIndexOf('\"');

        if (lastQuote == -1) {
            lastQuote = text.lastIndexOf('\'');
        }

        // unquoted value or no quotes left
        if ((firstQuote == -1) || (lastQuote == -1)) {
            return text;
        }

        // no content left
        if (((firstQuote + 1) >= text.length()) || (lastQuote <= firstQuote)) {
            return text;
        }

        String result = text.substring(firstQuote + 1, lastQuote);

        return result;
    }

    /**
     * Inspects a String starting at a given position (counting from zero) and
     * returns the index of the next position whose character is NOT whitespace.
     * If the offset is past the end or if no spaces were skipped then the
     * current position -1 will be returned as per convention.
     *
     * @param text String to inspect.
     * @param offset Character offset to skip the given whitespace from.
     *
     * @return Character offset of the next non-whitespace character.
     */
    public static int skipWhitespace(String text, int offset) {
        // Past the end there is nothing to skip, so the "none skipped" value offset - 1 is
        // returned.
        if (offset >= text.length()) {
            return offset - 1;
        }

        char current = text.charAt(offset);
        int i = offset;

        // Stops at the last character even if it is whitespace. Example: ("a  b", 1) returns 3,
        // while ("ab", 1) returns 0.
        while (Character.isWhitespace(current) && (i < (text.length() - 1))) {
            i++;
            current = text.charAt(i);
        }

        // no spaces skipped
        if (i == offset) {
            return offset - 1;
        }

        return i;
    }

    /**
     * Extracts a name from a tag's text. For example: "foo bar moo" would be
     * reduced to "foo".
     *
     * @param tagText Text of a single tag.
     *
     * @return name name of the tag.
     */
    public static String readTagName(String tagText) {
        int start = 0;
        String trimmed = tagText.trim();

        if (trimmed.startsWith("/")) {
            start = 1;
        }

        // no tag name after any "/"
        if ((trimmed.length() <= start) ||
                (!Character.isLetter(trimmed.charAt(start)))) {
            String name = trimmed.trim();

            if (name.length() == 0) {
                name = " ";
            }

            return name;
        }

        // A leading or trailing '/' is cut off, so "br/" yields "br" and "/p" yields "p".
        int end = trimmed.indexOf(" ", start);
        end = earlier(end, trimmed.indexOf("\t", start));
        end = earlier(end, trimmed.indexOf("\r", start));
        end = earlier(end, trimmed.indexOf("\n", start));
        end = earlier(end, trimmed.indexOf("/", start));
        end = earlier(end, trimmed.indexOf(">", start));

        if (end == -1) {
            end = trimmed.length();
        }

        String name = trimmed.substring(start, end);

        if (name.length() == 0) {
            name = " ";
        }

        return name;
    }

    private static int earlier(int a, int b) {
        if ((a == -1) || ((b != -1) && (b < a))) {
            return b;
        }

        return a;
    }

    /**
     * Called when a non-zero length string of text has been recognized. This
     * may not necessarily be terminated with a " ", but this can be ignored.
     *
     * @param text Non-zero length text block delimited by tag entries.
     */
    public void onText(String text) {
        // Prints to standard output; subclasses override onText and onTag to collect results.
        System.out.println("TEXT: " + text);
    }

    /**
     * Called when the text of a tag has been recognized.
     *
     * @param tagText Text of the tag between the "<" and ">" characters.
     */
    public void onTag(String tagText) {
        System.out.println("TAG: " + tagText);
    }

    /**
     * Collects up to the next '<' outside a tag, then steps back one so the advance at the end of
     * parse lands on that '<'.
     */
    private String readText() {
        builder = TextBuilder.create();

        while (!atTagStart() && (position < input.length())) {
            builder.append(current);
            advance();
        }

        if (atTagStart()) {
            stepBack();
        }

        return builder.toString();
    }

    private String readTagBody() {
        StringBuffer result = new StringBuffer();

        // Stops with current on the closing '>', which the advance at the end of parse skips.
        while (!atTagEnd() && (position < (input.length() - 1))) {
            result.append(current);
            advance();
        }

        return result.toString();
    }

    protected boolean atTagEnd() {
        return inTag && (current == '>');
    }

    protected boolean atTagStart() {
        return !inTag && (current == '<');
    }

    private void stepBack() {
        if (position > 0) {
            position--;
            current = input.charAt(position);
        }
    }

    private void advance() {
        position++;

        if (position < input.length()) {
            current = input.charAt(position);
        }
    }

    public void parse() {
        // Input must be non-empty: charAt(0) throws on an empty string.
        current = input.charAt(0);
        String nextText;
        String nextTag;

        while (position < input.length()) {
            if (atTagStart()) {
                // Set before reading the body so a '<' inside a tag is taken as body text and '>'
                // ends it.
                inTag = true;
                advance();
                nextTag = readTagBody();

                if (nextTag.length() > 0) {
                    onTag(nextTag);
                }

                inTag = false;
            } else {
                nextText = readText();

                // Whitespace-only text between tags is dropped.
                if (!nextText.trim().equals("")) {
                    onText(nextText);
                }
            }

            advance();
        }
    }

    public HtmlTokenizer(String text) {
        input = text;
    }
}
