/*
 * Seeds a stored property when it is absent: apply logs s[2], then asks the StoredPropertyService
 * singleton for the property named s[0] and writes s[1] under that name only if the lookup returns
 * null. An existing value is left alone, so running apply again changes nothing; revert does
 * nothing. All three strings are decoded once at class load.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.service.StoredPropertyService;

public class Patch20021202 implements Patch{

	/**
	 * Used by index in apply: 0 is the property name, 1 the value to seed and 2 the log message.
	 */
	static private String[] s = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};

	public void apply(ServerContext context) throws Exception{
		context.getErrorLogger().log(
			1, s[2]);
		StoredPropertyService spSvc = StoredPropertyService.instance;

		String value = spSvc.getStoredProperty(s[0]);
		// A null result is the only case that writes, so a value that is already stored is never
		// overwritten.
		if(value == null){
			spSvc.setStoredProperty(s[0], s[1]);
		}
	}

	public void revert(){
	}

	static private char[] toXorChars(String str){
		char[] chars = str.toCharArray();
		if(chars.length < 2){
			chars[0] ^= 'x';
		}
		return chars;
	}

	/**
	 * Each char is XORed with a key char chosen by index % 5, e.g. index 6 uses 'e'.
	 */
	static private String xorDecode(char[] chars){
		for(int i = 0, n = chars.length; i < n; i++){
			switch(i % 5){
				case 0:
					chars[i] ^= 'S';
					break;
				case 1:
					chars[i] ^= 'e';
					break;
				case 2:
					chars[i] ^= 'K';
					break;
				case 3:
					chars[i] ^= 'C';
					break;
				default:
					chars[i] ^= 'x';
					break;
			}
		}
		return new String(chars).intern();
	}

}
