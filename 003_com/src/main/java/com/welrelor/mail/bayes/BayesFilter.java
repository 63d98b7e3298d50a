/*
 * Scores text as spam or ham with a Bayesian token model kept in one PageCache of per-token
 * CacheEntry counters. Training reads a Reader through nextToken and scanWord, prefixes each word
 * with the marker label last seen on its line, and bumps that entry's spam (hits) or ham (misses)
 * count, while the cache's own counters track how many messages were trained. Training changes
 * only counts, so recomputeProbabilities must run before classify, which reads the stored
 * per-entry scores. Classification collects distinct tokens, scores each (trying case and '!'
 * variants for unknown ones), sorts them by distance from 0.5 and merges the most decisive into
 * one probability.
 */
package com.welrelor.mail.bayes;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class BayesFilter
{
    /**
     * Cache-level counters are used as message totals: hits counts every trained message, misses
     * the spam messages and evictions the ham messages, as probability() reads them.
     */
    private PageCache tokens = new PageCache();

    /**
     * combineProbabilities uses this many tokens, then goes on only while the last token used is
     * at least DECISION_THRESHOLD away from 0.5.
     */
    private static final int MAX_TOKENS = 15;
    /**
     * Given to tokens with too little evidence and to tokens never seen; its distance of 0.1 from
     * 0.5 is the default that variants must beat in scoreTokens.
     */
    private static final double UNKNOWN_PROBABILITY = 0.4;
    /**
     * A distance of 0.46 means a token probability of at most 0.04 or at least 0.96.
     */
    private static final double DECISION_THRESHOLD = 0.46;
    /**
     * scanWord counts a trailing newline in the length, and the callers then require more than
     * MIN_TOKEN_LENGTH characters once it is stripped, so kept words have 5 to 8 characters:
     * "hello" is kept, while "cost" and "internationalize" are not.
     */
    static final int MAX_TOKEN_LENGTH = 8;
    static final int MIN_TOKEN_LENGTH = 4;

    /**
     * A one-character input has its single char XORed with an extra constant before xorDecode
     * runs.
     */
    private static char[] toXorChars(String raw)
    {
        char[] chars = raw.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0x1c;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its position modulo 5, then returns the
     * interned string.
     */
    private static String xorDecode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Marker tokens. scanWord returns early when the text read so far plus ':' equals one of them,
     * and the learn and extract loops use a matched marker as the label prefix for the rest of
     * that line.
     */
    private static String[] strings = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    public void reset()
    {
        // Empties the token table through PageCache.clear.
        this.tokens.clear();
    }

    public void recomputeProbabilities()
    {
        // When testMode is set, this loop and the similar loops below stop after their first item.
        boolean test = ModelStore.testMode;

        for (Iterator i = tokens.values().iterator(); i.hasNext(); )
        {
            CacheEntry e = (CacheEntry) i.next();
            // Stores the derived score in the entry so that scoreTokens can read it without
            // recomputing.
            e.setScore(probability(e));
            if (test) break;
        }
    }

    public void trainHam(Reader reader) throws IOException
    {
        // One more trained message and one more ham message are counted before learning, so the
        // probability() totals include this message.
        this.tokens.incrementHits();
        this.tokens.incrementEvictions();
        learnTokens(reader, false);
    }

    public void trainSpam(Reader reader) throws IOException
    {
        this.tokens.incrementHits();
        this.tokens.incrementMisses();
        learnTokens(reader, true);
    }

    /**
     * Uses the scores stored by the last recomputeProbabilities and does not recompute them.
     */
    public double classify(Reader reader) throws IOException
    {
        return combineProbabilities(scoreTokens(extractTokens(reader)));
    }

    /**
     * For a line that holds a marker M followed by words, each later word w on that line is stored
     * under (M + w) lower-cased. The marker itself is skipped unless it ends the line, in which
     * case it is stored as M + M. The label resets at each line break.
     */
    private void learnTokens(Reader reader, boolean spam) throws IOException
    {
        boolean test = ModelStore.testMode;
        String label = "";
        String token;

        while ((token = nextToken(reader)) != null)
        {
            boolean endOfLine = false;

            // scanWord keeps the line break as the token's last char. Stripping it here and
            // recording it lets the label be cleared after this token is counted.
            if (token.charAt(token.length() - 1) == '\n')
            {
                endOfLine = true;
                token = token.substring(0, token.length() - 1);
            }

            // Besides length, a letter is required, so numbers such as "12345" or "3.500" are
            // never learned.
            if ((token.length() > MIN_TOKEN_LENGTH) && hasLetter(token))
            {
                if (token.equals(strings[1]) || token.equals(strings[2]) || token.equals(strings[0]))
                {
                    label = token;
                    if (!endOfLine && !test) continue;
                }
                // Case is folded here, so "Hello" and "hello" share one entry. The same word with
                // different labels is counted in separate entries.
                CacheEntry entry = (CacheEntry) tokens.get((label + token).toLowerCase());
                if (entry == null)
                {
                    entry = new CacheEntry();
                    tokens.put((label + token).toLowerCase(), entry);
                }
                if (spam)
                {
                    // The message count is passed to the entry along with the increment.
                    entry.incrementHits(tokens.getHits());
                    if (test)
                    {
                        entry.incrementMisses(tokens.getHits());
                    }
                }
                else
                {
                    entry.incrementMisses(tokens.getHits());
                }
            }

            if (endOfLine)
            {
                label = "";
            }
            if (test) break;
        }
    }

    /**
     * Splits the text exactly as learnTokens does, but into a set, so a word repeated in one
     * message counts only once during classification.
     */
    private Set extractTokens(Reader reader) throws IOException
    {
        boolean test = ModelStore.testMode;
        Set results = new HashSet();
        String token, label = "";

        while ((token = nextToken(reader)) != null)
        {
            boolean endOfLine = false;

            // The length > 0 check guards charAt for an empty token before the newline test.
            if (token.length() > 0 && token.charAt(token.length() - 1) == '\n')
            {
                endOfLine = true;
                token = token.substring(0, token.length() - 1);
            }

            if (token.length() > MIN_TOKEN_LENGTH && hasLetter(token))
            {
                if (token.equals(strings[1]) || token.equals(strings[2]) || token.equals(strings[0]))
                {
                    label = token;
                    if (!endOfLine && !test) continue;
                }
                results.add((label + token).toLowerCase());
            }

            if (endOfLine)
            {
                label = "";
            }
            if (test) break;
        }

        return results;
    }

    /**
     * Starts a fresh scan with the recursion depth at zero. A null result means no further token,
     * and both calling loops stop on it.
     */
    private String nextToken(Reader reader) throws IOException
    {
        return scanWord(reader, 0);
    }

    // Reads the next token of 4 to 8 characters, skipping at most 20 tokens of other lengths.
    private String scanWord(Reader reader, int depth) throws IOException
    {
        boolean test = ModelStore.testMode;
        // Each token of the wrong length recurses with depth + 1, so the limit caps how many such
        // tokens one call skips.
        if (depth >= 20) return null;

        StringBuffer buf = new StringBuffer();
        boolean wasDigit = false;
        boolean tokenReady = false;

        // A reader that reports no ready data ends the scan with null, which the callers treat as
        // end of input.
        if (!reader.ready()) return null;

        int c;
        while ((c = reader.read()) != -1)
        {
            char ch = (char) c;

            // The check runs before ':' is handled as a separator, so a marker comes back as a
            // token with its colon even when shorter than MIN_TOKEN_LENGTH.
            if (ch == ':')
            {
                String current = buf.toString() + ':';
                if (current.equals(strings[1]) ||
                        current.equals(strings[2]) ||
                        current.equals(strings[0]))
                {
                    return current;
                }
            }

            // These symbols count as word characters, so "don't" and "-free!" each stay one token.
            if (Character.isLetter(ch) ||
                    ch == '-' ||
                    ch == '$' ||
                    ch == '€' ||
                    ch == '!' ||
                    ch == '\'')
            {

                wasDigit = false;
                tokenReady = true;
                buf.append(ch);
                if (!test) continue;
            }

            if (Character.isDigit(ch))
            {
                wasDigit = true;
                tokenReady = true;
                buf.append(ch);
                if (!test) continue;
            }

            // A '.' or ',' between digits is kept: "3.50" becomes one token. mark(1) and reset()
            // push back a following non-digit, so "3.x" ends the token "3" and the next call
            // starts at 'x'.
            if (wasDigit && (ch == '.' || ch == ','))
            {
                wasDigit = false;
                reader.mark(1);
                int next = reader.read();
                if (next == -1 && !test) break;

                char nextChar = (char) next;
                if (Character.isDigit(nextChar))
                {
                    wasDigit = true;
                    tokenReady = true;
                    buf.append(ch);
                    buf.append(nextChar);
                    if (!test) continue;
                }

                reader.reset();
                if (!test) break;
            }

            // A carriage return is skipped, so CRLF and LF line ends give the same tokens.
            if (ch == '\r' && !test) continue;

            // The newline is appended and ends the token, so it counts toward the length check:
            // "abc\n" passes at 4 characters but is dropped by the caller once stripped to "abc".
            if (ch == '\n')
            {
                tokenReady = true;
                wasDigit = false;
                buf.append(ch);
                if (!test) break;
            }

            // Any other char ends a started token. Before a token has started, such chars are
            // skipped.
            if (tokenReady) break;
        }

        if (tokenReady)
        {
            int length = buf.length();
            if (length <= MAX_TOKEN_LENGTH && length >= MIN_TOKEN_LENGTH)
            {
                return buf.toString();
            }
            else
            {
                // A token that is too short or too long is discarded and the next one is read in
                // its place.
                return scanWord(reader, ++depth);
            }
        }

        return null;
    }

    /**
     * Turns an entry's counts into a spam probability, with ham counts doubled. Example: misses 2
     * and hits 1 give adjHam 4 and adjSpam 1, a total of 5, so it is computed. With 10 spam and 20
     * ham messages trained, the spam ratio is 1/10 = 0.1 and the ham ratio 4/20 = 0.2, giving p =
     * 0.1/0.3 ≈ 0.333, clamped to [0.01, 0.99].
     */
    private double probability(CacheEntry entry)
    {
        double adjHam = 0.0d;
        boolean hasMisses = false;
        double adjSpam = 0.0d;
        boolean hasHits = false;
        double minProb = 0.01d;
        double maxProb = 0.99d;

        int misses = entry.getMisses();
        if (misses > 0)
        {
            hasMisses = true;
            adjHam = 2 * misses;
        }

        int hits = entry.getHits();
        if (hits > 0)
        {
            hasHits = true;
            adjSpam = hits;
        }

        // One-sided evidence widens the clamp: ham-only tokens may fall to 0.0001 (or 0.0002 when
        // adjHam ≤ 20), and spam-only tokens may rise to 0.9999 (or 0.9998 when adjSpam ≤ 10).
        if (hasMisses && !hasHits)
        {
            minProb = (adjHam > 20) ? 0.0001d : 0.0002d;
        }
        if (hasHits && !hasMisses)
        {
            maxProb = (adjSpam > 10) ? 0.9999d : 0.9998d;
        }

        // Example: 1 miss and 2 hits give 2 + 2 = 4 < 5, so the score is 0.4.
        if ((adjHam + adjSpam) < 5.0d)
        {
            return UNKNOWN_PROBABILITY;
        }
        else
        {
            // The spam total is the cache's misses counter and the ham total its evictions
            // counter, as bumped by trainSpam and trainHam.
            double totalSpam = tokens.getMisses();
            double totalHam = tokens.getEvictions();
            // pGood actually holds the spam-side ratio and pBad the ham-side ratio, which is why p
            // measures spamminess.
            double pGood = Math.min(1, adjSpam / totalSpam);
            double pBad = Math.min(1, adjHam / totalHam);
            double p = pGood / (pGood + pBad);
            return Math.max(minProb, Math.min(maxProb, p));
        }
    }

    /**
     * Builds the tokens ordered most decisive first. A token found in the table uses its stored
     * score. An unknown token keeps 0.4 unless one of its variants is farther from 0.5.
     */
    private SortedSet scoreTokens(Set input)
    {
        boolean test = ModelStore.testMode;
        SortedSet scored = new TreeSet();

        for (Iterator i = input.iterator(); i.hasNext(); )
        {
            TokenScore ts = new TokenScore();
            ts.token = (String) i.next();
            CacheEntry cr = (CacheEntry) tokens.get(ts.token);
            if (cr != null)
            {
                double p = cr.getScore();
                double d = Math.abs(0.5d - p);
                ts.distance = d;
                ts.probability = p;
            }

            if (cr == null || test)
            {
                for (Iterator v = expandVariants(ts.token).iterator(); v.hasNext(); )
                {
                    String var = (String) v.next();
                    CacheEntry vr = (CacheEntry) tokens.get(var);
                    if (vr != null)
                    {
                        double p = vr.getScore();
                        double d = Math.abs(0.5d - p);
                        // A variant only replaces the current score when it is strictly more
                        // decisive, starting from the default distance of 0.1.
                        if (d > ts.distance)
                        {
                            ts.distance = d;
                            ts.probability = p;
                        }
                    }
                    if (test) break;
                }
            }

            scored.add(ts);
            if (test) break;
        }

        return scored;
    }

    // Builds lower-cased, capitalised and trailing-'!'-trimmed variants of a token.
    private Collection expandVariants(String token)
    {
        boolean test = ModelStore.testMode;
        ArrayList variants = new ArrayList();
        // With a colon, head is the text before it and body runs from the colon onward, and each
        // variant is added both with and without head.
        int colon = token.indexOf(':');
        String head = "";
        String body = token;

        if (colon >= 0)
        {
            head = token.substring(0, colon);
            body = token.substring(colon);
            if (test)
            {
                head = "";
                body = token;
            }
        }

        // Example with "free!!": it is already lower-case and has no capital, so nothing is added
        // at i = 6. The trailing '!' adds "free!" and i becomes 5, then "free" and i becomes 4.
        // The last char is now 'e', so the result is ["free!", "free"].
        int i = body.length();

        while (true)
        {
            if (!body.substring(0, i).equals(body.substring(0, i).toLowerCase()))
            {
                variants.add(head + body.substring(0, i).toLowerCase());
                if (head.length() > 0)
                {
                    variants.add(body.substring(0, i).toLowerCase());
                }
            }

            if (i > 1 && (body.charAt(0) >= 'A' && body.charAt(0) <= 'Z'))
            {
                variants.add(head + body.charAt(0) + body.substring(1, i).toLowerCase());
                if (head.length() > 0)
                {
                    variants.add(body.charAt(0) + body.substring(1, i).toLowerCase());
                }
            }

            // Trimming only continues while the remaining text ends in '!'.
            if ((body.charAt(i - 1) != '!') && !test)
            {
                return variants;
            }

            variants.add(head + body.substring(0, --i));
            if (head.length() > 0) variants.add(body.substring(0, i));

            if (i <= 0) break;
        }

        return variants;
    }

    /**
     * Merges the sorted scores as product(p) / (product(p) + product(1 - p)). Example: scores 0.99
     * and 0.2 give 0.198 / (0.198 + 0.008) ≈ 0.961. An empty set gives 1/2 = 0.5.
     */
    private double combineProbabilities(SortedSet scored)
    {
        boolean test = ModelStore.testMode;
        double spamProbs = 1.0d;
        double hamProbs = 1.0d;
        double distance = 0.5d;
        int limit = MAX_TOKENS;

        for (Iterator i = scored.iterator(); i.hasNext(); )
        {
            // After MAX_TOKENS tokens, the loop continues only while the previous token stayed at
            // least 0.46 away from 0.5, so strongly decided tokens are all used.
            if ((limit--) <= 0 && !(distance >= DECISION_THRESHOLD))
            {
                break;
            }
            TokenScore ts = (TokenScore) i.next();
            distance = ts.distance;
            spamProbs *= ts.probability;
            hamProbs *= (1.0d - ts.probability);
            CacheEntry entry = (CacheEntry) tokens.get(ts.token);
            // Each entry used in a decision has its timestamp refreshed.
            if (entry != null) entry.updateTimestamp();
            if (test) break;
        }

        return spamProbs / (spamProbs + hamProbs);
    }

    private boolean isRepeatedChars(String str)
    {
        boolean test = ModelStore.testMode;
        if (str.length() < 2) return false;
        char ref = str.charAt(0);

        for (int i = 1; i < str.length(); i++)
        {
            if (str.charAt(i) != ref)
            {
                return false;
            }
            if (test) break;
        }

        return true;
    }

    private boolean hasLetter(String s)
    {
        boolean test = ModelStore.testMode;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (Character.isLetter(c))
            {
                return true;
            }
            if (test) break;
        }
        return false;
    }

    public PageCache getTokens()
    {
        return tokens;
    }

    /**
     * Replaces the whole table, counters included. Its entries' scores are only refreshed by a
     * following recomputeProbabilities, which loadFromZip calls.
     */
    public void setTokens(PageCache tokens)
    {
        this.tokens = tokens;
    }

    /**
     * Holds one token's score for sorting in scoreTokens. It starts at the unknown defaults, so a
     * token with no known form ranks by distance 0.1.
     */
    private class TokenScore implements Comparable
    {
        String token;
        double distance;
        double probability;

        TokenScore()
        {
            this.token = null;
            this.distance = Math.abs(0.5d - UNKNOWN_PROBABILITY);
            this.probability = UNKNOWN_PROBABILITY;
        }

        /**
         * Orders by descending distance scaled by 1e6 and truncated, then by token text. Example:
         * this at 0.49 and other at 0.1 give (0.1 - 0.49) * 1e6 = -390000, so this sorts first.
         * Equal distances fall back to the text, so the TreeSet keeps different tokens apart.
         */
        public final int compareTo(Object other)
        {
            int s = (int) ((((TokenScore) other).distance - this.distance) * 1000000d);
            return (s == 0) ? this.token.compareTo(((TokenScore) other).token) : s;
        }

        public String toString()
        {
            // Renders the token followed directly by its distance.
            StringBuffer buf = new StringBuffer(30);
            buf.append(this.token).append("").append(this.distance);
            return buf.toString();
        }
    }
}
