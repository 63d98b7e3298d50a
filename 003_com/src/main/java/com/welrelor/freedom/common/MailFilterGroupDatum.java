/*
 * A folder-like tree node that holds mail filters as children and can return them sorted by
 * ascending priority. Every instance gets the same node name, which is built once when the class
 * loads. childrenByPriority casts each child to MailFilterDatum while sorting, so only filter
 * nodes should be added as children.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.ArraySorter;

import java.util.Comparator;

public class MailFilterGroupDatum extends Datum {

    private static String nodeName = unscrambleString(toScrambledChars(""));

    public MailFilterGroupDatum() {
        // Every instance shares the same node name.
        super(nodeName);
    }

    /**
     * Returns an array of child filters in order of priority.
     */
    public Datum[] childrenByPriority() {
        Datum[] children = getChildrenArray();
        // The sort works on the array that getChildrenArray returned, and that same array is
        // handed back to the caller.
        ArraySorter.sort(children, new MyComparator());
        return children;
    }

    @Override
    public boolean isFolder() {
        return true;
    }



	private static char[] toScrambledChars(String str) {
    	char[] result = str.toCharArray();
    	if ( result.length < 2 ) result[0]^=82;
    	return result;
    }
	
	private static String unscrambleString(char[] strs) {
  		int sc = 82;
  		// Each character is XORed with one of five keys, chosen by its position modulo 5. The
  		// result is interned, so equal texts share one String instance.
  		for (int i = 0, len = strs.length; i < len; i++) {
  			char tmp = strs[i];
    		switch(i % 5) {
    		case 0: sc = 121; break;
    		case 1: sc = 67; break;
    		case 2: sc = 84; break;
    		case 3: sc = 57; break;
    		default: sc = 82;
    		}
    		strs[i] = (char)(tmp ^ sc);
    	}
    	return new String(strs).intern();
    }


    /**
     * Orders filters by ascending priority. For example, priorities 3 and 7 give 3 - 7 = -4, so
     * the priority-3 filter sorts first. A child that is not a MailFilterDatum makes the cast
     * throw ClassCastException.
     */
    private class MyComparator implements Comparator {
        public int compare(Object a, Object b) {
            MailFilterDatum fa = (MailFilterDatum) a;
            MailFilterDatum fb = (MailFilterDatum) b;
            return fa.getPriority() - fb.getPriority();
        }
    }
}
