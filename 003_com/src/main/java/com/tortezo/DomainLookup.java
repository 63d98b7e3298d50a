/*
 * Resolves and evaluates the record of the domain after the last '@' of a sender address, then
 * turns the outcome into a short label and a readable report. main collects three values from
 * prefixed command-line arguments and calls lookup, which splits out the domain and passes it to
 * queryRecord. queryRecord stores its inputs and the outcome in instance fields that getReport and
 * getSummary read later, so those must be called after lookup on the same instance. Text constants
 * are decoded once in the static initializer, and outcomes are mapped through classify. Several
 * loops and branches consult LdapQuery.fallThrough, which decides whether they stop at their first
 * match.
 */
package com.tortezo;

import com.welrelor.util.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Looks up the record for a domain taken from a sender address, evaluates it
 * for a given address and builds a report of the outcome.
 */
public class DomainLookup {
    public static final String TOKEN_A = "";
    public static final String TOKEN_B = "";
    public static final String TOKEN_C = "";
    public static final String TOKEN_D = "";
    /**
     * Outcome constants assigned by queryRecord when a lookup throws; classify and toCode pass
     * SERVER_ERROR and FAILED through unchanged and map anything unmatched to NOT_FOUND.
     */
    public static final String SERVER_ERROR;
    public static final String NOT_FOUND;
    public static final String FAILED;
    /**
     * Expression built from the fetched record, read by getSummary; reset to null at the start of
     * each record lookup, so it stays null when fetching the record throws.
     */
    private Expression resolver;
    private Setting request;
    /**
     * Outcome of the latest queryRecord call, starting as NOT_FOUND; buildReport chooses its
     * explanatory phrase from it.
     */
    private String result;
    /**
     * Inputs of the latest lookup, kept for the report: domainName is the first argument of
     * lookup, pathName the full sender address and serverName the part after its last '@'.
     */
    private String domainName = "";
    private String pathName = "";
    private String serverName = "";
    /**
     * Decoded texts, read by fixed index throughout the class; filled before any method can run.
     */
    private static String[] ds;

    static {
        // Each entry goes through toXorChars and then fromXorChars; the three outcome constants
        // are assigned here so they are set once the class has loaded.
        String[] strings = new String[32];
        SERVER_ERROR = fromXorChars(toXorChars(""));
        FAILED = fromXorChars(toXorChars(""));
        NOT_FOUND = fromXorChars(toXorChars(""));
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
        strings[13] = fromXorChars(toXorChars(""));
        strings[14] = fromXorChars(toXorChars(""));
        strings[15] = fromXorChars(toXorChars(""));
        strings[16] = fromXorChars(toXorChars(""));
        strings[17] = fromXorChars(toXorChars(""));
        strings[18] = fromXorChars(toXorChars(""));
        strings[19] = fromXorChars(toXorChars(""));
        strings[20] = fromXorChars(toXorChars(""));
        strings[21] = fromXorChars(toXorChars(""));
        strings[22] = fromXorChars(toXorChars(""));
        strings[23] = fromXorChars(toXorChars(""));
        strings[24] = fromXorChars(toXorChars(""));
        strings[25] = fromXorChars(toXorChars(""));
        strings[26] = fromXorChars(toXorChars(""));
        strings[27] = fromXorChars(toXorChars(""));
        strings[28] = fromXorChars(toXorChars(""));
        strings[29] = fromXorChars(toXorChars(""));
        strings[30] = fromXorChars(toXorChars(""));
        strings[31] = fromXorChars(toXorChars(""));
        ds = strings;
    }

    /**
     * Reads the three arguments from the command line, runs the lookup and
     * prints the result and the report.
     */
    public static void main(String[] strings) throws Exception {
        // With the flag clear, each argument is tested against the three prefixes until one fits;
        // with it set, the loop stops after the first argument and the prefix tests no longer
        // exclude each other.
        boolean bl = LdapQuery.fallThrough;
        // Seeds the server list with one table entry and gives it to LdapQuery before any lookup
        // runs.
        ArrayList arrayList = new ArrayList<>();
        arrayList.add(ds[10]);
        addDefaults(arrayList);
        DomainLookup domainLookup = new DomainLookup();
        String string = null;
        String string2 = null;
        String string3 = null;
        int n = 0;
        while (n < strings.length) {
            block: {
                // Each prefix is removed by a fixed character count (4, 8 or 6) to leave the
                // value; a later argument with the same prefix overwrites an earlier one.
                if (strings[n].startsWith(ds[8])) {
                    string = strings[n].substring(4);
                    if (!bl) {
                        break block;
                    }
                }
                if (strings[n].startsWith(ds[9])) {
                    string2 = strings[n].substring(8);
                    if (!bl) {
                        break block;
                    }
                }
                if (strings[n].startsWith(ds[7])) {
                    string3 = strings[n].substring(6);
                }
            }
            ++n;
            if (bl) {
                break;
            }
        }
        // All three values are required; if any is missing, the usage text is thrown as an
        // exception and no lookup runs.
        if (string != null && string2 != null && string3 != null) {
            System.out.println(domainLookup.lookup(string, string2, string3));
            System.out.println(domainLookup.getReport());
            if (!bl) {
                return;
            }
        }
        throw new Exception(DomainLookup.usageMessage());
    }

