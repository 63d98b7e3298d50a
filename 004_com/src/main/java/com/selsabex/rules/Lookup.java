/*
 * Resolves a status string for a sender, a domain and a third string, either from the command line
 * through runFromArgs or from a caller through lookup. lookup takes the text after the last '@' of
 * the domain argument as the query domain. performQuery then either parses a sender with a fixed
 * prefix as a CIDR address, or fetches a record body through DnsTxtResolver and hands it to
 * Analyzer, with Morpheme as a second check. The outcome stays in instance fields that getReport,
 * getResponse and getResponseBody read afterwards, so lookup must run first on the same instance.
 * Each exception type maps to its own status constant, and statusToText and textToStatus convert
 * between status values and display text.
 */
package com.selsabex.rules;

import com.welrelor.util.LogFacade;

import java.util.ArrayList;
import java.util.Collection;

public class Lookup {
    public static final String ERROR_STATUS = xorDecode(toXorChars(""));
    public static final String VALUE_ONE = "";
    public static final String VALUE_TWO = "";
    public static final String VALUE_THREE = "";
    public static final String VALUE_FOUR = "";
    public static final String UNKNOWN_STATUS = xorDecode(toXorChars(""));
    public static final String FAILED_STATUS = xorDecode(toXorChars(""));
    /**
     * Analyzer built by the latest query; performQuery sets it to null before querying, so after a
     * failed query getResponse returns null rather than the previous call's analyzer.
     */
    private Analyzer response;
    /**
     * name, address and domain are overwritten by every performQuery call; buildReport splices
     * name and domain into its sentences.
     */
    private String name = "";
    private String address = "";
    private String domain = "";
    private Query request;
    /**
     * Stays null until performQuery runs; buildReport calls equals on it, so getReport before any
     * lookup throws NullPointerException.
     */
    private String result;
    /**
     * Filled once by the static initializer; by use, indices 0 to 3 form the usage text, 22 to 24
     * are argument prefixes and 25 is the only server runFromArgs configures.
     */
    private static String[] strings;

    /**
     * Configures the resolver with one server, collects the three required arguments by prefix,
     * then prints the lookup result and the report; any missing argument ends in an exception
     * carrying the usage text.
     */
    public static void runFromArgs(String[] args) throws Exception {
        boolean singleResult = DnsTxtResolver.singleResult;
        ArrayList<String> servers = new ArrayList<String>();
        servers.add(strings[25]);
        // configure writes static resolver state, so this server list also applies to every other
        // Lookup in the process.
        Lookup.configure(servers);
        Lookup r = new Lookup();
        String mySender = null;
        String myDomain = null;
        String myIp = null;
        int i = 0;
        // Each argument is checked against the three prefixes; while singleResult is false a match
        // skips the remaining checks for that argument, and a repeated prefix overwrites the
        // earlier value.
        while (i < args.length) {
            parse: {
                if (args[i].startsWith(strings[24])) {
                    // The offsets 4, 8 and 6 skip the prefix text, so they must stay equal to the
                    // lengths of strings[24], strings[23] and strings[22].
                    mySender = args[i].substring(4);
                    if (!singleResult) {
                        break parse;
                    }
                }
                if (args[i].startsWith(strings[23])) {
                    myDomain = args[i].substring(8);
                    if (!singleResult) {
                        break parse;
                    }
                }
                if (args[i].startsWith(strings[22])) {
                    myIp = args[i].substring(6);
                }
            }
            if (!singleResult) {
                ++i;
                continue;
            }
            break;
        }
        if (mySender != null && myDomain != null && myIp != null) {
            System.out.println(r.lookup(mySender, myDomain, myIp));
            System.out.println(r.getReport());
            if (!singleResult) {
                return;
            }
        }
        throw new Exception(Lookup.usageMessage());
    }

    /**
     * Parts are appended in the order 0, 2, 1, 3, not by index.
     */
    private static String usageMessage() {
        StringBuffer sb = new StringBuffer();
        sb.append(strings[0]);
        sb.append(strings[2]);
        sb.append(strings[1]);
        sb.append(strings[3]);
        return sb.toString();
    }

    public Lookup() throws LookupException, DnsLookupException {
    }

