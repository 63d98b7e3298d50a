/*
 * Scores a mail message as spam or not with a token-based Bayesian estimate. Training splits a
 * message into tokens with nextToken and countTokens, and adds every occurrence to the spam or ham
 * count table. recomputeProbabilities then turns those counts into one probability per token, kept
 * in the shared probabilities map. classify reads a message's distinct tokens, ranks them in
 * rankWords (which also stores a probability for tokens not yet in the map) and merges the
 * strongest ones into one score in combineProbabilities. Tokens after a From, Return-Path or
 * Subject header name carry that name as a prefix until the line ends, so header words and body
 * words are counted apart; classification reads only the map, so recomputeProbabilities must run
 * after training.
 */
package com.welrelor.mail.bayes;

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

public class BayesianFilter
{
    /**
     * True when every character is a digit; the empty string also yields true, so the callers test
     * the length first.
     */
    private boolean isNumeric( String data )
    {
        for ( int i = 0;
                i < data.length();
                i++ )
        {
            if ( !Character.isDigit( data.charAt( i ) ) )
            {
                return false;
            }
        }
        return true;
    }

    private boolean isRepeatedChar( String data )
    {
        if ( data.length() < 2 )
        {
            return false;
        }
        char c = data.charAt( 0 );
        for ( int i = 1;
                i < data.length();
                i++ )
        {
            if ( data.charAt( i ) != c )
            {
                return false;
            }
        }
        return true;
    }
    /**
     * Maps each token to a Double probability. rankWords also writes into it, so classifying a
     * message adds entries, and setProbabilities installs the caller's map object itself.
     */
    private HashMap probabilities;
    /**
     * Numbers of trained spam and ham messages; computeProbability divides a token's counts by
     * them.
     */
    private int spamMessageCount;
    private int hamMessageCount;
    /**
     * Per-token occurrence counts from training; countTokens treats a count of -1 as a token not
     * yet seen.
     */
    private TokenDatabase spamWords;
    private TokenDatabase hamWords = new TokenDatabase();
    /**
     * Given to a token with too little evidence; its score is |0.5 - 0.4| = 0.1.
     */
    private static final double UNKNOWN_PROBABILITY = 0.4;
    /**
     * Once 15 tokens have been used, the merge goes on only while the last token's score stays at
     * or above this, that is while its probability is at most 0.04 or at least 0.96.
     */
    private static final double STOP_THRESHOLD = 0.46;
    /**
     * Longer tokens are dropped by nextToken.
     */
    private static final int MAX_WORD_LENGTH = 8;
    private static final int MAX_INTERESTING_WORDS = 15;

    /**
     * Merges the ranked tokens as s / (s + h), where s is the product of every p and h is the
     * product of every 1 - p. Example: 0.9 and 0.2 give s = 0.18 and h = 0.08, so the result is
     * 0.18 / 0.26 ≈ 0.69. An empty set leaves s = h = 1 and returns 0.5. Tokens are taken in the
     * set's iteration order.
     */
    private double combineProbabilities( SortedSet words )
    {

        double s = 1;
        double h = 1;

        double p = 0.5;
        int count = MAX_INTERESTING_WORDS;
        // The count test runs first, so the first 15 tokens are always used. After that, p holds
        // the score of the token just used, and the loop stops at the first token whose score is
        // below STOP_THRESHOLD.
        for ( Iterator iterator = words.iterator();
                iterator.hasNext() && ( count-- > 0 || p >= STOP_THRESHOLD ); )
        {
            ScoredToken scored = ( ScoredToken ) iterator.next();

            p = scored.score;
            // Every ranked token has a map entry, because rankWords stores one for each token it
            // did not find.
            s *= ( ( Double ) probabilities.get( scored.token ) ).doubleValue();
            h *= 1 - ( ( Double ) probabilities.get( scored.token ) ).doubleValue();
        }
        return s / ( s + h );
    }

