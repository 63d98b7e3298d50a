/*
 * Expands placeholders in a template string using values taken from a Query. expand normalises the
 * input with three regex replacements, finds each placeholder match, strips its two-character
 * opener and one-character closer, and substitutes the result of expandPlaceholder.
 * expandPlaceholder gets a value through lookupValue, URL-encodes it when the token is upper case,
 * splits it on delimiter characters, optionally reverses the parts and keeps only the last N. The
 * two protected entry points set the shared urlEncode flag before expanding, and expandTruncated
 * also shortens results longer than 255 characters.
 */
package com.selsabex.rules;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateExpander {
    public static final String PLACEHOLDER_PATTERN = xorDecode(toXorChars(""));
    /**
     * Source of every value lookupValue returns.
     */
    private Query config;
    private Pattern placeholderPattern;
    /**
     * Matchers and patterns live in fields that each call overwrites, so one instance handles one
     * expansion at a time.
     */
    private Matcher placeholderMatcher;
    private Pattern tokenPattern;
    private Matcher tokenMatcher;
    /**
     * Persists between calls; each entry point sets it first, so the mode depends only on which
     * entry point was called.
     */
    private boolean urlEncode = false;
    private static String[] strings;

    protected TemplateExpander(Query config) {
        this.config = config;
        this.placeholderPattern = Pattern.compile(PLACEHOLDER_PATTERN);
    }

    protected String expandUrlEncoded(String input) throws LookupException {
        this.urlEncode = true;
        return this.expand(input);
    }

    protected String expandTruncated(String input) throws LookupException {
        boolean singleResult = DnsTxtResolver.singleResult;
        this.urlEncode = false;
        input = this.expand(input);
        int dot = 0;
        // Drop leading segments until the result fits into 255 characters
        while (input.length() > 255 && dot > -1) {
            // If no delimiter is found, dot is -1, substring(0) leaves the input unchanged and the
            // loop exits; otherwise each pass removes everything up to and including the first
            // delimiter.
            dot = input.indexOf("");
            input = input.substring(dot + 1);
            if (singleResult) break;
        }
        return input;
    }

    private String expand(String input) throws LookupException {
        // While DnsTxtResolver.singleResult is false, every loop in this class runs to completion;
        // when it is true, each loop stops after its first pass.
        boolean singleResult = DnsTxtResolver.singleResult;
        String value = this.normalize(input);
        StringBuffer stringbuffer = new StringBuffer();
        this.placeholderMatcher = this.placeholderPattern.matcher(value);
        while (this.placeholderMatcher.find()) {
            // Drops two characters at the start of the match and one at the end; a match covering
            // indexes 10 to 16 (end 17) yields the text at 12 to 15.
            String placeholder = value.substring(this.placeholderMatcher.start() + 2, this.placeholderMatcher.end() - 1);
            // appendReplacement treats '$' and '\' in the replacement as group references and
            // escapes, so expanded values containing them are interpreted rather than copied.
            this.placeholderMatcher.appendReplacement(stringbuffer, this.expandPlaceholder(placeholder));
            if (!singleResult) continue;
            break;
        }
        this.placeholderMatcher.appendTail(stringbuffer);
        return stringbuffer.toString();
    }

    /**
     * Builds the replacement for one placeholder body: the first character selects the value, and
     * the remaining characters hold the count, reverse and delimiter modifiers.
     */
    private String expandPlaceholder(String body) throws LookupException {
        boolean singleResult = DnsTxtResolver.singleResult;
        String expanded = "";
        String amount = "";
        boolean reversed = false;
        String delimiter = "";
        if (this.urlEncode) {
            this.tokenPattern = Pattern.compile(strings[2]);
            this.tokenMatcher = this.tokenPattern.matcher(body);
            while (this.tokenMatcher.find()) {
                // A token equal to its own upper-case form, including one with no letters, is
                // URL-encoded; a lower-case token is used raw, and the last match wins.
                if (this.tokenMatcher.group().toUpperCase().equals(this.tokenMatcher.group())) {
                    expanded = this.urlEncodeValue(this.lookupValue(this.tokenMatcher.group()));
                    if (!singleResult) continue;
                }
                expanded = this.lookupValue(this.tokenMatcher.group());
                if (!singleResult) continue;
                break;
            }
        }
        // The body must be non-empty, or substring throws StringIndexOutOfBoundsException; a match
        // here replaces any value found by the scan above.
        String first = body.substring(0, 1);
        this.tokenPattern = Pattern.compile(strings[4]);
        this.tokenMatcher = this.tokenPattern.matcher(first);
        while (this.tokenMatcher.find()) {
            if (this.tokenMatcher.group().toUpperCase().equals(this.tokenMatcher.group())) {
                expanded = this.urlEncodeValue(this.lookupValue(this.tokenMatcher.group()));
                if (!singleResult) continue;
            }
            expanded = this.lookupValue(this.tokenMatcher.group());
            if (!singleResult) continue;
            break;
        }
        String mods = body.substring(1);
        this.tokenPattern = Pattern.compile(strings[1]);
        this.tokenMatcher = this.tokenPattern.matcher(mods);
        while (this.tokenMatcher.find()) {
            amount = this.tokenMatcher.group();
            // Each count match is parsed as an int; zero aborts with LookupException, otherwise
            // the last match becomes amount.
            if (Integer.parseInt(amount) == 0) {
                throw new LookupException(strings[3]);
            }
        }
        this.tokenPattern = Pattern.compile("");
        this.tokenMatcher = this.tokenPattern.matcher(mods);
        while (this.tokenMatcher.find()) {
            reversed = true;
            if (!singleResult) continue;
            break;
        }
        // The last delimiter match is kept.
        this.tokenPattern = Pattern.compile(strings[0]);
        this.tokenMatcher = this.tokenPattern.matcher(mods);
        while (this.tokenMatcher.find()) {
            delimiter = this.tokenMatcher.group();
            if (!singleResult) continue;
            break;
        }
        ArrayList parts = this.splitTokens(expanded, delimiter);
        if (reversed) {
            parts = this.reverseList(parts);
        }
        String joined;
        // With no count modifier every part is joined.
        if (!amount.equals("")) {
            joined = this.joinLast(parts, Integer.parseInt(amount));
            if (!singleResult) {
                return joined;
            }
        }
        joined = this.joinAll(parts);
        return joined;
    }

    /**
     * The key is lowered and compared ignoring case, so input case does not change which value is
     * picked; an unrecognised key yields null, which splitTokens and urlEncodeValue receive
     * unchecked.
     */
    private String lookupValue(String key) {
        String controlId = key.toLowerCase();
        if (controlId.equalsIgnoreCase("")) {
            return this.config.original;
        }
        if (controlId.equalsIgnoreCase("")) {
            return this.config.text;
        }
        if (controlId.equalsIgnoreCase("")) {
            return this.config.tag;
        }
        if (controlId.equalsIgnoreCase("")) {
            return this.config.root;
        }
        if (controlId.equalsIgnoreCase("")) {
            return this.config.current;
        }
        if (controlId.equalsIgnoreCase("")) {
            return this.config.mode;
        }
        if (controlId.equalsIgnoreCase("")) {
            // created is a long, so it is converted to text here.
            return Long.toString(this.config.created);
        }
        if (controlId.equalsIgnoreCase("")) {
            return this.config.note;
        }
        if (controlId.equalsIgnoreCase("")) {
            return this.config.lookupBase();
        }
        if (controlId.equalsIgnoreCase("")) {
            return this.config.base;
        }
        return null;
    }

    /**
     * Each character of text found in delimiters closes the current token and is dropped, and the
     * final token is always added; text "a.b..c" with delimiters "." gives a, b, an empty token
     * and c.
     */
    private ArrayList splitTokens(String text, String delimiters) {
        boolean singleResult = DnsTxtResolver.singleResult;
        StringBuffer token = new StringBuffer();
        ArrayList tokens = new ArrayList();
        int counter = 0;
        while (counter < text.length()) {
            String ch = text.substring(counter, counter + 1);
            if (delimiters.indexOf(ch) > -1) {
                tokens.add(token.toString());
                token.setLength(0);
                if (singleResult) {
                    token.append(ch);
                }
            } else {
                token.append(ch);
            }
            if (!singleResult) {
                ++counter;
                continue;
            }
            break;
        }
        tokens.add(token.toString());
        return tokens;
    }

    /**
     * Inserting each element at index 0 reverses the order: a, b, c becomes c, b, a.
     */
    private ArrayList reverseList(ArrayList list) {
        boolean singleResult = DnsTxtResolver.singleResult;
        ArrayList reversed = new ArrayList();
        int counter = 0;
        while (counter < list.size()) {
            reversed.add(0, list.get(counter));
            if (!singleResult) {
                ++counter;
                continue;
            }
            break;
        }
        return reversed;
    }

    private String joinAll(ArrayList list) {
        return this.joinLast(list, list.size());
    }

    /**
     * Keeps only the last amount elements, capped at the list size: four parts with amount 2 start
     * at index 2 and give the third and fourth. A separator goes in only when the buffer already
     * holds text, so leading empty parts add none.
     */
    private String joinLast(ArrayList list, int amount) {
        boolean singleResult = DnsTxtResolver.singleResult;
        StringBuffer buffer = new StringBuffer();
        if (list.size() < amount) {
            amount = list.size();
        }
        int counter = list.size() - amount;
        while (counter < list.size()) {
            if (buffer.length() > 0) {
                buffer.append("");
            }
            buffer.append(list.get(counter));
            if (!singleResult) {
                ++counter;
                continue;
            }
            break;
        }
        return buffer.toString();
    }

    /**
     * The replacements run in sequence, so each pattern sees the output of the one before it.
     */
    private String normalize(String s) {
        return s.replaceAll(strings[10], "").replaceAll(strings[9], " ").replaceAll(strings[8], strings[6]);
    }

    /**
     * If the charset named by strings[5] is unsupported, the exception is swallowed and the value
     * stays unencoded; the final replaceAll still runs either way.
     */
    private String urlEncodeValue(String value) {
        try {
            value = URLEncoder.encode(value, strings[5]);
        }
        catch (UnsupportedEncodingException ex) {
        }
        return value.replaceAll(strings[7], strings[6]);
    }

    static {
        String[] arrstring = new String[11];
        arrstring[0] = TemplateExpander.xorDecode(TemplateExpander.toXorChars(""));
        arrstring[1] = TemplateExpander.xorDecode(TemplateExpander.toXorChars(""));
        arrstring[2] = TemplateExpander.xorDecode(TemplateExpander.toXorChars(""));
        arrstring[3] = TemplateExpander.xorDecode(TemplateExpander.toXorChars(""));
        arrstring[4] = TemplateExpander.xorDecode(TemplateExpander.toXorChars(""));
        arrstring[5] = TemplateExpander.xorDecode(TemplateExpander.toXorChars(""));
        arrstring[6] = TemplateExpander.xorDecode(TemplateExpander.toXorChars(""));
        arrstring[7] = TemplateExpander.xorDecode(TemplateExpander.toXorChars(""));
        arrstring[8] = TemplateExpander.xorDecode(TemplateExpander.toXorChars(""));
        arrstring[9] = TemplateExpander.xorDecode(TemplateExpander.toXorChars(""));
        arrstring[10] = TemplateExpander.xorDecode(TemplateExpander.toXorChars(""));
        strings = arrstring;
    }

    /**
     * For arrays shorter than two chars the first char is XORed with 115 before xorDecode; longer
     * arrays pass through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)(chars[0] ^ 115);
        }
        return chars;
    }

    // Decodes an obfuscated string with a five-value rotating XOR key
    private static String xorDecode(char[] value) {
        // The array is changed in place, and intern makes equal results share one String instance.
        int n = value.length;
        for (int i = 0; n > i; ++i) {
            value[i] = (char)(value[i] ^ ((char)(i % 5 == 0 ? 68 : (i % 5 == 1 ? 7 : (i % 5 == 2 ? 89 : (i % 5 == 3 ? 58 : 115))))));
        }
        return new String(value).intern();
    }

}
