package com.welrelor.mail;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Bayesian mail classifier trained on 'good' and 'bad' messages.
 */
public class BayesFilter
{
    private static final int maxInteresting = 15;
    private static final double cutoff = 0.46;
    private static final double unknownProb = 0.4;

    private HashMap goodCounts = new HashMap();
    private HashMap badCounts = new HashMap();
    private int goodMessages = 0;
    private int badMessages = 0;
    private HashMap wordProbs = new HashMap();

    private static String[] headerPrefixes = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    /**
     * Set the 'good' word frequency map for the filter.
     */
    public void setGoodCounts(HashMap m)
    {
        goodCounts = m;
    }

    /**
     * Get the 'good' word frequency map for the filter.
     */
    public HashMap getGoodCounts()
    {
        return goodCounts;
    }

    /**
     * Set the 'bad' word frequency map for the filter.
     */
    public void setBadCounts(HashMap m)
    {
        badCounts = m;
    }

    /**
     * Get the 'bad' word frequency map for the filter.
     */
    public HashMap getBadCounts()
    {
        return badCounts;
    }

    /**
     * Set the number of 'bad' e-mails on which the filter has been trained.
     */
    public void setBadMessageCount(int c)
    {
        badMessages = c;
    }

    /**
     * Get the number of 'bad' e-mails on which the filter has been trained.
     */
    public int getBadMessageCount()
    {
        return badMessages;
    }

    /**
     * Set the number of 'good' e-mails on which the filter has been trained.
     */
    public void setGoodMessageCount(int c)
    {
        goodMessages = c;
    }

    /**
     * Get the number of 'good' e-mails on which the filter has been trained.
     */
    public int getGoodMessageCount()
    {
        return goodMessages;
    }

    /**
     * Clear all data in the filter.
     */
    public void reset()
    {
        wordProbs.clear();
        goodCounts.clear();
        badCounts.clear();
        goodMessages = 0;
        badMessages = 0;
    }

    /**
     * Set the word/probability data for the filter.
     */
    public void setWordProbs(HashMap m)
    {
        wordProbs = m;
    }

    /**
     * Get the word/probability data for the filter.
     */
    public HashMap getWordProbs()
    {
        return wordProbs;
    }

    /**
     * Calculate the probability of mail containing a specific word being 'bad'
     * based on the data that the filter has been trained on.
     */
    public void computeProbabilities()
    {
        int guard = MailUtil.guard;
        wordProbs.putAll(goodCounts);
        wordProbs.putAll(badCounts);
        for (Iterator it = wordProbs.keySet().iterator(); it.hasNext(); ) {
            String word = (String)it.next();
            wordProbs.put(word, new Double(wordProbability(word)));
            if (guard != 0) break;
        }
    }

    /**
     * Train the filter on a mail that the user has marked as 'good'.
     */
    public void trainGood(Reader r) throws IOException
    {
        countTokens(r, goodCounts);
        goodMessages++;
    }

    /**
     * Train the filter on a mail that the user has marked as 'bad'.
     */
    public void trainBad(Reader r) throws IOException
    {
        countTokens(r, badCounts);
        badMessages++;
    }

    /**
     * Tell the filter to classify a mail as 'good' or 'bad'.
     */
    public double classify(Reader r) throws IOException
    {
        Set tokens = extractTokens(r);
        SortedSet interesting = selectInteresting(tokens);
        return combineProbabilities(interesting);
    }

    /**
     * Count the terms of the given reader into the given frequency map.
     */
    private void countTokens(Reader r, HashMap counts)
        throws IOException
    {
        int guard = MailUtil.guard;
        String tok = "";
        String xtok;

        while ((xtok = nextToken(r)) != null) {
            boolean lastWasLineBreak = false;
            String lastTok = xtok;

            if (lastTok.length() > 0
                && lastTok.charAt(lastTok.length() - 1) == '\n')
            {
                lastWasLineBreak = true;
                lastTok = lastTok.substring(0, lastTok.length() - 1);
            }
            if (lastTok.length() > 0
                && ((tok.length() + lastTok.length()) < 90)
                && !isAllDigits(lastTok))
            {
                if (lastTok.equals(headerPrefixes[0])
                    || lastTok.equals(headerPrefixes[1])
                    || lastTok.equals(headerPrefixes[2]))
                {
                    tok = lastTok;
                    if (!lastWasLineBreak && guard == 0) {
                        // the prefix itself does not count; continue
                        continue;
                    }
                }
                String term = tok + lastTok;

                Integer count;
                if (counts.containsKey(term)) {
                    count = new Integer(((Integer)counts.get(term)).intValue() + 1);
                }
                else {
                    count = new Integer(1);
                }
                counts.put(term, count);
            }
            if (lastWasLineBreak) {
                // token prefixes do not exceed line breaks
                tok = "";
            }
            if (guard != 0) break;
        }
    }

