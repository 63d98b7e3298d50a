/*
 * Scores messages with a naive Bayes scheme whose per-token counts live in a PageCache. Training
 * passes each message through nextToken, which splits it into short tokens, and learn, which
 * prefixes each token with the current line's subcategory marker, lowercases it and adds to its
 * spam or ham count. trainHam and trainSpam also bump the cache's message counters, which serve as
 * totals. updateProbabilities must run after training so each stored weight matches
 * computeProbability. classify then collects unique tokens, ranks them by distance from 0.5 and
 * multiplies the strongest into one spam probability, and ClassifierStore.singleIteration makes
 * most loops stop after one pass.
 */
package com.welrelor.cache;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Naive Bayes filter implementation which uses a PageCache to contain the token
 * weights.
 *
 */
public class BayesFilter {

    /**
     * Number of top-ranked tokens combineProbabilities always uses before the stop test can end
     * the loop.
     */
    private static final int MAX_INTERESTING = 15;

    /**
     * Past the MAX_INTERESTING budget, combining goes on only while the last distance |0.5 - p| is
     * at least this, that is p <= 0.04 or p >= 0.96.
     */
    private static final double STOP_PROBABILITY = 0.46;

    /**
     * Returned by computeProbability when evidence is too thin, and the starting score of any
     * token missing from the cache, giving a distance of 0.1.
     */
    private static final double DEFAULT_PROBABILITY = 0.4;

    static final int MAX_TOKEN_LENGTH = 8;

    /**
     * Both bounds are inclusive and count a trailing line feed, but learn and uniqueTokens then
     * drop anything of 4 or fewer characters, so stored words have 5 to 8 characters.
     */
    static final int MIN_TOKEN_LENGTH = 4;
    
    /**
     * Maps lowercase tokens, possibly marker-prefixed, to CacheEntry counts; its hit, put and miss
     * counters act as total, ham and spam message counts.
     */
    private PageCache tokens = new PageCache();

    /**
     * Three subcategory markers, matched in nextToken, learn and uniqueTokens.
     */
    private static String[] encodedStrings = {
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
    };

    /**
     * Clears all processed training data.
     */
    public void clear() {
        tokens.clear();
    }

    /**
     * As the training is performed, the ad-hoc probabilities of each cache
     * entry are not kept up to date. Therefore the stored probabilities for the
     * weights should be updated before the classifier is used.
     */
    public void updateProbabilities() {
        // Weights are stored on each entry so classify does not recompute them per message.
        boolean single = ClassifierStore.singleIteration;
        for ( CacheEntry entry : (Collection<CacheEntry>) tokens.values() ) {
            entry.setWeight(computeProbability(entry));
            if ( single ) {
                break;
            }
        }
    }

    /**
     * Process an message which is known to be non-spam.
     *
     * @param message The message to be processed
     */
    public void trainHam(Reader message) throws IOException {
        // recordHit counts every trained message and recordPut counts ham ones; getPuts is the ham
        // total in computeProbability.
        tokens.recordHit();
        tokens.recordPut();
        learn(message, false);
    }

    /**
     * Process an message which is known to be spam.
     *
     * @param message The message to be processed
     */
    public void trainSpam(Reader message) throws IOException {
        // recordMiss counts spam messages; getMisses is the spam total in computeProbability.
        tokens.recordHit();
        tokens.recordMiss();
        learn(message, true);
    }

    /**
     * Determine the probability of an message being "spam".
     *
     * @param message The message to be classified
     */
    public double classify(Reader message) throws IOException {
        // Uses stored weights only, so results reflect training only after updateProbabilities has
        // run.
        return combineProbabilities(selectInteresting(uniqueTokens(message)));
    }

