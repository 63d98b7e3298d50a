/*
 * Pairs a token with a score and sorts higher scores first. The score gap is multiplied by a
 * million and truncated to an int, so gaps under 0.000001 count as equal and fall back to
 * alphabetical token order.
 */
package com.welrelor.mail.bayes;

class ScoredToken implements Comparable {
    double score = Math.abs( 0.5d - 0.4d );
    String token = null;

    public String toString() {
        StringBuffer str = new StringBuffer( 30 );
        str.append( token );
        str.append( "=" ).append( score );
        return str.toString();
    }

    public final int compareTo( Object o ) {
        // higher scores first; equal scores are ordered by token
        int result = (int)(1000000 * (((ScoredToken)o).score - score));

        if (result == 0) {
            return token.compareTo( ((ScoredToken)o).token );
        } else {
            return result;
        }
    }
}