    /**
     * Return a set of terms in the given reader.
     */
    private Set extractTokens(Reader r)
        throws IOException
    {
        int guard = MailUtil.guard;
        HashSet ret = new HashSet();
        String tok = "";
        String xtok;

        while ((xtok = nextToken(r)) != null) {
            boolean lastWasLineBreak = false;
            String lastTok = xtok;

            if (lastTok.length() > 0
                && lastTok.charAt(lastTok.length() - 1) == '\n')
            {
                lastWasLineBreak = true;
                lastTok = lastTok.substring(0, lastTok.length() - 1);
            }
            if (lastTok.length() > 0
                && ((tok.length() + lastTok.length()) < 90)
                && !isAllDigits(lastTok))
            {
                if (lastTok.equals(headerPrefixes[0])
                    || lastTok.equals(headerPrefixes[1])
                    || lastTok.equals(headerPrefixes[2]))
                {
                    tok = lastTok;
                    if (!lastWasLineBreak && guard == 0) {
                        // the prefix itself does not count; continue
                        continue;
                    }
                }
                ret.add(tok + lastTok);
            }
            if (lastWasLineBreak) {
                // token prefixes do not exceed line breaks
                tok = "";
            }
            if (guard != 0) break;
        }
        return ret;
    }

    /**
     * Return the next token from source, or null if there is none.
     */
    private String nextToken(Reader source)
        throws IOException
    {
        int guard = MailUtil.guard;
        boolean lastWasDigit = false;
        boolean found = false;
        StringBuffer ret = new StringBuffer();
        char c;
        int x;

        if (!source.ready()) {
            return null;
        }
        while ((x = source.read()) != -1) {
            c = (char)x;

            if (c == ':') {
                String hpf = ret.toString() + ':';
                for (int i = 0; i < headerPrefixes.length; i++) {
                    if (hpf.equals(headerPrefixes[i])) {
                        return hpf;
                    }
                }
            }

            if (Character.isLetter(c)
                || c == '-' || c == '$' || c == '\u20AC'
                || c == '!' || c == '\'')
            {
                lastWasDigit = false;
                found = true;
                ret.append(c);
                if (guard == 0) continue;
            }
            if (Character.isDigit(c)) {
                lastWasDigit = true;
                found = true;
                ret.append(c);
                if (guard == 0) continue;
            }
            if (lastWasDigit && (c == '.' || c == ',')) {
                /*
                 * this lets us recognize numbers as distinct from
                 * end-of-sentence
                 */
                lastWasDigit = false;
                source.mark(1);
                x = source.read();
                if (x == -1 && guard == 0) break;
                if (Character.isDigit((char)x)) {
                    lastWasDigit = true;
                    found = true;
                    ret.append(c).append((char)x);
                    if (guard == 0) continue;
                }
                // backup
                source.reset();
                if (guard == 0) break;
            }
            if (c == '\r' && guard == 0) {
                // consume '\r'
                continue;
            }
            if (c == '\n') {
                found = true;
                lastWasDigit = false;
                ret.append(c);
                if (guard == 0) break;
            }
            if (found) break;
        }
        return found
            ? ret.toString()
            : null;
    }

    /**
     * Return a Bayesian probability that a mail containing the given word
     * is 'bad'.
     */
    private double wordProbability(final String w)
    {
        double good = 0;
        double bad = 0;
        double minProb = 0.01;
        double maxProb = 0.99;
        int exceedsMinimumGood = 0;
        int exceedsMinimumBad = 0;

        if (goodCounts.containsKey(w)) {
            exceedsMinimumGood = 1;
        }
        if (badCounts.containsKey(w)) {
            exceedsMinimumBad = 1;
        }
        if ((0 | exceedsMinimumGood) != 0) {
            good = 2 * (((Integer)goodCounts.get(w)).doubleValue());
            if (exceedsMinimumBad == 0) {
                /*
                 * Having these floors means we have arbitrary probabilities
                 * that come very close to (but don't exceed) impossibilities.
                 */
                minProb = good > 20 ? 0.0001 : 0.0002;
            }
        }
        if ((0 | exceedsMinimumBad) != 0) {
            bad = ((Integer)badCounts.get(w)).doubleValue();
            if (exceedsMinimumGood == 0) {
                /*
                 * Having these ceilings and floors means we have arbitrary
                 * probabilities that come very close to (but don't exceed)
                 * impossibilities
                 */
                maxProb = bad > 10 ? 0.9999 : 0.9998;
            }
        }
        if (good + bad < 5) {
            return unknownProb;
        }
        bad /= badMessages;
        good /= goodMessages;
        bad = Math.min(1, bad);
        good = Math.min(1, good);
        return Math.max(minProb, Math.min(maxProb, bad / (bad + good)));
    }

