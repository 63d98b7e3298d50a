/*
 * Parses one term of a record into an optional leading prefix character, a name, an optional
 * suffix and two numeric bounds, then answers match and lookup questions about it. The constructor
 * strips the prefix, lets parseTerm try a fixed list of keyword forms through consumeSuffixKeyword
 * and consumeLeadingKeyword, and falls back to a plain split when none applies. The match methods
 * fetch addresses for the suffix or a given domain through LdapQuery and compare networks at
 * maxLength. lookupPrimary and lookupSecondary evaluate a nested record through Expression. All
 * nested lookups share the Setting passed in, whose depth counter caps recursion and whose
 * lastPart records the name fetched.
 */
package com.tortezo;

import java.util.ArrayList;

public class QueryTerm {
    /**
     * Characters accepted as the single leading prefix of a term.
     */
    protected static final String PREFIX_CHARS;
    private String prefix = "";
    private String value = "";
    private String suffix = "";
    private String note = "";
    /**
     * Bounds read from the term's trailing numbers; the constructor rejects values outside 0..32
     * and 0..128, and maxLength is the length passed to IpAddress.fromString in every comparison.
     */
    private int maxLength = 32;
    private int upperBound = 128;
    /**
     * Shared with the Expression and every nested QueryTerm of one evaluation; carries kind, depth
     * and lastPart.
     */
    private Setting context;
    /**
     * Cleared only when the constructor's fallback split yields exactly two parts.
     */
    private boolean plain = true;
    private static String[] ds;

    static {
        // Decoded once when the class loads, PREFIX_CHARS first and then the table.
        String[] strings = new String[13];
        PREFIX_CHARS = fromXorChars(toXorChars(""));
        strings[0] = fromXorChars(toXorChars(""));
        strings[1] = fromXorChars(toXorChars(""));
        strings[2] = fromXorChars(toXorChars(""));
        strings[3] = fromXorChars(toXorChars(""));
        strings[4] = fromXorChars(toXorChars(""));
        strings[5] = fromXorChars(toXorChars(""));
        strings[6] = fromXorChars(toXorChars(""));
        strings[7] = fromXorChars(toXorChars(""));
        strings[8] = fromXorChars(toXorChars(""));
        strings[9] = fromXorChars(toXorChars(""));
        strings[10] = fromXorChars(toXorChars(""));
        strings[11] = fromXorChars(toXorChars(""));
        strings[12] = fromXorChars(toXorChars(""));
        ds = strings;
    }

    /**
     * Parses a configuration field into a query term: an optional prefix
     * character, the term itself and an optional suffix with numeric bounds.
     */
    protected QueryTerm(String string, Setting setting) throws LookupFailedException {
        this.context = setting;
        // An empty term is rejected here, before substring(0, 1) would fail on it.
        if (string.length() == 0) {
            throw new LookupFailedException(ds[8]);
        }
        // The prefix is recorded either way, but with the flag set the value keeps the prefix
        // character too.
        if (QueryTerm.PREFIX_CHARS.indexOf(string.substring(0, 1)) > -1) {
            this.prefix = string.substring(0, 1);
            this.value = string.substring(1).trim();
            if (LdapQuery.fallThrough) {
                this.value = string.trim();
            }
        } else {
            this.value = string.trim();
        }
        // The fallback lowercases the first part, and a second part becomes the suffix only when
        // the split gives exactly two.
        if (!this.parseTerm()) {
            String[] stringArray = this.value.split("");
            this.value = stringArray[0].toLowerCase().trim();
            if (stringArray.length == 2) {
                this.plain = false;
                this.suffix = stringArray[1].toLowerCase().trim();
            }
        }
        // Checked after parsing because parseSuffixNumbers can change both bounds; the defaults 32
        // and 128 pass.
        if (this.maxLength <= 32 && this.maxLength >= 0 && this.upperBound <= 128 && this.upperBound >= 0) {
            return;
        }
        throw new LookupFailedException(ds[7]);
    }

    protected String getValue() {
        return this.value;
    }

    protected String getPrefix() {
        return this.prefix;
    }

    protected String getSuffix() {
        return this.suffix;
    }

    protected boolean isPlain() {
        return this.plain;
    }

