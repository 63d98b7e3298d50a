/*
 * Parses a record string into Morpheme terms and tests them in order against a Query to pick a
 * result. The constructor checks the record's header and splits the rest on spaces. Whole terms go
 * to tokens and split terms go to rejected. resolve() then tests each token by its stem and
 * usually returns the prefix of the first match, falling back to the rejected terms. Morpheme
 * lookups and nested Analyzers share the same Query, so its current, count and error fields change
 * during resolution. When DnsTxtResolver.singleResult is set, most loops stop after their first
 * item.
 */
package com.selsabex.rules;

import java.util.ArrayList;

/**
 * <p>Parses a record into Morpheme terms and evaluates them
 * against a Query to find the matching result.</p>
 */
public class Analyzer {
    /**
     * Terms whose isWhole() is true, kept in record order; resolve, resolveHint and toString scan
     * them from front to back.
     */
    private ArrayList tokens = new ArrayList();
    /**
     * Terms split into stem and suffix by the fallback split, plus, in single-result mode, a whole
     * first term; resolve reads these only after no token returned.
     */
    private ArrayList rejected = new ArrayList();
    /**
     * Passed to every Morpheme built here, so nested lookups update the same query state.
     */
    private Query context;

    /* Command constants */
    private final static String[] table = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    /**
     * Creates a new Analyzer from the record text and the query
     * it belongs to.
     * @throws NoRecordException if the text does not start with the expected header
     */
    protected Analyzer(String original, Query context)
        throws LookupException, NoRecordException {
        this.context = context;
        if (original.startsWith(table[18])) {
            // substring(7) drops the first seven characters, which this code takes to be the
            // header that startsWith just checked.
            splitTokens(original.substring(7).trim());
            if (!DnsTxtResolver.singleResult)
                return;
        }
        // Thrown when the header is missing, and also after parsing whenever singleResult is true.
        throw new NoRecordException(table[17]);
    }

    /**
     * Splits the text on spaces into Morpheme objects.
     */
    private void splitTokens(String text) throws LookupException {
        // With done set, only the first word is examined, even if it is empty.
        boolean done = DnsTxtResolver.singleResult;
        String[] words = text.split(" ");
        Morpheme entry = null;
        String partial = "";
        for (int i = 0; i < words.length; i++) {
            String item = words[i].trim();
            // Runs of spaces yield empty items, so "a  b" splits into "a", "", "b"; the empty one
            // is skipped.
            if (!item.equals("")) {
                entry = new Morpheme(item, context);
                if (entry.isWhole()) {
                    tokens.add(entry);
                    if (done) {
                        rejected.add(entry);
                    }
                } else {
                    rejected.add(entry);
                }
            }
            if (done) {
                break;
            }
        }
    }

    /**
     * Returns all whole morphemes of this analyzer.
     */
    protected ArrayList getTokens() {
        return tokens;
    }

