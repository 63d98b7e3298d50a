package com.selsabex.rules;

import com.welrelor.util.SharedCounters;

import java.util.ArrayList;

/**
 * Holds the state of a single lookup: the input address, the
 * text to resolve and counters used while resolving it.
 */
public class Query {
    /* Attribute type passed to the attribute lookup */
    protected String kind = strings[2];
    /* Trimmed input address */
    protected String original = "";
    /* Parsed input address */
    protected CidrAddress word = null;
    /* Text to resolve */
    protected String text = "";
    /* Default part used when the text is empty */
    protected String tag = "";
    /* First part of the text */
    protected String root = "";
    /* Current name for lookups */
    protected String current = "";
    /* Address mode */
    protected String mode = strings[3];
    /* Result of lookupBase */
    private String result = "";
    /* Second part of the text */
    protected String base = "";
    /* Creation time in milliseconds */
    protected long created = System.currentTimeMillis();
    protected String detail = "";
    protected String label = strings[5];
    /* Number of nested references followed */
    protected int count = 1;
    protected String note = "";
    /* Prefix and stem of the term that caused an error */
    protected String error = "";

    private final static String[] strings = {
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
     * Creates a new Query object with the specified
     * parameters.
     * @param tag text to resolve
     * @param reference default part used when the text is empty
     * @param word address to look up
     */
    protected Query(String tag, String reference, String word)
        throws LookupException {
        boolean done = DnsTxtResolver.singleResult;
        kind = strings[2];
        base = "";
        this.original = word.trim(); 
        this.word = CidrAddress.parseDefault(original);
        if (this.word.isIpv4()) {
            mode = strings[3];
            if (done) {
                SharedCounters.level++;
                mode = strings[4];
            }
        } else {
            mode = strings[4];
        }
        this.text = tag.trim();
        this.tag = reference.trim();
        parseInput();
    }

    /**
     * Creates a query with built-in default values.
     */
    protected Query() throws LookupException {
        boolean done = DnsTxtResolver.singleResult;
        kind = strings[2];
        base = "";
        word = null;
        this.original = strings[7]; 
        word = CidrAddress.parseDefault(original);
        text = strings[8];
        tag = strings[6];
        if (SharedCounters.level != 0) {
            DnsTxtResolver.singleResult = !done;
        }
    }

    /**
     * Splits the text into root and base.  An empty text is built
     * from the default root and the tag.
     * @throws LookupException if the text has more than two parts
      */
    protected void parseInput() throws LookupException {
        boolean done = DnsTxtResolver.singleResult;
        String[] frags;
        if (text.equals("")) {
            root = strings[0];
            base = tag;
            text = root + "" + tag;
            if (!done) {
                current = base;
                return;
            }
        }
        frags = text.split("");
        if (frags.length > 2) {
            throw new LookupException(strings[1] + 
                    text);
        }
        if (frags.length == 2) {
            root = frags[0];
            base = frags[1];
            if (done) {
                root = strings[0];
                base = text;
            }
        } else {
            root = strings[0];
            base = text;
        }
        current = base;
    }

    /**
     * Returns the first result of the lookup for the input address,
     * or the input address itself if there is none or the lookup fails.
     */
    protected String lookupBase() {
        try {
            ArrayList all1 = DnsTxtResolver.queryWithSuffix(original);
            if (all1.size() > 0) { 
                result = (String) all1.get(0);
                if (DnsTxtResolver.singleResult)
                    result = original;
            } else {
                result = original;
            }
        } catch (DnsLookupException dnsException) {
            result = original;
        }
        return result;
    }

    private static char[] decodeChars(String encoded) {
        char[] array = encoded.toCharArray();
        if (array.length < 2) {
            array[0] = ((char) (array[0] ^ 0x54));
        }
        return array;
    }
    
    private static String decodeString(char[] charArray) {
        char[] masks = { 0x25, 0xb, 0x49, 0x63, 0x54 };
        for (int i = 0, j = charArray.length; i < j; i++) {
            charArray[i] = ((char) (charArray[i] ^ masks[(i % 5)]));
        }
        return new String(charArray).intern();
    }
}