    /**
     * Case-sensitive comparison with the stored value.
     */
    protected boolean matchesValue(String string) {
        if (this.value.equals(string)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Joins prefix, value, suffix and note with the same table separator.
        return this.prefix + ds[12] + this.value + ds[12] + this.suffix + ds[12] + this.note;
    }

    /**
     * Expands the given address at maxLength, fetches the addresses of the suffix (or of string
     * while the suffix still equals its initial value) and returns true if any shares its network;
     * with the flag set, the suffix is used even then.
     */
    protected boolean matchesRecord(IpAddress ipAddress, String string) throws LookupFailedException, LookupException {
        ArrayList arrayList = new ArrayList<>();
        Object object = null;
        IpAddress ipAddress2 = IpAddress.fromString(ipAddress.toAddressString(), this.maxLength);
        String string2;
        if (this.suffix.equals("")) {
            string2 = string;
            if (LdapQuery.fallThrough) {
                string2 = this.suffix;
            }
        } else {
            string2 = this.suffix;
        }
        this.validate(string2);
        arrayList.addAll(LdapQuery.lookupValues(string2, this.maxLength));
        if (this.anyMatches(ipAddress2, arrayList)) {
            return true;
        }
        return false;
    }

    /**
     * Works like matchesRecord but takes its candidates from LdapQuery.lookupRecordValues.
     */
    protected boolean matchesFilter(IpAddress ipAddress, String string) throws LookupException, LookupFailedException {
        Object object = null;
        IpAddress ipAddress2 = IpAddress.fromString(ipAddress.toAddressString(), this.maxLength);
        String string2;
        if (this.suffix.equals("")) {
            string2 = string;
            if (LdapQuery.fallThrough) {
                string2 = this.suffix;
            }
        } else {
            string2 = this.suffix;
        }
        this.validate(string2);
        if (this.anyMatches(ipAddress2, LdapQuery.lookupRecordValues(string2, this.maxLength))) {
            return true;
        }
        return false;
    }

    /**
     * Parses both the suffix and the given text at maxLength and compares only their network
     * parts; a parse failure throws LookupFailedException.
     */
    protected boolean matchesDomain(String string) throws LookupFailedException {
        IpAddress ipAddress = IpAddress.fromString(this.suffix, this.maxLength);
        IpAddress ipAddress2 = IpAddress.fromString(string, this.maxLength);
        if (ipAddress.getNetwork().equals(ipAddress2.getNetwork())) {
            return true;
        }
        return false;
    }

    /**
     * First keeps the names in arrayList that resolve to an address whose text equals string2,
     * then succeeds if a kept name equals the target or ends with it after a fixed literal; the
     * target is the suffix once it has been set, otherwise string.
     */
    protected boolean containsMatch(ArrayList arrayList, String string, String string2) throws LookupException, LookupFailedException {
        boolean bl = LdapQuery.fallThrough;
        ArrayList arrayList2 = new ArrayList<>();
        if (!this.suffix.equals("")) {
            string = this.suffix;
        }
        this.validate(string);
        int n = 0;
        while (n < arrayList.size()) {
            ArrayList arrayList3 = LdapQuery.lookupValues((String) arrayList.get(n), this.maxLength);
            int i = 0;
            while (i < arrayList3.size()) {
                if (((IpAddress) arrayList3.get(i)).toString().equals(string2)) {
                    arrayList2.add(arrayList.get(n));
                }
                ++i;
                // With the flag set, both loops stop after their first element.
                if (bl) {
                    break;
                }
            }
            ++n;
            if (bl) {
                break;
            }
        }
        int n2 = 0;
        while (n2 < arrayList2.size()) {
            String string3 = (String) arrayList2.get(n2);
            if (string3.equals(string) || string3.endsWith("" + string)) {
                return true;
            }
            ++n2;
            if (bl) {
                break;
            }
        }
        return false;
    }

    /**
     * A lookup error counts as no results instead of propagating; only LookupFailedException
     * escapes.
     */
    protected boolean hasResults() throws LookupFailedException {
        this.validate(this.suffix);
        ArrayList arrayList;
        try {
            arrayList = LdapQuery.lookupValues(this.suffix, this.maxLength);
        }
        catch (LookupException lookupException) {
            return false;
        }
        if (arrayList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Depth is checked before it is raised, so from 0 twenty nested calls succeed and the
     * twenty-first throws; the counter is shared through the Setting with lookupSecondary and with
     * nested expressions.
     */
    protected String lookupPrimary() throws LookupFailedException, ConfigFormatException, LookupException {
        if (this.context.depth == 20) {
            throw new LookupFailedException(ds[10]);
        }
        this.context.depth++;
        String string = this.suffix;
        this.validate(string);
        // lastPart is set before the record is fetched, so it names the suffix even when the fetch
        // throws.
        this.context.lastPart = string;
        Expression expression = new Expression(LdapQuery.lookupValue(string, this.context.kind), this.context);
        if (expression == null) {
            throw new LookupFailedException(ds[11]);
        }
        return expression.evaluate();
    }

    protected String lookupSecondary() throws LookupFailedException, ConfigFormatException, LookupException {
        if (this.context.depth == 20) {
            throw new LookupFailedException(ds[10]);
        }
        this.context.depth++;
        // Unlike lookupPrimary, the suffix is expanded through TemplateExpander first, and
        // lastPart is set only after the record has been fetched.
        String string = this.unwrapQuery(this.suffix);
        this.validate(string);
        Expression expression = new Expression(LdapQuery.lookupValue(string, this.context.kind), this.context);
        this.context.lastPart = string;
        if (expression == null) {
            throw new LookupFailedException(ds[11]);
        }
        return expression.evaluate();
    }

    /**
     * Expands the suffix, fetches its joined record text and expands that text again with URL
     * encoding; this path neither checks nor raises the depth counter.
     */
    protected String lookupWithRetry() throws LookupException, LookupFailedException {
        String string = LdapQuery.lookupJoined(this.unwrapQuery(this.suffix));
        return new TemplateExpander(this.context).expandUrlEncoded(string);
    }

    /**
     * Compares only getNetwork() results, so two addresses match when their networks at maxLength
     * are equal; with the flag set, only the first candidate is checked.
     */
    private boolean anyMatches(IpAddress ipAddress, ArrayList arrayList) {
        boolean bl = LdapQuery.fallThrough;
        Object object = null;
        int n = 0;
        while (n < arrayList.size()) {
            IpAddress ipAddress2 = (IpAddress) arrayList.get(n);
            if (ipAddress.getNetwork().equals(ipAddress2.getNetwork())) {
                return true;
            }
            ++n;
            if (bl) {
                break;
            }
        }
        return false;
    }

    /**
     * Tries four suffix-keyword forms and then four leading-keyword forms in a fixed order; the
     * first match ends the search unless the flag is set, and some forms also expand the suffix
     * through unwrapQuery. If none matched, splitOnMarker decides, and a false result sends the
     * constructor to its own split.
     */
    private boolean parseTerm() throws LookupFailedException {
        boolean bl = LdapQuery.fallThrough;
        boolean bl2 = false;
        if (this.consumeSuffixKeyword("")) {
            this.suffix = this.unwrapQuery(this.suffix);
            bl2 = true;
            if (!bl) return bl2;
        }
        if (this.consumeSuffixKeyword(ds[3])) {
            this.suffix = this.unwrapQuery(this.suffix);
            bl2 = true;
            if (!bl) return bl2;
        }
        if (this.consumeSuffixKeyword(ds[5])) {
            bl2 = true;
            if (!bl) return bl2;
        }
        if (this.consumeSuffixKeyword(ds[1])) {
            bl2 = true;
            if (!bl) return bl2;
        }
        if (this.consumeLeadingKeyword(ds[4])) {
            bl2 = true;
            if (!bl) return bl2;
        }
        if (this.consumeLeadingKeyword(ds[0])) {
            this.suffix = this.unwrapQuery(this.suffix);
            bl2 = true;
            if (!bl) return bl2;
        }
        if (this.consumeLeadingKeyword(ds[6])) {
            this.suffix = this.unwrapQuery(this.suffix);
            bl2 = true;
            if (!bl) return bl2;
        }
        if (this.consumeLeadingKeyword(ds[2])) {
            this.suffix = this.unwrapQuery(this.suffix);
            bl2 = true;
            if (!bl) return bl2;
        }
        if (!bl2) {
            bl2 = this.splitOnMarker();
        }
        return bl2;
    }

    private void validate(String string) throws LookupFailedException {
    }

    /**
     * n and n2 are the positions of two markers in value: with only the first present, value is
     * split and a second part becomes the suffix; with both present and the first one earlier,
     * both parts are taken; with neither present, value is kept and true is returned; otherwise
     * false.
     */
    private boolean splitOnMarker() {
        int n = this.value.indexOf("");
        int n2 = this.value.indexOf("");
        if (n > -1 && n2 == -1) {
            String[] stringArray = this.value.split("");
            this.value = stringArray[0];
            if (stringArray.length > 1) {
                this.suffix = stringArray[1];
            }
            return true;
        }
        if (n > -1 && n2 > -1 && n < n2) {
            String[] stringArray = this.value.split("");
            this.value = stringArray[0];
            this.suffix = stringArray[1];
            return true;
        }
        if (n2 == -1) {
            return true;
        }
        return false;
    }

    /**
     * Matches the keyword alone or followed by a marker, comparing in lowercase; the name part
     * keeps its case, while a second part becomes a lowercased suffix.
     */
    private boolean consumeLeadingKeyword(String string) {
        if (!this.value.toLowerCase().equals(string) && !this.value.toLowerCase().startsWith(string + "")) {
            return false;
        }
        String[] stringArray = this.value.split("");
        this.value = stringArray[0].trim();
        if (stringArray.length == 2) {
            this.suffix = stringArray[1].toLowerCase().trim();
        }
        return true;
    }

    /**
     * Accepts the keyword alone or followed by one of two markers. In the first marker form the
     * numbers start one character after the keyword, in the second directly after it, and either
     * way value is cut back to the keyword's length. A bare keyword returns true without touching
     * the suffix or the bounds.
     */
    private boolean consumeSuffixKeyword(String string) {
        if (!string.equals(this.value.toLowerCase()) && !this.value.toLowerCase().startsWith(string + "") && !this.value.toLowerCase().startsWith(string + "")) {
            return false;
        }
        if (this.value.toLowerCase().startsWith(string + "")) {
            this.parseSuffixNumbers(this.value.substring(string.length() + 1));
            this.value = this.value.substring(0, string.length());
            return true;
        }
        if (this.value.toLowerCase().startsWith(string + "")) {
            this.parseSuffixNumbers(this.value.substring(string.length()));
            this.value = this.value.substring(0, string.length());
            return true;
        }
        return true;
    }

    /**
     * Parses optional trailing numeric bounds. The text is reversed, the upper
     * bound and then the maximum length are taken off its end, and the rest
     * becomes the suffix.
     */
    public void parseSuffixNumbers(String string) {
        StringBuffer stringBuffer = new StringBuffer();
        StringBuffer stringBuffer2 = new StringBuffer();
        stringBuffer.append(string);
        string = stringBuffer.reverse().toString();
        // The marker is looked up in the reversed text, so this finds its last occurrence in the
        // original, and is skipped by two characters; n > 0 requires at least one character after
        // it in the original, so a marker at the very end is ignored.
        int n = string.indexOf(ds[9]);
        if (n > 0) {
            String string2 = string.substring(n + 2, string.length());
            stringBuffer2.setLength(0);
            stringBuffer2.append(string.substring(0, n));
            // Digits are reversed back before parsing; non-numeric text makes Integer.parseInt
            // throw NumberFormatException, and an out-of-range value makes the constructor reject
            // the term.
            this.upperBound = Integer.parseInt(stringBuffer2.reverse().toString());
            string = string2;
        }
        // This marker is one character wide and what precedes it in the reversed text is the
        // maximum length; for example, reversed text 42, marker, eman yields maxLength 24 and
        // suffix name.
        n = string.indexOf("");
        if (n > 0) {
            String string3 = string.substring(n + 1, string.length());
            stringBuffer2.setLength(0);
            stringBuffer2.append(string.substring(0, n));
            this.maxLength = Integer.parseInt(stringBuffer2.reverse().toString());
            string = string3;
        }
        stringBuffer.setLength(0);
        stringBuffer.append(string);
        this.suffix = stringBuffer.reverse().toString().trim();
    }

    /**
     * Expands the text with the limited form of a TemplateExpander bound to the shared context.
     */
    private String unwrapQuery(String string) throws LookupFailedException {
        return new TemplateExpander(this.context).expandLimited(string);
    }

    /**
     * First step of decoding an entry of the string table.
     */
    private static char[] toXorChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length < 2) {
            // Only arrays shorter than two characters are changed here, by XORing the first
            // character with 0x13.
            cArray[0] ^= 0x13;
        }
        return cArray;
    }

    /**
     * Decodes an entry of the string table with a repeating five-value XOR key.
     */
    private static String fromXorChars(char[] cArray) {
        int length = cArray.length;
        // Each key is chosen by index modulo 5; index 6 gives 6 % 5 = 1 and key 89.
        for (int n = 0; length > n; n++) {
            char c = cArray[n];
            int key;
            switch (n % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 19;
                    break;
            }
            cArray[n] = (char) (c ^ key);
        }
        // Interned so equal decoded entries share one String instance.
        return new String(cArray).intern();
    }
}