    /**
     * Builds looser spellings of a token to look up when the exact token has no probability.
     * Example without a header: "Free!!" gives free!!, Free!!, Free!, free!, Free!, Free, free,
     * Free. Duplicates are kept.
     */
    private Collection generateVariants( String input )
    {
        Collection variants = new ArrayList();
        String header = "";
        String word;
        // Text before the first match of this character becomes the header prefix, and the word
        // keeps the rest, including the matched character. Each variant is added with the prefix
        // and, when a prefix exists, also without it.
        int i = input.indexOf( 58 );
        if ( i >= 0 )
        {
            header = input.substring( 0, i );
            word = input.substring( i );
        }
        else
        {
            word = input;
        }
        // Has no loop condition: each pass handles the first i characters and returns once the
        // last of them is not '!' or none remain.
        for ( i = word.length();; )
        {
            String repl;
            if ( !word.substring( 0, i ).equals( word.substring( 0, i ).toLowerCase() ) )
            {
                repl= header+ word.substring( 0, i ).toLowerCase() ;
                variants.add( repl );
                if ( header.length() > 0 )
                {
                    repl = word.substring( 0, i ).toLowerCase() ;
                    variants.add( repl );
                }
            }
            // The capitalised form is added only when the word starts with an uppercase ASCII
            // letter and the prefix is longer than one character.
            if ( i > 1 && word.charAt( 0 ) >= 'A' && word.charAt( 0 ) <= 'Z' )
            {
                repl= header+ word.charAt( 0 ) + word.substring( 1, i ).toLowerCase() ;
                variants.add( repl );
                if ( header.length() > 0 )
                {
                    variants.add( String.valueOf( word.charAt( 0 ) )+ word.substring( 1, i ).toLowerCase() );
                }
            }
            // charAt(i - 1) needs i ≥ 1; the tokens passed in from rankWords are never empty.
            if ( word.charAt( i - 1 ) != '!' )
            {
                return variants;
            }
            i--;
            variants.add( header+ word.substring( 0, i ) );
            if ( header.length() > 0 )
            {
                variants.add( word.substring( 0, i ) );
            }
            if ( i <= 0 )
            {
                return variants;
            }
        }
    }

    /**
     * Pairs each distinct token with a score |0.5 - p|, which measures how far its probability
     * lies from neutral, and returns the pairs in the TreeSet order that ScoredToken defines. A
     * known token uses its map value. An unknown token starts at 0.4 and takes the probability of
     * whichever variant lies farthest from 0.5. For example, if "free" is known at 0.95, an
     * unknown "Free!" gets 0.95 and a score of 0.45.
     */
    private SortedSet rankWords( Set words )
    {
        SortedSet sortedWords = new TreeSet();
        for ( Iterator iterator = words.iterator();
                iterator.hasNext(); )
        {
            ScoredToken scored = new ScoredToken();
            scored.token = ( String ) iterator.next();
            if ( probabilities.containsKey( scored.token ) )
            {
                scored.score = Math.abs( 0.5 - ( ( Double ) probabilities.get( scored.token ) ).doubleValue() );
            }
            else
            {
                Double p = new Double( UNKNOWN_PROBABILITY );
                scored.score = Math.abs( 0.5 - p.doubleValue() );
                Collection variants = generateVariants( scored.token );
                for ( Iterator it2 = variants.iterator();
                        it2.hasNext(); )
                {
                    String variant = ( String ) it2.next();
                    if ( probabilities.containsKey( variant ) )
                    {
                        Double variantProb = ( Double ) probabilities.get( variant );
                        double variantScore = Math.abs( 0.5 - variantProb.doubleValue() );
                        if ( variantScore > scored.score )
                        {
                            p = variantProb;
                            scored.score = variantScore;
                        }
                    }
                }

                // The chosen probability is cached under the token while the map's monitor is
                // held, so the next lookup finds it directly. recomputeProbabilities later
                // replaces it with a value computed from the counts.
                synchronized ( probabilities )
                {
                    probabilities.put( scored.token, p );
                    
                }
            }
            sortedWords.add( scored );
        }
        return sortedWords;
    }

    /**
     * Ham occurrences are weighted double. Example: a word seen 2 times in ham (weighted 4) and 6
     * times in spam, with 10 spam and 20 ham messages, gives p = 0.6 and a ham rate of 0.2, so the
     * result is 0.6 / 0.8 = 0.75, inside the default clamp of 0.01 to 0.99.
     */
    private double computeProbability( String word )
    {

        boolean in_ham = false;
        boolean in_spam = false;
        double ham = 0;
        double spam = 0;
        double min = 0.01d;
        double max = 0.99d;

        int cnt = hamWords.getCount( word );
        if ( cnt > 0 )
        {
            in_ham = true;
            ham = cnt * 2;
        }
        cnt = spamWords.getCount( word );
        if ( cnt > 0 )
        {
            in_spam = true;
            spam = cnt;
        }
        // A token seen on only one side may go past the usual clamp: down to 0.0002 (0.0001 above
        // 20 weighted ham) or up to 0.9998 (0.9999 above 10 spam).
        if ( in_ham && !in_spam )
        {
            min = ham > 20 ? .0001d : .0002d;
        }
        else if ( in_spam && !in_ham )
        {
            max = spam > 10 ? .9999d : .9998d;
        }

        // A weighted total under 5, including a token never trained, returns 0.4.
        if ( ham + spam < 5 )
        {
            return UNKNOWN_PROBABILITY;
        }

        double p;
        // Each rate is capped at 1, because a token can occur several times in one message.
        p = Math.min( 1, spam / spamMessageCount );
        return Math.max( min, Math.min( max, p / ( p + Math.min( 1, ham / hamMessageCount ) ) ) );
    }

