/*
 * Orders token-map entries by their TokenStat timestamp, oldest first, so that
 * TokenDatabase.trimTo can remove the least recently touched tokens. When two timestamps are
 * equal, the stats' hash codes decide the order.
 */
package com.welrelor.mail.bayes;

import java.util.Comparator;
import java.util.Map;

class AgeComparator implements Comparator {
    public int compare(Object p, Object q) {
        TokenStat a = (TokenStat)((Map.Entry)p).getValue();
        TokenStat b = (TokenStat)((Map.Entry)q).getValue();

        int result = a.timestamp < b.timestamp ? -1 : (a.timestamp > b.timestamp ? 1 : 0);
        if (result == 0) {
            result = a.hashCode() - b.hashCode(); // produces inconsistent ordering, yes.
        }
        return result;
    }
}
