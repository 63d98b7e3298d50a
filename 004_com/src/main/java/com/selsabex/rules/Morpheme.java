package com.selsabex.rules;

import java.util.ArrayList;

/**
 * <p>Represents a single term of a rule record.  Each term is
 * split into an optional prefix character, a stem and an optional
 * suffix, and may carry trailing width and depth numbers.</p>
 */
public class Morpheme {

    /* Characters accepted as a prefix in front of the stem. */
    protected final static String prefixChars =
            decodeString(decodeChars(""));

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
        decodeString(decodeChars(""))
    };

    // Morpheme controls
    private String prefix = "";
    private String stem = "";
    private String suffix = "";
    private String extra = "";

    // Trailing number controls
    private int depth = 32;
    private int width = 128;

    // Query this term belongs to
    private Query query;

    private boolean whole = true;

    /**
     * Parses a single term into prefix, stem and suffix.
     * @param word term to process
     * @param context query the term belongs to
     * @throws LookupException if the term is empty or its numbers are out of range
     */
    protected Morpheme(String word, Query context) 
            throws LookupException {
        query = context;
        if (word.length() == 0)
            throw new LookupException(table[11]);
        if (prefixChars.indexOf(word.substring(0, 1)) > -1) {
            prefix = word.substring(0, 1);
            stem = word.substring(1).trim();
            if (DnsTxtResolver.singleResult) 
                stem = word.trim(); 
        } else
            stem = word.trim();
        if (stripAffixes() == false) {
            String[] parts = stem.split("");
            stem = parts[0].toLowerCase().trim();
            if (parts.length == 2) {
                whole = false;
                suffix = parts[1].toLowerCase().trim();
            }
        }
        if (depth > 32 || depth < 0 || width > 128 || width < 0) {
            throw new LookupException(table[12]);
        }
    }

    /**
     * Gets the morpheme word without any prefixes or suffixes.
     *
     * @return Morpheme word without any prefixes or suffixes
     */
    protected String getStem() {
        return stem;
    }

    /**
     * Gets the morpheme prefix.   If the prefix is not
     * available, the empty string is returned.
     *
     * @return Morpheme prefix
     */
    protected String getPrefix() {
        return prefix;
    }

    /**
     * Gets the suffix for the Morpheme.  If the suffix is not
     * available, the empty string is returned.
     *
     * @return Morpheme suffix or an empty string if not available
     */
    protected String getSuffix() {
        return suffix;
    }

    /**
     * Indicates whether this morpheme was kept whole rather than
     * split into stem and suffix by the fallback split.
     *
     * @return true if the term was not split by the fallback split
     */
    protected boolean isWhole() {
        return whole;
    }

    /**
     * Indicates whether the stem equals the given text.
     *
     * @param test text to compare with the stem
     */
    protected boolean matchesStem(String test) {
        if (stem.equals(test)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the string representation of this Morpheme expression.
     * @return String representation of the term
     */
    public String toString() {
        return prefix + table[10] + stem + table[10] + suffix + 
                table[10] + extra;
    }

    /**
     * Indicates whether the network of the given address is among the
     * TXT results for the suffix (or the given word if no suffix is set).
     *
     * @param ip IP address
     * @param word name used when no suffix is set
     */
    protected boolean matchesWord(CidrAddress ip, String word) throws LookupException, DnsLookupException {
        ArrayList list = new ArrayList();
        String dicName = null;
        CidrAddress ip1 = CidrAddress.parse(ip.getAddress(), depth);
        String segment = suffix.equals("") ? (DnsTxtResolver.singleResult ? 
                suffix : word) : suffix;
        checkDictionary(segment);
        list.addAll(DnsTxtResolver.queryTxt(segment, depth));
        boolean containsWord = containsWord(ip1, list);
        if (containsWord) {
            return true;
        }
        return false;
    }

    /**
     * Indicates whether the network of the given address is among all
     * addresses returned for the suffix (or the given word if no suffix
     * is set).
     *
     * @param ip IP address
     * @param word name used when no suffix is set
     */
    protected boolean matchesExact(CidrAddress ip, String word)
        throws DnsLookupException, LookupException {
        String dicName = null;
        CidrAddress ip1 = CidrAddress.parse(ip.getAddress(), depth);
        String segment = suffix.equals("") ? (DnsTxtResolver.singleResult ? 
                suffix : word) : suffix;
        checkDictionary(segment);
        ArrayList all1 = DnsTxtResolver.queryAllAddresses(segment, depth);
        boolean containsWord = containsWord(ip1, all1);
        if (containsWord) {
            return true;
        }
        return false;
    }

    /**
     * Determines whether the network address of the suffix equals
     * the network address of the given address.
     */
    protected boolean matchesRoot(String rootAddress) 
            throws LookupException {
        CidrAddress ipSuffix = CidrAddress.parse(suffix, depth);
        CidrAddress ipRoot = CidrAddress.parse(rootAddress, depth);
        if (ipSuffix.getNetworkAddress().equals(
                ipRoot.getNetworkAddress())) {
            return true;
        }
        return false;
    }

    /**
     * Collects the names from the list whose TXT results contain the
     * given address and checks whether one of them equals or ends with
     * the suffix (or the given word if no suffix is set).
     */
    protected boolean matchesAny(ArrayList list, String word, String ipString)
        throws DnsLookupException, LookupException {
        boolean done = DnsTxtResolver.singleResult;
        ArrayList valid = new ArrayList();
        String segment = suffix.equals("") ? word : suffix;
        checkDictionary(segment);
        for (int i = 0; i < list.size(); i++) {
            ArrayList set1 = DnsTxtResolver.queryTxt((String) list.get(i), depth);
            for (int j = 0; j < set1.size(); j++) {
                if (((CidrAddress) set1.get(j)).toString().equals(
                        ipString)) {
                    valid.add(list.get(i));
                }
                if (done) {
                    break;
                }
            }
            if (done) {
                break;
            }
        }
        for (int i = 0; i < valid.size(); i++) {
            String valid1 = (String) valid.get(i);
            if (valid1.equals(segment) || 
                    valid1.endsWith("" + segment)) {
                return true;
            }
            if (done) {
                break;
            }
        }
        return false;
    }

    /**
     * Returns true if the TXT lookup of the suffix returns any entries.
     */
    protected boolean hasEntries() throws LookupException {
        checkDictionary(suffix);
        ArrayList list = null;
        try {
            list = DnsTxtResolver.queryTxt(suffix, depth);
        } catch (DnsLookupException dnse) {
            return false;
        }
        if (list.size() > 0)
            return true;
        return false;
    }

    /**
     * Looks up the record named by the suffix and resolves it
     * with a nested Analyzer.  At most 20 nested references are
     * followed per query.
     */
    protected String resolveRoot() throws LookupException, 
        NoRecordException, DnsLookupException {
        if (query.count == 20) { 
            throw new LookupException(table[7]);
        }
        query.count++;
        String attrName = suffix;
        checkDictionary(attrName);
        query.current = attrName;
        Analyzer analyzer = new Analyzer(DnsTxtResolver.lookupAttribute(attrName, query.kind), query);
        if (analyzer == null) {
            throw new LookupException(table[8]);
        }
        return analyzer.resolve();
    }

    /**
     * Expands the suffix, looks up the record it names and resolves
     * it with a nested Analyzer.  At most 20 nested references are
     * followed per query.
     */
    protected String resolveStem()
        throws LookupException, NoRecordException, DnsLookupException {
        if (query.count == 20) { 
            throw new LookupException(table[7]);
        }
        query.count++;

        String attrName = transform(suffix);
        checkDictionary(attrName);

        Analyzer analyzer = new Analyzer(DnsTxtResolver.lookupAttribute(attrName, query.kind), query);
        query.current = attrName; 
        if (analyzer == null) {
            throw new LookupException(table[8]);
        }
        return analyzer.resolve();
    }

    /**
     * Expands the suffix, looks up its joined TXT text and expands
     * that text as URL-encoded template.
     *
     * @return transliterated string
     */
    protected String transliterate() 
            throws DnsLookupException, LookupException {
        String hint = transform(suffix);
        hint = DnsTxtResolver.queryJoined(hint);
        TemplateExpander expand = new TemplateExpander(
                query);
        hint = expand.expandUrlEncoded(hint);
        return hint;
    }

    /**
     * Utility function for matchesWord and matchesExact.
     */
    private boolean containsWord(CidrAddress subnet, ArrayList set2) {
        boolean done = DnsTxtResolver.singleResult;
        CidrAddress subnet1 = null;
        for (int i = 0; i < set2.size(); i++) {
            subnet1 = (CidrAddress) set2.get(i);
            if (subnet.getNetworkAddress().equals(subnet1.getNetworkAddress())) {
                return true;
            }
            if (done) {
                break;
            }
        }
        return false;
    }

    /**
     * Strips known markers from the stem and moves the rest into the
     * suffix.  Falls back to splitOnMarker when no marker matches.
     *
     * @return true if the stem was handled
     */
    private boolean stripAffixes() throws LookupException {
        boolean done = DnsTxtResolver.singleResult;
        boolean doneCurrent = false;
        
        if (stripSuffixMarker(""))
        {
            suffix = transform(suffix);
            doneCurrent = true;
            if (!done) return doneCurrent;
        }
        
        if (stripSuffixMarker(table[5]))
        {
            suffix = transform(suffix);
            doneCurrent = true;
            if (!done) return doneCurrent;
        }
        
        if (stripSuffixMarker(table[0]))
        {
            doneCurrent = true;
            if (!done) return doneCurrent;
        }
        if (stripSuffixMarker(table[2]))
        {
            doneCurrent = true;
            if (!done) return doneCurrent;
        }
        
        if (stripPrefixMarker(table[3]))
        {
            doneCurrent = true;
            if (!done) return doneCurrent;
        }
            
        if (stripPrefixMarker(table[6]))
        {
            suffix = transform(suffix);
            doneCurrent = true;
            if (!done) return doneCurrent;
        }
        if (stripPrefixMarker(table[4])) {
            suffix = transform(suffix);
            doneCurrent = true;
            if (!done) return doneCurrent;
        }
        if (stripPrefixMarker(table[1])) {
            suffix = transform(suffix);
            doneCurrent = true;
            if (!done) return doneCurrent;
        }
        if (!doneCurrent) {
            doneCurrent = splitOnMarker();
        }
        return doneCurrent;
    }


    private void checkDictionary(String key)
        throws LookupException {
    }

    /**
     * Splits the stem at the first marker into stem and suffix when
     * that marker occurs before the second marker or the second one
     * is absent.
     */
    private boolean splitOnMarker() {
        int firstMarker = stem.indexOf("");
        int secondMarker = stem.indexOf("");
        if (firstMarker > -1 && secondMarker == -1) {
            String[] parts = stem.split("");
            stem = parts[0];
            if (parts.length > 1)
                suffix = parts[1];
            return true;
        } else if (firstMarker > -1 && secondMarker > -1) {
            if (firstMarker < secondMarker) {
                String[] parts = stem.split("");
                stem = parts[0];
                suffix = parts[1];
                return true;
            }
        }
        if (secondMarker == -1) {
            return true;
        }
        return false;
    }

    /**
     * Splits the stem into stem and suffix if it starts with the
     * given marker.
     *
     * @param marker prefix marker
     */
    private boolean stripPrefixMarker(String marker) {
        if (stem.toLowerCase().equals(marker) || 
                stem.toLowerCase().startsWith(marker + 
                "")) {
            String[] parts = stem.split("");
            stem = parts[0].trim();
            if (parts.length == 2)
                suffix = parts[1].toLowerCase().trim();
            return true;
        }
        return false;
    }

    /**
     * Cuts the stem down to the given marker and parses the text
     * following it for trailing numbers and the suffix.
     *
     * @param marker prefix marker
     */
    private boolean stripSuffixMarker(String marker) {
        if (!marker.equals(stem.toLowerCase()) && 
                 !stem.toLowerCase().startsWith(marker + 
                 "") && !stem.toLowerCase().startsWith(marker + 
                  "")) {
            return false;
        }
        if (stem.toLowerCase().startsWith(marker + "")) {
            parseTrailingNumbers(stem.substring(marker.length() + 1));
            stem = stem.substring(0, marker.length());
            return true;
        } else if (stem.toLowerCase().startsWith(marker + 
                "")) {
            parseTrailingNumbers(stem.substring(marker.length()));
            stem = stem.substring(0, marker.length());
            return true;
        }
        return true;
    }

    /**
     * Reads the trailing width and depth numbers from the right end
     * of the text and stores the remaining text as suffix.
     */
    public void parseTrailingNumbers(String regurgitant) {
        StringBuffer buffer1 = new StringBuffer();
        StringBuffer buffer2 = new StringBuffer();
        String chew = null;
        int widthPosition;
        int depthPosition;
        String cud = null;

        // Work on the reversed text so the trailing numbers come first
        buffer1.append(regurgitant);
        cud = buffer1.reverse().toString();
        widthPosition = cud.indexOf(table[9]);
        if (widthPosition > 0) {
            chew = cud.substring(widthPosition + 2, cud.length());
            buffer2.setLength(0);
            buffer2.append(cud.substring(0, widthPosition));
            this.width = Integer.parseInt(buffer2.reverse().toString());
            cud = chew;
        }
        depthPosition = cud.indexOf("");
        if (depthPosition > 0) {
            chew = cud.substring(depthPosition + 1, cud.length());
            buffer2.setLength(0);
            buffer2.append(cud.substring(0, depthPosition));
            this.depth = Integer.parseInt(buffer2.reverse().toString());
            cud = chew;
        }
        buffer1.setLength(0);
        buffer1.append(cud);
        suffix = buffer1.reverse().toString().trim();
    }

    /**
     * Expands a reference with the query's template expander.
     */
    private String transform(String reference) throws LookupException {
        TemplateExpander expand = new TemplateExpander(query);
        return expand.expandTruncated(reference);
    }

    
    private static char[] decodeChars(String encoded) {
        char[] array = encoded.toCharArray();
        if (array.length < 2) {
            array[0] = ((char) (array[0] ^ 0x5c));
        }
        return array;
    }
    
    private static String decodeString(char[] charArray) {
        char[] masks = { 0x12, 0x7c, 0x1, 0x3f, 0x5c };
        for (int i = 0, j = charArray.length; i < j; i++) {
            charArray[i] = ((char) (charArray[i] ^ masks[(i % 5)]));
        }
        return new String(charArray).intern();
    }
}