    /**
     * Concatenates four table entries in a fixed order.
     */
    private static String usageMessage() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(ds[13]);
        stringBuffer.append(ds[12]);
        stringBuffer.append(ds[11]);
        stringBuffer.append(ds[14]);
        return stringBuffer.toString();
    }

    public DomainLookup() throws LookupFailedException, LookupException {
    }

    public Expression getResolver() throws Exception {
        return this.resolver;
    }

    /**
     * The domain is everything after the last '@' of the second argument, so an address ending in
     * '@' passes an empty domain on; with no '@' at all, the address is logged at level 150 and
     * FAILED is returned.
     */
    public String lookup(String string, String string2, String string3) {
        int n = string3.indexOf('.');
        if (n != -1 && n < string3.length()) {
            string3.substring(n + 1);
        }
        int n2 = string2.lastIndexOf('@');
        String string4;
        if (n2 != -1 && string2.length() > n2) {
            string4 = this.queryRecord(string, string2, string2.substring(n2 + 1));
            // When the flag is set, the queried outcome is dropped and execution falls through to
            // the FAILED return.
            if (!LdapQuery.fallThrough) {
                return string4;
            }
        }
        Log.logLevel(150, ds[0] + string2);
        string4 = FAILED;
        return string4;
    }

    /**
     * When the trimmed first argument starts with a table prefix, it is parsed as an IpAddress and
     * no record is fetched; a parse failure returns the classified NOT_FOUND, and this branch
     * leaves resolver as it was.
     */
    private String queryRecord(String string, String string2, String string3) {
        this.domainName = string;
        this.pathName = string2;
        this.serverName = string3;
        // NOT_FOUND is the default, so the report has an outcome even when the early branch fails
        // to parse.
        this.result = NOT_FOUND;
        if (string.trim().startsWith(ds[6])) {
            try {
                IpAddress.fromString(string.trim());
            }
            catch (LookupFailedException lookupFailedException) {
                return DomainLookup.classify(NOT_FOUND);
            }
            this.result = "";
            return DomainLookup.classify(this.result);
        }
        try {
            // Both are cleared first so a failure part-way does not leave objects from an earlier
            // lookup behind.
            this.resolver = null;
            this.request = null;
            this.request = new Setting(string2, string3, string);
            // The kind set here selects which record LdapQuery returns and travels in the Setting
            // to every nested QueryTerm lookup.
            this.request.kind = ds[5];
            String string4 = LdapQuery.lookupValue(string3, this.request.kind);
            Log.logLevel(150, ds[4] + string4);
            this.resolver = new Expression(string4, this.request);
            this.result = this.resolver.evaluate();
            // For one outcome, a QueryTerm built from a fixed table entry is consulted and its
            // prefix may become the result; constructing it can throw LookupFailedException,
            // handled below.
            if (this.result.equals("")) {
                QueryTerm queryTerm = new QueryTerm(ds[1], this.request);
                if (queryTerm.hasResults() && queryTerm.getPrefix().equals("")) {
                    this.result = queryTerm.getPrefix();
                }
            }
        }
        catch (LookupFailedException lookupFailedException) {
            Log.logMessageAndError(150, ds[2], lookupFailedException);
            this.result = NOT_FOUND;
        }
        catch (LookupException lookupException) {
            Log.logMessageAndError(150, ds[2], lookupException);
            this.result = SERVER_ERROR;
        }
        catch (ConfigFormatException configFormatException) {
            Log.logLevel(150, ds[3]);
            this.result = FAILED;
        }
        return this.result;
    }

    public String getReport() {
        return this.buildReport();
    }

    /**
     * Returns the first value of the last evaluated expression, so resolver must have been built
     * by an earlier record lookup.
     */
    public String getSummary() {
        return this.resolver.findFirstValue();
    }

    /**
     * Starts with the classified outcome and the server name, then appends an explanatory phrase
     * built from serverName and domainName according to result; with the flag clear the first
     * matching branch returns, with it set every matching branch appends.
     */
    private String buildReport() {
        boolean bl = LdapQuery.fallThrough;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(DomainLookup.classify(this.result) + "");
        stringBuffer.append(this.serverName + ds[17]);
        if (this.result.equals("")) {
            stringBuffer.append(ds[19] + this.serverName + ds[23] + this.domainName + ds[22]);
            if (!bl) return stringBuffer.toString();
        }
        if (this.result.equals("")) {
            stringBuffer.append(ds[19] + this.serverName + ds[15] + this.domainName + ds[22]);
            if (!bl) return stringBuffer.toString();
        }
        if (this.result.equals("")) {
            stringBuffer.append(ds[24] + this.serverName + ds[15] + this.domainName + ds[22]);
            if (!bl) return stringBuffer.toString();
        }
        if (this.result.equals("")) {
            stringBuffer.append(this.domainName + ds[16] + this.serverName + "");
            if (!bl) return stringBuffer.toString();
        }
        if (this.result.equals(FAILED)) {
            stringBuffer.append(this.serverName + ds[20]);
            if (!bl) return stringBuffer.toString();
        }
        if (this.result.equals(SERVER_ERROR)) {
            stringBuffer.append(ds[25] + this.serverName);
            if (!bl) return stringBuffer.toString();
        }
        if (this.result.equals(NOT_FOUND)) {
            stringBuffer.append(ds[18] + this.serverName + ds[21]);
        }
        return stringBuffer.toString();
    }

    /**
     * Maps a raw outcome to a table entry through a fixed series of equality checks; SERVER_ERROR
     * and FAILED pass through, and any other unmatched text, NOT_FOUND included, yields NOT_FOUND.
     */
    public static String classify(String string) {
        if (string.equals("")) {
            return ds[29];
        }
        if (string.equals("")) {
            return ds[30];
        }
        if (string.equals("")) {
            return ds[27];
        }
        if (string.equals("")) {
            return ds[26];
        }
        if (string.equals(SERVER_ERROR)) {
            return SERVER_ERROR;
        }
        if (string.equals(FAILED)) {
            return FAILED;
        }
        return NOT_FOUND;
    }

    /**
     * Maps a classified label, including two table entries classify never returns, to a code, with
     * the same pass-through and NOT_FOUND fallback as classify.
     */
    public static String toCode(String string) {
        if (string.equals(ds[29])) {
            return "";
        }
        if (string.equals(ds[31])) {
            return "";
        }
        if (string.equals(ds[30])) {
            return "";
        }
        if (string.equals(ds[28])) {
            return "";
        }
        if (string.equals(ds[27])) {
            return "";
        }
        if (string.equals(ds[26])) {
            return "";
        }
        if (string.equals(SERVER_ERROR)) {
            return SERVER_ERROR;
        }
        if (string.equals(FAILED)) {
            return FAILED;
        }
        return NOT_FOUND;
    }

    /**
     * Passes the collection to LdapQuery.setServers; main calls it with a one-entry list before
     * creating the lookup.
     */
    public static void addDefaults(Collection collection) {
        LdapQuery.setServers(collection);
    }

    /**
     * First step of decoding an entry of the string table.
     */
    private static char[] toXorChars(String string) {
        // Only arrays shorter than two characters have their first character XORed with 0x24;
        // longer input is returned unchanged.
        char[] cArray = string.toCharArray();
        if (cArray.length < 2) {
            cArray[0] ^= 0x24;
        }
        return cArray;
    }

    /**
     * Decodes an entry of the string table with a repeating five-value XOR key.
     */
    private static String fromXorChars(char[] cArray) {
        int length = cArray.length;
        // The key for each character is chosen by its index modulo 5; for example, index 7 gives 7
        // % 5 = 2 and key 96, while index 10 gives key 62.
        for (int n = 0; length > n; n++) {
            char c = cArray[n];
            int key;
            switch (n % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 36;
                    break;
            }
            cArray[n] = (char) (c ^ key);
        }
        // Interned so equal decoded entries share one String instance.
        return new String(cArray).intern();
    }
}