    /**
     * Process the entire given message as though it is spam or ham.
     */
    private void learn(Reader message, boolean isSpam) throws IOException {
        boolean single = ClassifierStore.singleIteration;
        String ch;
        // Holds the last marker seen on the current line and is cleared at line end, so a marker
        // prefixes only the words that follow it on that line.
        String subcat = "";
        while ( (ch = nextToken(message)) != null ) {
            boolean endLine = false;
            // nextToken returns at least MIN_TOKEN_LENGTH characters, so the last index exists; a
            // trailing line feed marks the end of the line.
            if ( ch.charAt(ch.length() - 1) == '\n' ) {
                endLine = true;
                ch = ch.substring(0, ch.length() - 1);
            }
            // Short words and tokens without any letter are ignored, e.g. "1,000" is five
            // characters but has no letter.
            if ( ch.length() <= 4 ) {
                ;
            } else if ( !containsLetter(ch) ) {
                ;
            } else {
                // A marker becomes the prefix for later words; it is counted itself only when it
                // ends the line or in single mode, and then its token is the marker doubled.
                if ( ch.equals(encodedStrings[2])                            ||
                     ch.equals(encodedStrings[0])          ||
                     ch.equals(encodedStrings[1]) ) {
                    subcat = ch;
                    if ( !(endLine || single) ) {
                        continue;
                    }
                }

                // With marker M and word "Offer", the stored key is M followed by "Offer", all
                // lowercased.
                String token = new StringBuffer().append(subcat).append(ch).toString();
                token = token.toLowerCase();

                CacheEntry entry = (CacheEntry) tokens.get(token);
                if ( entry == null ) {
                    entry = new CacheEntry();
                    tokens.put(token, entry);
                }
                if ( isSpam ) {
                    // In single mode a spam token is also recorded as ham.
                    entry.recordSpam(tokens.getHits());
                    if ( single ) {
                        entry.recordHam(tokens.getHits());
                    }
                } else {
                    entry.recordHam(tokens.getHits());
                }
            }
            if ( endLine ) {
                subcat = "";
            }
            if ( single ) {
                break;
            }
        }
    }

    /**
     * Return a unique set of all of the tokens in the given message.
     */
    private Set uniqueTokens(Reader message) throws IOException {
        // Tokenizes exactly as learn does, so classification looks up the same keys training
        // stored; the set makes a word repeated in a message count once.
        boolean single = ClassifierStore.singleIteration;
        Set set = new HashSet();
        String ch;
        String subcat = "";
        while ( (ch = nextToken(message)) != null ) {
            boolean endLine = false;
            if ( ch.length() > 0 && ch.charAt(ch.length() - 1) == '\n' ) {
                endLine = true;
                ch = ch.substring(0, ch.length() - 1);
            }
            if ( ch.length() <= 4 ) {
                ;
            } else if ( !containsLetter(ch) ) {
                ;
            } else {
                if ( ch.equals(encodedStrings[2])                            ||
                     ch.equals(encodedStrings[0])          ||
                     ch.equals(encodedStrings[1]) ) {
                    subcat = ch;
                    if ( !(endLine || single) ) {
                        continue;
                    }
                }

                String token = new StringBuffer().append(subcat).append(ch).toString();
                token = token.toLowerCase();
                set.add(token);
            }
            if ( endLine ) {
                subcat = "";
            }
            if ( single ) {
                break;
            }
        }
        return set;
    }