    public Analyzer getResponse() throws Exception {
        return this.response;
    }

    public String lookup(String sender, String domain, String mailserver) {
        int dot = mailserver.indexOf(46);
        if (dot != -1 && dot < mailserver.length()) {
            mailserver.substring(dot + 1);
        }
        // 64 is the char code of '@'; lastIndexOf means only the text after the last '@' is
        // queried, and once an '@' is found the length check always holds, so only input without
        // '@' reaches the fallback below.
        int myDomain = domain.lastIndexOf(64);
        String status;
        if (myDomain != -1 && domain.length() > myDomain) {
            status = this.performQuery(sender, domain, domain.substring(myDomain + 1));
            if (!DnsTxtResolver.singleResult) {
                return status;
            }
        }
        // This path logs at level 150 and returns UNKNOWN_STATUS without touching the instance
        // fields, so a following getReport still describes the previous query.
        LogFacade.log(150, strings[21] + domain);
        status = UNKNOWN_STATUS;
        return status;
    }

    /**
     * Records the inputs for the report, then either validates a prefixed sender locally or
     * queries the record for billto and resolves it; the prefixed path returns statusToText of the
     * result, the query path returns the raw result.
     */
    private String performQuery(String sender, String key, String billto) {
        this.name = sender;
        this.address = key;
        this.domain = billto;
        // FAILED_STATUS is the default, so a validation failure in the prefixed branch leaves it
        // as the reported result.
        this.result = FAILED_STATUS;
        if (sender.trim().startsWith(strings[30])) {
            try {
                // Only the parse outcome matters; success yields VALUE_ONE without any network
                // query.
                CidrAddress.parseDefault(sender.trim());
            }
            catch (LookupException e) {
                return Lookup.statusToText(FAILED_STATUS);
            }
            this.result = VALUE_ONE;
            return Lookup.statusToText(this.result);
        }
        try {
            // Cleared first so that if the Query constructor or the lookup throws, no object from
            // an earlier call remains visible.
            this.request = null;
            this.response = null;
            this.request = new Query(key, billto, sender);
            this.request.kind = strings[28];
            String body = DnsTxtResolver.lookupAttribute(billto, this.request.kind);
            LogFacade.log(150, strings[27] + body);
            this.response = new Analyzer(body, this.request);
            this.result = this.response.resolve();
            if (this.result.equals(VALUE_ONE)) {
                Morpheme morph = new Morpheme(strings[29], this.request);
                if (morph.hasEntries() && morph.getPrefix().equals(VALUE_ONE)) {
                    this.result = morph.getPrefix();
                }
            }
        }
        catch (LookupException e) {
            // The three catches keep failures distinct: LookupException gives FAILED_STATUS,
            // DnsLookupException gives ERROR_STATUS and NoRecordException gives UNKNOWN_STATUS.
            LogFacade.logError(150, strings[26], e);
            this.result = FAILED_STATUS;
        }
        catch (DnsLookupException e) {
            LogFacade.logError(150, strings[26], e);
            this.result = ERROR_STATUS;
        }
        catch (NoRecordException e) {
            LogFacade.log(150, strings[31]);
            this.result = UNKNOWN_STATUS;
        }
        return this.result;
    }

    public String getReport() {
        return this.buildReport();
    }

    /**
     * Requires a query that got far enough to build an Analyzer; otherwise response is null and
     * this throws NullPointerException.
     */
    public String getResponseBody() {
        return this.response.resolveHint();
    }