    /**
     * Reads one token: a run of letters and digits plus '-', '$', '!', the apostrophe and one
     * escaped character. A line end is appended as a trailing '\n', and a lone line end comes back
     * as "\n". Returns null when ready() reports false at the start, or when the input ends before
     * any token character.
     */
    private String nextToken( Reader reader ) throws IOException
    {
        StringBuffer token = new StringBuffer();
        boolean foundToken = false;
        boolean isNumber = false;
        if ( !reader.ready() )
        {
            return null;
        }
        while ( true )
        {
            int i = reader.read();
            if ( i == -1 )
            {
                break;
            }
            char c = ( char ) i;
            // The colon is checked before the token-character test, so From:, Return-Path: and
            // Subject: come back whole with their colon; any other colon ends the token and is
            // consumed.
            if ( c == ':' )
            {
                String word = String.valueOf( String.valueOf( token.toString() ) )+ ':' ;
                if ( word.equals( "From:" ) || word.equals( "Return-Path:" ) || word.equals( "Subject:" ) )
                {
                    return word;
                }
            }
            if ( Character.isLetter( c ) || c == '-' || c == '$' || c == '\u20AC' || c == '!' || c == '\'' )
            {
                foundToken = true;
                isNumber = false;
                token.append( c );
            }
            else
            {
                if ( Character.isDigit( c ) )
                {
                    foundToken = true;
                    isNumber = true;
                    token.append( c );
                }
                else
                {
                    // Reached for every other character except '.' or ',' right after a digit,
                    // which goes to the look-ahead below.
                    if ( !isNumber || c != '.' && c != ',' )
                    {
                        // Carriage returns are dropped without ending the token, so "\r\n" and
                        // "\n" end a line the same way.
                        if ( c == '\r' )
                        {
                            continue;
                        }
                        if ( c != '\n' )
                        {
                            // Leading separators are skipped; the first separator after token
                            // characters ends the token and is consumed.
                            if ( !foundToken )
                            {
                                continue;
                            }
                        }
                        else
                        {
                            foundToken = true;
                            token.append( c );
                        }
                        break;
                    }
                    // a separator inside a number is kept only when a digit follows it
                    reader.mark( 1 );
                    // mark needs a Reader that supports it; otherwise it throws IOException. On a
                    // non-digit, reset puts that character back for the next read, so "3.5" stays
                    // one token while "3. x" yields "3".
                    int next = reader.read();
                    if ( next != -1 )
                    {
                        char following = ( char ) next;
                        if ( Character.isDigit( following ) )
                        {
                            foundToken = true;
                            isNumber = true;
                            token.append( c );
                            token.append( following );
                            continue;
                        }
                        reader.reset();
                    }
                    break;
                }
            }
        }
        if ( foundToken )
        {
            // The length includes a trailing '\n'. Example: "wonderful" (9 characters) is skipped,
            // and each consecutive over-long token adds one recursive call. Header names return
            // earlier and never reach this check.
            if ( token.length() > MAX_WORD_LENGTH )
            {
                // Over-long tokens are skipped in favour of the next one, but a line end is kept.
                if ( token.charAt( token.length() - 1 ) == '\n' )
                {
                    return "\n";
                }
                return nextToken( reader );
            }
            return token.toString();
        }
        return null;
    }