    /**
     * Evaluates the terms against the query and returns the
     * result of the first term that matches.
     * @return matching result or an empty string
     * @throws LookupException configuration error
     * @throws NoRecordException DNS/record error
     */
    protected String resolve()
            throws LookupException, NoRecordException, DnsLookupException {
        // The branch order matters: each token is tested against the stems in this sequence, and
        // the first branch whose stem matches decides the token.
        boolean done = DnsTxtResolver.singleResult;
        String result = "";
        Morpheme token = null;
        for (int i = 0; i < tokens.size(); i++) {
            token = (Morpheme) tokens.get(i);
            // Parsed again for every token from context.original, not from context.current.
            CidrAddress original = CidrAddress.
                    parseDefault(context.original);
            if (token.matchesStem("")) {
                if (token.matchesWord(original, context.current)) {
                    return token.getPrefix();
                }
            } else if (token.matchesStem(table[9])) {
                if (token.matchesExact(original, context.current)) {
                    return token.getPrefix();
                }
            } else if (token.matchesStem(table[2])) {
                return token.getPrefix();
            } else if (token.matchesStem(table[6])) {
                if (token.matchesAny(
                        DnsTxtResolver.queryWithSuffix(context.original),
                        context.current, context.original)) {
                    return token.getPrefix();
                }
            } else if (token.matchesStem(table[8])) {
                if (token.matchesRoot(context.original)) {
                    return token.getPrefix();
                }
            } else if (token.matchesStem(table[0])) { 
                if (token.matchesRoot(context.original)) {
                    return token.getPrefix();
                }
            } else if (token.matchesStem(table[7])) {
                try {
                    // An empty nested result ends resolution with ""; a non-empty one is dropped
                    // and the loop moves to the next token.
                    if (token.resolveRoot().equals("")) {
                        return "";
                    }
                } catch (Exception exception) {
                    // Any failure in the nested lookup, including its own LookupException, is
                    // rewrapped with this message prefix.
                    throw new LookupException(table[10] + 
                            exception.getMessage());
                }
            } else if (token.matchesStem(table[5])) {
                if (token.hasEntries()) {
                    return token.getPrefix();
                }
            } else if (token.matchesStem(table[4])) {
                // Returns the nested record's result directly, even when it is empty.
                return token.resolveStem();
            } else if (token.isWhole()) {
                // A whole term with an unrecognised stem stores prefix plus stem in the shared
                // query, then aborts resolution.
                context.error = token.getPrefix() + 
                        token.getStem();
                throw new LookupException(table[1] + 
                        token.getStem());
            }
            if (done) {
                break;
            }
        }
        // Among rejected terms, only the two stems checked below produce a value, and the first
        // one found wins.
        for (int i = 0; i < rejected.size(); i++) {
            Morpheme rejectedMorpheme = (Morpheme) rejected.get(i);
            if (rejectedMorpheme.matchesStem(table[4])) {
                return rejectedMorpheme.resolveStem();
            } else if (rejectedMorpheme.matchesStem(table[3])) {
                return Lookup.textToStatus(rejectedMorpheme.getSuffix());
            }
            if (done) {
                break;
            }
        }
        // Empty when no token or rejected term produced a result.
        return result;
    }

    /**
     * Returns the transliterated suffix of the matching term, or an
     * empty string if there is none or transliteration fails.
     */
    protected String resolveHint() {
        boolean done = DnsTxtResolver.singleResult;
        String hint = "";
        Morpheme token = null;
        // Unlike resolve, this loop does not stop at a match, so the last matching term's hint
        // wins; a failed transliteration resets the hint to "".
        for (int i = 0; i < tokens.size(); i++) {
            token = (Morpheme) tokens.get(i);
            if (token.matchesStem(table[11])) {
                try {
                    hint = token.transliterate();
                } catch (Exception exception) {
                    hint = "";
                }
            }
            if (done) break;
        }
        return hint;
    }

    /**
     * Render this analyzer's whole terms as a String.
     */
    public String toString() {
        boolean done = DnsTxtResolver.singleResult;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < tokens.size(); i++) {
            if (buffer.length() > 0) {
                // The separator goes only between terms, never before the first one.
                buffer.append(table[19]);
            }
            buffer.append(tokens.get(i));
            if (done) break;
        }
        return buffer.toString();
    }
    
    /**
     * Demo of analyzer functionality with built-in values.
     */
    public static void main(String[] rawData) {
        try {
            // Builds the query from built-in table entries; any exception is printed rather than
            // thrown.
            Query Lookup = 
                new Query(table[16], table[13], table[12]);
            Lookup.kind = table[15];
            Analyzer analyzer = new Analyzer(table[14], Lookup);
            System.out.println(analyzer.resolve());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    private static char[] decodeChars(String encoded) {
        char[] array = encoded.toCharArray();
        if (array.length < 2) {
            array[0] = ((char) (array[0] ^ 0x6e));
        }
        return array;
    }
    
    private static String decodeString(char[] charArray) {
        // Each character is XORed with the mask at its index modulo 5, so index 6 uses masks[1];
        // the result is interned.
        char[] masks = { 0x7b, 0x26, 0x59, 0x69, 0x6e };
        for (int i = 0, j = charArray.length; i < j; i++) {
            charArray[i] = ((char) (charArray[i] ^ masks[(i % 5)]));
        }
        return new String(charArray).intern();
    }
}
