/*
 * Applies a two-statement schema change chosen by the database dialect code: apply logs s[0], then
 * runs s[4] and s[7] for dialect 0, s[3] and s[2] for dialect 1, or s[1] and s[6] for dialect 2,
 * in that order. When PatchDbUtil.stopRequested is false, apply returns after its case's pair.
 * When it is set, control falls through the later cases and then throws. Any other dialect throws
 * at once.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20030302 implements DbSchemaPatch{

	static private String[] s = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};

	public void apply(ServerContext context) throws Exception{
		// Copied once so that all cases branch on one consistent value.
		boolean stopRequested = PatchDbUtil.stopRequested;

		context.getErrorLogger().log(
			1, s[0]);

		switch(DatabaseType.getDialectCode()){
			case 0: {
				// The two statements in each case run in the order shown, and the second starts
				// only if the first returns without throwing.
				new NamedStatement(s[4]).build().execute();
				new NamedStatement(s[7]).build().execute();
				if(!stopRequested){
					return;
				}
			}
			// falls through while stopRequested is set

			case 1: {
				// Dialect 1 with stopRequested set runs s[3], s[2], s[1] and s[6], then throws.
				new NamedStatement(s[3]).build().execute();
				new NamedStatement(s[2]).build().execute();
				if(!stopRequested){
					return;
				}
			}
			// falls through while stopRequested is set

			case 2: {
				new NamedStatement(s[1]).build().execute();
				new NamedStatement(s[6]).build().execute();
				if(!stopRequested){
					return;
				}
				break;
			}

			default: {
				break;
			}

		}
		// The message is s[5] followed by the dialect code, e.g. s[5] plus "7" for an unrecognised
		// code 7.
		throw new Exception(s[5] + DatabaseType.getDialectCode());
	}

	static private char[] toXorChars(String str){
		char[] chars = str.toCharArray();
		if(chars.length < 2){
			chars[0] ^= '{';
		}
		return chars;
	}

	/**
	 * Each char is XORed in place with the key char for index % 5; applying the same XOR a second
	 * time would restore the input.
	 */
	static private String xorDecode(char[] chars){
		for(int i = 0, n = chars.length; i < n; i++){
			switch(i % 5){
				case 0:
					chars[i] ^= 'D';
					break;
				case 1:
					chars[i] ^= 'w';
					break;
				case 2:
					chars[i] ^= 'z';
					break;
				case 3:
					chars[i] ^= 'I';
					break;
				default:
					chars[i] ^= '{';
					break;
			}
		}
		return new String(chars).intern();
	}

}
