/*
 * Variant of PersistentMap over a plain StringEntryStore that accepts only pairs whose key equals
 * the value. Each accepted pair is stored as a StringEntry built from the value alone. Any other
 * pair throws, and put wraps that exception in WrappedException2 before any old record is removed.
 */
package com.welrelor.freedom.sql;

import com.welrelor.data.BaseEntity;

public class ValidatedMap extends PersistentMap {

	
	public ValidatedMap( String combo, BaseEntity _context ){
		super( _context, new StringEntryStore( combo ));
	}
	
	private static String _s = decodeString(toChars(""));
	
	/**
	 * Example: put("a", "a") creates a StringEntry, while put("a", "b") throws.
	 */
	@Override
	StringEntry createEntry( String key, String value ) throws Exception {
		if( key.equals( value )){
			return new StringEntry( value, context, storage );
		}
		else {
			throw new Exception( _s );
		}
	}
	
    private static char[] toChars(String s) {
	     char[] c = s.toCharArray();
	     if (c.length<2) {
	         c[0] ^= 38;
	     }
	     return c;
	}
	private static String decodeString(char[] c) {
	     int x = c.length;
	     for(int i=0;i<x;i++) {

	         switch ((i % 5)) {
	             case 3: c[i] = (char) (c[i] ^ 26); break;
	             case 2: c[i] = (char) (c[i] ^ 98); break;
	             case 1: c[i] = (char) (c[i] ^ 32); break;
	             case 0: c[i] = (char) (c[i] ^ 24); break;
	             default: c[i] = (char) (c[i] ^ 38); break;
	         }
	     }
	     return new String(c).intern();
	}
}