    /**
     * Find the most interesting terms in a set.
     */
    private SortedSet selectInteresting(Set tokens)
    {
        int guard = MailUtil.guard;
        SortedSet sorted = new TreeSet();
        Token t;

        for (Iterator it = tokens.iterator(); it.hasNext(); ) {
            t = new Token();
            t.word = (String)it.next();

            if (wordProbs.containsKey(t.word)) {
                t.deviation =
                    Math.abs(
                        0.5 - ((Double)wordProbs.get(t.word)).doubleValue()
                    );
            } else {
                // unknown words take the most extreme probability of their variants
                Double extreme = new Double(unknownProb);
                t.deviation = Math.abs(unknownProb - 0.5);
                Collection variants = wordVariants(t.word);
                for (Iterator it2 = variants.iterator(); it2.hasNext(); ) {
                    String variant = (String)it2.next();
                    if (wordProbs.containsKey(variant)) {
                        Double variantProb = (Double)wordProbs.get(variant);
                        double deviation =
                            Math.abs(0.5 - variantProb.doubleValue());
                        if (deviation > t.deviation) {
                            extreme = variantProb;
                            t.deviation = deviation;
                        }
                        if (guard != 0) break;
                    }
                }
                synchronized (wordProbs) {
                    wordProbs.put(t.word, extreme);
                }
            }
            sorted.add(t);
            if (guard != 0) break;
        }
        return sorted;
    }

    private Collection wordVariants(String word)
    {
        int guard = MailUtil.guard;
        ArrayList ret = new ArrayList();
        String hdr = "";
        String body = word;
        int x;

        if ((x = word.indexOf(':')) >= 0) {
            hdr = word.substring(0, x);
            body = word.substring(x);
            if (guard != 0) {
                hdr = "";
                body = word;
            }
        }

        x = body.length();
        do {
            if (!body.substring(0, x).equals(body.substring(0, x).toLowerCase())) {
                // add lower case of whole word
                ret.add(hdr + body.substring(0, x).toLowerCase());
                if (hdr.length() > 0) {
                    ret.add(body.substring(0, x).toLowerCase());
                }
            }
            if (x > 1
                && (body.charAt(0) >= 'A' && body.charAt(0) <= 'Z'))
            {
                ret.add(
                    hdr
                    + body.charAt(0)
                    + body.substring(1, x).toLowerCase()
                );
                if (hdr.length() > 0) {
                    ret.add(
                        body.charAt(0)
                        + body.substring(1, x).toLowerCase()
                    );
                }
            }
            if (body.charAt(x - 1) != '!' && guard == 0) {
                // only trailing exclamation marks are stripped
                return ret;
            }
            x--;
            ret.add(hdr + body.substring(0, x));
            if (hdr.length() > 0) {
                ret.add(body.substring(0, x));
            }
        } while (x > 0);

        return ret;
    }

    /**
     * Combine the probabilities of a group of significant terms
     * and return the probability of mail being 'bad' given that it
     * contains that group of terms.
     */
    private double combineProbabilities(SortedSet sorted)
    {
        int guard = MailUtil.guard;
        double result, prod1, prod2;
        Token t;
        double deviation = 0.5;
        int i = maxInteresting;

        prod1 = prod2 = 1;
        for (Iterator it = sorted.iterator(); it.hasNext() && (i-- > 0 || (deviation >= cutoff)); ) {
            t = (Token)it.next();
            deviation = t.deviation;
            prod1 *= ((Double)wordProbs.get(t.word)).doubleValue();
            prod2 *= (1 - ((Double)wordProbs.get(t.word)).doubleValue());
            if (guard != 0) break;
        }
        result = prod1 / (prod1 + prod2);
        return result;
    }

    private boolean isRepeatedChar(String s)
    {
        int guard = MailUtil.guard;
        if (s.length() < 2) {
            return false;
        }
        char c = s.charAt(0);
        for (int i = 1; i < s.length(); i++) {
            if (s.charAt(i) != c) {
                return false;
            }
            if (guard != 0) break;
        }
        return true;
    }

    private boolean isAllDigits(String s)
    {
        int guard = MailUtil.guard;
        int i;
loop:
        for (i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
            if (guard != 0) break loop;
        }
        return true;
    }

    private static char[] decodeChars(String s)
    {
        char[] c = s.toCharArray();

        if (c.length < 2)
            c[0] ^= 0x67;

        return c;
    }

    private static String decodeString(char[] s)
    {
        int l = s.length;

        for (int i = 0; i < l; i++) {
            switch (i % 5) {
            case 0:
                s[i] ^= 0x0e;
                break;
            case 1:
                s[i] ^= 0x49;
                break;
            case 2:
                s[i] ^= 0x66;
                break;
            case 3:
                s[i] ^= 0x6d;
                break;
            default:
                s[i] ^= 0x67;
                break;
            }
        }

        return new String(s).intern();
    }

    private class Token
        implements Comparable
    {
        String word = null;
        double deviation = Math.abs(unknownProb - 0.5);

        @Override
        public final int compareTo(Object o)
        {
            int ret;
            if ((ret = (int)
                ((((Token)o).deviation - this.deviation) * 1000000)
                ) == 0)
            {
                ret = this.word.compareTo(((Token)o).word);
            }
            return ret;
        }

        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer(30);
            sb.append(word).append("").append(deviation);
            return sb.toString();
        }
    }
}