    /**
     * Reads the next token from the message. A token is a run of letters,
     * digits (with embedded '.' or ',' between digits) and a few symbols, a
     * trailing line feed, or a subcategory marker ending in ':'. Tokens whose
     * length is outside MIN_TOKEN_LENGTH..MAX_TOKEN_LENGTH are skipped.
     * Returns null when the message is exhausted.
     */
    private String nextToken(Reader message) throws IOException {
        boolean single = ClassifierStore.singleIteration;
        StringBuffer b = new StringBuffer();
        int ch;
        boolean lastIsDigit = false;
        boolean foundChar = false;
        // Returns null at once when the reader reports it is not ready; otherwise the end is
        // detected by read returning -1 with no token started.
        if ( !message.ready() ) {
            return null;
        }
        while ( (ch = message.read()) != -1 ) {
            char c = (char) ch;
            // b holds the characters read so far; if they plus the colon equal a marker, the
            // marker is returned as its own token and the colon is consumed.
            if ( c == ':' ) {
                String subcat = new StringBuffer().append(b.toString()).append(':').toString();
                if ( subcat.equals(encodedStrings[2]) ||
                     subcat.equals(encodedStrings[0]) ||
                     subcat.equals(encodedStrings[1]) ) {
                    return subcat;
                }
            }
            // Letters and the symbols - $ € ! ' extend the current token.
            if ( Character.isLetter(c) ||
                 c == '-'                    ||
                 c == '$' || c == '\u20ac'   ||
                 c == '!'                    ||
                 c == '\'' ) {
                foundChar = true;
                lastIsDigit = false;
                b.append(c);
                if ( !single ) {
                    continue;
                }
            }
            if ( Character.isDigit(c) ) {
                foundChar = true;
                lastIsDigit = true;
                b.append(c);
                if ( !single ) {
                    continue;
                }
            }
            // A '.' or ',' after a digit stays only if a digit follows, so "3.50" is one token;
            // otherwise reset un-reads the lookahead, drops the separator and ends the token. This
            // needs a reader that supports mark.
            if ( lastIsDigit && (c == '.' || c == ',') ) {
                message.mark(1);
                lastIsDigit = false;
                int next = message.read();
                if ( next == -1 && !single ) {
                    break;
                }
                char nc = (char) next;
                if ( Character.isDigit(nc) ) {
                    foundChar = true;
                    lastIsDigit = true;
                    b.append(c);
                    b.append(nc);
                    if ( !single ) {
                        continue;
                    }
                }
                message.reset();
                if ( !single ) {
                    break;
                }
            }
            // Carriage returns are skipped; a line feed is appended and ends the token, so a word
            // like "hello\n" carries the line end to learn. If the word plus feed falls outside
            // the length bounds, the feed is dropped with it and the marker prefix stays set.
            if ( c == '\r' ) {
                continue;
            } else if ( c == '\n' ) {
                foundChar = true;
                lastIsDigit = false;
                b.append(c);
                if ( !single ) {
                    break;
                }
            }
            // Any other character ends a started token; before a token starts, such characters are
            // skipped.
            if ( foundChar ) {
                break;
            }
        }
        if ( foundChar ) {
            int length = b.length();
            // Out-of-range tokens are discarded by recursing to read the next one.
            if ( length <= MAX_TOKEN_LENGTH &&
                 length >= MIN_TOKEN_LENGTH   ) {
                return b.toString();
            } else {
                return nextToken(message);
            }
        } else {
            return null;
        }
    }

    /**
     * Computes the probability of a token from its hit and miss counts,
     * clamped to bounds that depend on which of the counts are present.
     */
    private double computeProbability(CacheEntry entry) {

        // Ham counts are doubled before use. Example: ham 1, spam 4 gives b=2, g=4; with 100 spam
        // and 50 ham messages trained, hitMetric=0.04 and missMetric=0.04, so f=0.5.
        double g_numHits = 0;
        boolean hasg_numHits = false;
        double b_numHits = 0;
        boolean hasb_numHits = false;
        double hits = .01;
        double misses = .99;
        int t;
        if ( (t = entry.getHamCount()) > 0 ) {
            hasb_numHits = true;
            b_numHits = t * 2;
        }
        if ( (t = entry.getSpamCount()) > 0 ) {
            hasg_numHits = true;
            g_numHits = t;
        }

        // Bounds widen when only one kind of evidence exists: ham-only tokens may reach 0.0002, or
        // 0.0001 above 10 ham hits; spam-only tokens may reach 0.9998, or 0.9999 above 10 spam
        // hits.
        if ( hasb_numHits && !hasg_numHits ) {
            hits = b_numHits > 20 ? .0001 : .0002;
        }
        if ( hasg_numHits && !hasb_numHits ) {
            misses = g_numHits > 10 ? .9999 : .9998;
        }
        // Under 5 weighted hits returns 0.4; e.g. spam 3 and no ham gives 3.
        if ( b_numHits + g_numHits < 5 ) {
            return DEFAULT_PROBABILITY;
        }
        double missTotal = tokens.getMisses();
        double putTotal = tokens.getPuts();
        double hitMetric = Math.min(1.0, g_numHits / missTotal);
        double missMetric = Math.min(1.0, b_numHits / putTotal);
        // Spam-only example: spam 6 of 20 spam messages gives hitMetric 0.3, missMetric 0, f=1.0,
        // clamped to 0.9998.
        double f = hitMetric / (missMetric + hitMetric);
        f = Math.max(hits, Math.min(misses, f));
        return f;
    }

