/*
 * A mail filter stored as a folder-like Datum whose children include its match conditions. match
 * and matchBody test every MailFilterMatchDatum child against a mail or a body text, and combine
 * the results as all or any according to matchCombination. Children of other types are skipped.
 * priority and stopProcessing are plain settings kept for the caller.
 */
package com.welrelor.freedom.common;

import java.util.Enumeration;

public class MailFilterDatum
    extends Datum
{
    public static final String spamFilterName = unscrambleString(toScrambledChars(""));
    
    /**
     * matchCombination defaults to 0, so a new filter succeeds when any condition matches.
     */
    public static final int MATCH_COMBINATION_ALL = 1;
    public static final int MATCH_COMBINATION_ANY = 0;
    
    public static final String rootNameGroup = unscrambleString(toScrambledChars(""));
    
    public int getMatchCombination()
    {
        return matchCombination;
    }

    public void setMatchCombination(int matchCombination)
    {
        this.matchCombination = matchCombination;
    }

    public MailFilterDatum(String name)
    {
        super(name);
        return;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
        return;
    }

    public int getPriority()
    {
        return this.priority;
    }

    public boolean matchBody(String contentsAfterFetch)
    {
        // With ANY, the loop returns on the first match; with ALL, it runs through every child and
        // records any failure. Any value other than 0 acts as ALL. A filter with no match children
        // yields false under ANY and true under ALL.
        boolean anyMatched = false, allMatched = true;
        for (Enumeration e = this.children(); e.hasMoreElements();)
        {
            Datum datum = (Datum) e.nextElement();
            if (datum instanceof MailFilterMatchDatum)
            {
                if (((MailFilterMatchDatum) datum)
                    .matchBody(contentsAfterFetch))
                {
                    anyMatched = true;
                    if (this.getMatchCombination() == MATCH_COMBINATION_ANY)
                    {
                        return true;
                    }
                }
                else
                {
                    allMatched = false;
                }
            }
            // A nonzero Datum.loopGuard ends the scan early, and the result then reflects only the
            // children seen so far.
            if (Datum.loopGuard != 0)
            {
                break;
            }
        }
        return this.getMatchCombination() == MATCH_COMBINATION_ANY ? anyMatched : allMatched;
    }

    public boolean match(MailDatum mail)
    {
        // Uses the same rule as matchBody: under ALL, conditions that give true then false yield
        // false; under ANY, the result is true after the first child.
        boolean anyMatched = false, allMatched = true;
        for (Enumeration e = this.children(); e.hasMoreElements();)
        {
            Datum datum = (Datum) e.nextElement();
            if (datum instanceof MailFilterMatchDatum)
            {
                if (((MailFilterMatchDatum) datum).match(mail))
                {
                    anyMatched = true;
                    if (this.getMatchCombination() == MATCH_COMBINATION_ANY)
                    {
                        return true;
                    }
                }
                else
                {
                    allMatched = false;
                }
            }
            if (Datum.loopGuard != 0)
            {
                break;
            }
        }
        return this.getMatchCombination() == MATCH_COMBINATION_ANY ? anyMatched : allMatched;
    }

    public boolean hasBodyMatch()
    {
        // Returns at the first such child, so the caller can tell whether matchBody has anything
        // to test.
        for (Enumeration e = this.children(); e.hasMoreElements();)
        {
            Datum datum = (Datum) e.nextElement();
            // match type 3 is a body match
            if ((datum instanceof MailFilterMatchDatum) 
                && ((MailFilterMatchDatum) datum).getMatchType() == 3){
                return true;
            }
            if (Datum.loopGuard != 0)
            {
                break;
            }
        }
        return false;
    }

    @Override
    public boolean isFolder()
    {
        return true;
    }

    public void setStopProcessing(boolean stopProcessing)
    {
        this.stopProcessing = stopProcessing;
    }

    public boolean getStopProcessing()
    {
        return this.stopProcessing;
    }

    /**
     * A new filter starts at priority 1, with ANY matching and stopProcessing off.
     */
    private int priority = 1, matchCombination;
    private boolean stopProcessing;
    
    private static char[] toScrambledChars(String str){
    	char[] chars = str.toCharArray();
    	if (chars.length < 2) chars[0] ^= 0x41;
    	return chars;
    }
    
    private static String unscrambleString(char[] chars){
    	for (int j=0, len=chars.length; j<len; j++){
    		chars[j] ^= (j%5 == 0)?0x63:(j%5 == 1)?0x60:(j%5 == 2)?0x26:(j%5 == 3)?0x05:0x41;
    	}
    	return new String(chars).intern();
    }
}