    /**
     * Collects the distinct tokens of a message, so a repeated word counts only once in classify.
     * "Subject: Free offer" yields Subject:Free and Subject:offer, and the prefix is cleared at
     * the line end. Tokens made only of digits are dropped, while "1,000" is kept.
     */
    private Set readTokens( Reader reader ) throws IOException
    {

        Set words = new HashSet();
        String token;
        String header = "";
        while ( ( token = nextToken( reader ) ) != null )
        {
            boolean eol = false;
            if ( token.length() > 0 && token.charAt( token.length() - 1 ) == '\n' )
            {
                eol = true;
                token = token.substring( 0, token.length() - 1 );
            }
            // The prefixed word must stay under 90 characters.
            if ( token.length() > 0 && header.length() + token.length() < 90 && !isNumeric( token ) )
            {
                if ( token.equals( "From:" ) || token.equals( "Return-Path:" ) || token.equals( "Subject:" ) )
                {
                    header = token;
                    if ( !eol )
                    {
                        continue;
                    }
                }
                String word = String.valueOf( String.valueOf( header ) )+ token ;
                words.add( word );
            }
            if ( eol )
            {
                header = "";
            }
        }
        return words;
    }

    /**
     * Uses the same tokenising and prefix rules as readTokens, but adds 1 to the database count
     * for every occurrence instead of collecting a set.
     */
    private void countTokens( Reader reader, TokenDatabase database ) throws IOException
    {
        String token;
        String header = "";
        while ( ( token = nextToken( reader ) ) != null )
        {
            boolean eol = false;
            if ( token.length() > 0 && token.charAt( token.length() - 1 ) == '\n' )
            {
                eol = true;
                token = token.substring( 0, token.length() - 1 );
            }
            if ( token.length() > 0 && header.length() + token.length() < 90 && !isNumeric( token ) )
            {
                if ( token.equals( "From:" ) || token.equals( "Return-Path:" ) || token.equals( "Subject:" ) )
                {
                    header = token;
                    if ( !eol )
                    {
                        continue;
                    }
                }
                String word = String.valueOf( String.valueOf( header ) )+ token ;
                int cnt = database.getCount( word );
                if ( cnt == -1 )
                {
                    cnt = 1;
                }
                else
                {
                    cnt++;
                }
                database.setCount( word, cnt );
            }
            if ( eol )
            {
                header = "";
            }
        }
    }

    /**
     * Higher values mean more spam-like; a message with no usable tokens scores 0.5. Unknown
     * tokens are added to the probability map as a side effect.
     */
    public double classify( Reader reader ) throws IOException
    {
        Set words = readTokens( reader );
        SortedSet sortedWords = rankWords( words );
        return combineProbabilities( sortedWords );
    }

    /**
     * Counts change, but the probabilities stay the same until recomputeProbabilities runs.
     */
    public void trainSpam( Reader m ) throws IOException
    {
        countTokens( m, spamWords );
        spamMessageCount++;
    }

    public void trainHam( Reader m ) throws IOException
    {
        countTokens( m, hamWords );
        hamMessageCount++;
    }

    /**
     * Adds every trained token as a key, then replaces each copied value with the result of
     * computeProbability. Keys cached by classify are recomputed as well. Every key already
     * exists, so the put calls inside the iteration replace values without changing the key set.
     */
    public void recomputeProbabilities()
    {
        probabilities.putAll( hamWords );
        probabilities.putAll( spamWords );
        Set set = probabilities.keySet();
        for ( Iterator iterator = set.iterator();
                iterator.hasNext(); )
        {
            String word = ( String ) iterator.next();
            probabilities.put( word, new Double( computeProbability( word ) ) );
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap getProbabilities()
    {
        return probabilities;
    }

    public void setProbabilities( HashMap probabilities )
    {
        this.probabilities = probabilities;
    }

    /**
     * Clears the maps in place, so a map given to setProbabilities or taken from getProbabilities
     * is emptied too.
     */
    public void reset()
    {

        probabilities.clear();
        hamWords.clear();
        spamWords.clear();
        hamMessageCount = 0;
        spamMessageCount = 0;
    }

    public int getHamMessageCount()
    {
        return hamMessageCount;
    }

    public void setHamMessageCount( int hamMessageCount )
    {
        this.hamMessageCount = hamMessageCount;
    }

    public int getSpamMessageCount()
    {
        return spamMessageCount;
    }

    public void setSpamMessageCount( int spamMessageCount )
    {
        this.spamMessageCount = spamMessageCount;
    }

    public HashMap getSpamWords()
    {
        return spamWords;
    }

    public void setSpamWords( TokenDatabase spamWords )
    {
        this.spamWords = spamWords;
    }

    public HashMap getHamWords()
    {
        return hamWords;
    }

    public void setHamWords( TokenDatabase hamWords )
    {
        this.hamWords = hamWords;
    }

    public BayesianFilter()
    {
        spamWords = new TokenDatabase();
        hamMessageCount = 0;
        spamMessageCount = 0;
        probabilities = new HashMap();
    }
}