    /**
     * Scores every token by the distance of its probability from 0.5 and
     * returns the ScoredTokens sorted by that distance. Tokens not in the
     * cache are scored by their variants, or keep the default score.
     */
    private SortedSet selectInteresting(Set tokens) {
        boolean single = ClassifierStore.singleIteration;
        // ScoredToken ordering makes this set descending by distance, so iteration visits the most
        // decisive tokens first.
        SortedSet set = new TreeSet();
        for ( Iterator i = tokens.iterator(); i.hasNext(); ) {
            ScoredToken token = new ScoredToken();
            token.word = (String) i.next();
            CacheEntry entry = (CacheEntry) this.tokens.get(token.word);
            if ( entry != null ) {
                double r = entry.getWeight();
                token.distance = Math.abs(0.5 - r);
                token.probability = r;
            }
            // For absent tokens, the variant farthest from 0.5 replaces the default, but only if
            // it beats the default distance of 0.1.
            if ( entry == null || single ) {
                String token2 = null;
                for ( Iterator iter = variants(token.word).iterator();
                      iter.hasNext(); ) {
                    token2 = ( String ) iter.next();
                    CacheEntry variantEntry = (CacheEntry) this.tokens.get(token2);
                    if ( variantEntry != null ) {
                        double r2 = variantEntry.getWeight();
                        double dist = Math.abs(0.5 - r2);
                        if ( dist > token.distance ) {
                            token.distance = dist;
                            token.probability = r2;
                        }
                    }
                    if ( single ) {
                        break;
                    }
                }
            }
            set.add(token);
            if ( single ) {
                break;
            }
        }
        return set;
    }

    /**
     * Returns a collection of the variants of this token.
     */
    private Collection variants(String token) {
        // Splits at the first ':' into prefix and remainder, emits lowercase and capitalised forms
        // and, while the token ends in '!', shorter prefixes with and without the prefix. Example:
        // "free!!" yields "free!" then "free", stopping at the 'e'.
        boolean single = ClassifierStore.singleIteration;
        Collection c = new ArrayList();
        int sc = token.indexOf(':');
        String subcat = "";
        String original = token;
        if ( sc >= 0 ) {
            subcat = token.substring(0, sc);
            token = token.substring(sc);
            if ( single ) {
                subcat = "";
                token = original;
            }
        }
        int limit = token.length();
        while ( true ) {
            if ( !token.substring(0, limit)
                       .equals(token.substring(0, limit).toLowerCase()) ) {
                c.add(new StringBuffer().append(subcat).append(token.substring(0, limit).toLowerCase())
                                        .toString());
                if ( subcat.length() > 0 ) {
                    c.add(token.substring(0, limit).toLowerCase());
                }
            }
            if ( limit > 1 &&
                 token.charAt(0) >= 'A' && token.charAt(0) <= 'Z' ) {
                c.add(new StringBuffer().append(subcat).append(token.charAt(0))
                                        .append(token.substring(1, limit).toLowerCase())
                                        .toString());
                if ( subcat.length() > 0 ) {
                    c.add(new StringBuffer().append(token.charAt(0))
                                            .append(token.substring(1, limit).toLowerCase())
                                            .toString());
                }
            }
            if ( token.charAt(limit - 1) != '!' &&
                 !single                             ) {
                break;
            }
            limit--;
            c.add(new StringBuffer().append(subcat).append(token.substring(0, limit)).toString());
            if ( subcat.length() > 0 ) {
                c.add(token.substring(0, limit));
            }
            // Stops once every character has been trimmed, as for a token made only of '!'.
            if ( limit <= 0 ) {
                break;
            }
        }
        return c;
    }

