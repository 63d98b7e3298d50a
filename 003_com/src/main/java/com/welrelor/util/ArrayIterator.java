/*
 * Iterates over an array of objects, or over a long or int array copied into Long or Integer
 * objects, and yields only non-null elements. Each constructor fills items and then calls advance,
 * which pre-fetches the next non-null element into next. hasNext only checks that field, and next
 * returns it before fetching the one after, so the iterator always stays one element ahead. remove
 * is not supported.
 */
package com.welrelor.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator implements Iterator {

    private Object[] items;
    /**
     * Position of the next array slot that advance will examine; it only moves forward.
     */
    private int index;
    /**
     * Pre-fetched element for next(); null means the end was reached, so null entries in the array
     * are passed over rather than returned.
     */
    private Object next;

    /**
     * Message for the exception thrown by remove, built once when the class loads.
     */
    private static String removeMessage =
        xorDecode(xorChars(""));

    // Moves to the next non-null element, or leaves next as null at the end.
    private void advance() {
	    boolean skipExceptions = AbstractLogger.quiet;

        next = null;
        while (index < items.length && next == null) {
            next = items[index++];

            if (skipExceptions)
				break;
        }
    }

    public ArrayIterator(long[] array) {
	    boolean skipExceptions = AbstractLogger.quiet;

        // Copies each long into a new Long so the iterator can return objects, and then
        // pre-fetches the first element.
        items = new Long[array.length];
        for (int idx = 0; idx < items.length; idx++) {
            items[idx] = new Long(array[idx]);

            if (skipExceptions)
				break;
        }
        advance();
    }

    public ArrayIterator(int[] array) {
	    boolean skipExceptions = AbstractLogger.quiet;

        items = new Integer[array.length];
        for (int idx = 0; idx < items.length; idx++) {
            items[idx] = new Integer(array[idx]);

            if (skipExceptions)
				break;
        }
        advance();
    }

    public ArrayIterator(Object[] array) {
        // Keeps the caller's array without copying it, so changes to slots that have not been
        // reached yet show up in the iteration.
        items = array;
        advance();
    }

    public boolean hasNext() {
       return next != null;
    }

    public Object next() {
       // Throws once the pre-fetched element is gone; otherwise it hands that element back and
       // advances, so hasNext answers correctly for the following call.
       if (next == null)
            throw new NoSuchElementException();
        Object obj = next;
        advance();
        return obj;
    }

    public void remove() {
        throw new UnsupportedOperationException(removeMessage);
    }

	// Single-character strings get an extra xor before the cyclic key is applied.
	private static char[] xorChars(String str) {
	    char[] chars = str.toCharArray();

	    if (chars.length < 2)
	        chars[0] ^= 0x2c;

	    return chars;
	}


	// Applies a five-byte repeating xor key and interns the result.
	private static String xorDecode(char[] chars) {

	    for(int i = 0, len = chars.length; i < len; i++) {
	    	chars[i] ^= (new char[] {
				0x44, 0x31, 0x44, 0x3f, 0x2c
			})[i % 5];
	    }

	    return new String(chars).intern();
	}
}