    /**
     * Starts with the status text and the domain, then appends one explanatory sentence chosen by
     * the result value.
     */
    private String buildReport() {
        boolean singleResult = DnsTxtResolver.singleResult;
        StringBuffer sb = new StringBuffer();
        sb.append(Lookup.statusToText(this.result) + VALUE_ONE);
        sb.append(this.domain + strings[19]);
        // While singleResult is false, the first branch whose test matches appends its sentence
        // and leaves the labelled block, so at most one sentence is added.
        report: {
            if (this.result.equals(VALUE_ONE)) {
                sb.append(strings[12] + this.domain + strings[18] + this.name + strings[17]);
                if (!singleResult) {
                    break report;
                }
            }
            if (this.result.equals(VALUE_ONE)) {
                sb.append(strings[12] + this.domain + strings[14] + this.name + strings[17]);
                if (!singleResult) {
                    break report;
                }
            }
            if (this.result.equals(VALUE_ONE)) {
                sb.append(strings[10] + this.domain + strings[14] + this.name + strings[17]);
                if (!singleResult) {
                    break report;
                }
            }
            if (this.result.equals(VALUE_ONE)) {
                sb.append(this.name + strings[16] + this.domain + VALUE_ONE);
                if (!singleResult) {
                    break report;
                }
            }
            if (this.result.equals(UNKNOWN_STATUS)) {
                sb.append(this.domain + strings[20]);
                if (!singleResult) {
                    break report;
                }
            }
            if (this.result.equals(ERROR_STATUS)) {
                sb.append(strings[13] + this.domain);
                if (!singleResult) {
                    break report;
                }
            }
            if (this.result.equals(FAILED_STATUS)) {
                sb.append(strings[11] + this.domain + strings[15]);
            }
        }
        return sb.toString();
    }

    /**
     * Checks proceed in order and the first equal constant wins; ERROR_STATUS and UNKNOWN_STATUS
     * pass through unchanged, and any unmatched value becomes FAILED_STATUS. s must be non-null.
     */
    public static String statusToText(String s) {
        if (s.equals(VALUE_ONE)) {
            return strings[5];
        }
        if (s.equals(VALUE_TWO)) {
            return strings[4];
        }
        if (s.equals(VALUE_THREE)) {
            return strings[6];
        }
        if (s.equals(VALUE_FOUR)) {
            return strings[7];
        }
        if (s.equals(ERROR_STATUS)) {
            return ERROR_STATUS;
        }
        if (s.equals(UNKNOWN_STATUS)) {
            return UNKNOWN_STATUS;
        }
        return FAILED_STATUS;
    }

    /**
     * Maps display text back to a status constant in the same first-match order; unrecognised text
     * becomes FAILED_STATUS.
     */
    public static String textToStatus(String s) {
        if (s.equals(strings[5])) {
            return VALUE_ONE;
        }
        if (s.equals(strings[8])) {
            return VALUE_TWO;
        }
        if (s.equals(strings[4])) {
            return VALUE_THREE;
        }
        if (s.equals(strings[9])) {
            return VALUE_FOUR;
        }
        if (s.equals(strings[6])) {
            return "";
        }
        if (s.equals(strings[7])) {
            return VALUE_TWO;
        }
        if (s.equals(ERROR_STATUS)) {
            return ERROR_STATUS;
        }
        if (s.equals(UNKNOWN_STATUS)) {
            return UNKNOWN_STATUS;
        }
        return FAILED_STATUS;
    }

    public static void configure(Collection servers) {
        DnsTxtResolver.setServers(servers);
    }

    static {
        // Runs at class load after the status constants above it, because static initialisers run
        // in textual order; those constants call xorDecode directly and do not read this table.
        String[] arrstring = new String[32];
        arrstring[0] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[1] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[2] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[3] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[4] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[5] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[6] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[7] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[8] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[9] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[10] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[11] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[12] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[13] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[14] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[15] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[16] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[17] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[18] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[19] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[20] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[21] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[22] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[23] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[24] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[25] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[26] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[27] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[28] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[29] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[30] = Lookup.xorDecode(Lookup.toXorChars(""));
        arrstring[31] = Lookup.xorDecode(Lookup.toXorChars(""));
        strings = arrstring;
    }

    /**
     * For arrays shorter than two chars the first char is XORed with 100 before xorDecode; longer
     * arrays pass through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)(chars[0] ^ 100);
        }
        return chars;
    }

    // Decodes an obfuscated string with a five-value rotating XOR key
    private static String xorDecode(char[] value) {
        // The array is changed in place, and intern makes equal results share one String instance.
        int n = value.length;
        for (int i = 0; n > i; ++i) {
            value[i] = (char)(value[i] ^ ((char)(i % 5 == 0 ? 60 : (i % 5 == 1 ? 14 : (i % 5 == 2 ? 24 : (i % 5 == 3 ? 37 : 100))))));
        }
        return new String(value).intern();
    }

}
