package com.welrelor.mail.bayes;

/**
 * A copy of engine statistics
 * (spam token count, ham token count, and so on...)
 */
public class EngineStats {
    /**
     * Token counts are the number of distinct tokens in each vocabulary (the map sizes), not
     * occurrences.
     */
    public int hamTokens;
    public int spamTokens;
    public int hamMessages;
    public int spamMessages;

    public String toString() {
        return new StringBuffer()
            .append( "Spam tokens=" ).append( spamTokens )
            .append( ", ham tokens=" ).append( hamTokens )
            .append( ", spam messages=" ).append( spamMessages )
            .append( ", ham messages=" ).append( hamMessages )
            .toString();
    }
}