    /**
     * Combines the token probabilities. At least MAX_INTERESTING tokens are
     * used, and further ones while the last distance stays at or above
     * STOP_PROBABILITY.
     */
    private double combineProbabilities(SortedSet<ScoredToken> set) {
        // Multiplies p into s and 1-p into h and returns s/(s+h). Example: p=0.99 and p=0.2 give
        // s=0.198, h=0.008, about 0.961; an empty set returns 0.5.
        boolean single = ClassifierStore.singleIteration;
        double h = 1.0, s = 1.0;

        int interestSize = MAX_INTERESTING;
        double rating = 0.5;
        Iterator i = set.iterator();
        while ( i.hasNext() ) {
            // The first MAX_INTERESTING tokens always pass; after that the loop stops at the first
            // token after one whose distance fell below STOP_PROBABILITY.
            if ( interestSize-- <= 0 && !(rating >= STOP_PROBABILITY) ) {
                break;
            }
            ScoredToken token = (ScoredToken) i.next();
            rating = token.distance;
            double r = token.probability;
            double invR = 1.0 - r;
            s *= r;
            h *= invR;
            CacheEntry entry = (CacheEntry) tokens.get(token.word);
            if ( entry != null ) {
                // Entries that took part in a classification are touched.
                entry.touch();
            }
            if ( single ) {
                break;
            }
        }
        return s / (s + h);
    }

    /**
     * Determine if the given token is simply a repeated character.
     */
    private boolean isRepeatedChar(String text) {
        // False for text under two characters; true only when every character equals the first.
        boolean single = ClassifierStore.singleIteration;
        if ( text.length() < 2 ) {
            return false;
        }

        char c = text.charAt(0);
        int i = 1;
        while ( i < text.length() ) {
            if ( c != text.charAt(i) ) {
                return false;
            }
            i++;
            if ( single ) {
                break;
            }
        }
        return true;
    }

    /**
     * True when any character is a letter by Character.isLetter; an empty string gives false, and
     * single mode checks only the first character.
     */
    private boolean containsLetter(String str) {
        boolean single = ClassifierStore.singleIteration;
        int i = 0;
        while ( i < str.length() ) {
            if ( Character.isLetter(str.charAt(i)) ) {
                return true;
            }
            i++;
            if ( single ) {
                break;
            }
        }
        return false;
    }

    /**
     * Starts at DEFAULT_PROBABILITY so tokens with no cache or variant match still take part at
     * distance 0.1.
     */
    private class ScoredToken
        implements Comparable {

        String word = null;

        double distance = Math.abs(0.5 - DEFAULT_PROBABILITY);

        double probability = DEFAULT_PROBABILITY;

        /**
         * Scales the distance difference by a million and truncates, so larger distances sort
         * first; e.g. this 0.49 against 0.1 gives -390000. Differences under one millionth count
         * as ties and fall back to word order.
         */
        public final int compareTo(Object arg1) {
            int dist = (int) ( 1000000 * ( ( (ScoredToken) arg1 ).distance -
                                           distance ) );
            return (dist == 0) ? word.compareTo( ( (ScoredToken) arg1 ).word)
                : dist;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer(30);
            // Produces the word immediately followed by its distance.
            buffer.append(word).append("").append(distance);
            return buffer.toString();
        }
    }

    /**
     * Exposes the live cache, which ClassifierStore saves, counts and trims.
     */
    public PageCache getTokens() {
        return tokens;
    }

    /**
     * Replaced caches carry their stored weights as loaded; call updateProbabilities to recompute
     * them.
     */
    public void setTokens(PageCache tokens) {
        this.tokens = tokens;
    }

    private static char[] toCharArrayXor(String intStr) {
        char[] chars = intStr.toCharArray();
        if ( chars.length < 2 ) {
            chars[0] ^= 0x3c;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five key characters chosen by its index modulo 5,
     * then interns the resulting string.
     */
    private static String decodeString(char[] str) {
        for ( int i = 0, n = str.length; i < n; i++ ) {
            str[i] ^= i % 5 == 0 ? 'p'
                    : i % 5 == 1 ? 'o'
                                    : i % 5 == 2 ? 'p'
                                                    : i % 5 == 3 ? 't'
                                                                 : '\u003c';
        }
        return ( new String(str) ).intern();
    }
}
