package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20030304 implements DbSchemaPatch{

	static private String[] s = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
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
		context.getErrorLogger().log(
			1, s[9]);

		if(DatabaseType.getDialectCode() == 1){
			new NamedStatement(s[4]).build().execute();
			new NamedStatement(s[5]).build().execute();
			new NamedStatement(s[0]).build().execute();
			new NamedStatement(s[8]).build().execute();
			new NamedStatement(s[6]).build().execute();
			new NamedStatement(s[2]).build().execute();
			new NamedStatement(s[1]).build().execute();
			new NamedStatement(s[3]).build().execute();
			new NamedStatement(s[10]).build().execute();
			new NamedStatement(s[7]).build().execute();
		}
	}

	static private char[] toXorChars(String str){
		char[] chars = str.toCharArray();
		if(chars.length < 2){
			chars[0] ^= 'w';
		}
		return chars;
	}

	static private String xorDecode(char[] chars){
		for(int i = 0, n = chars.length; i < n; i++){
			switch(i % 5){
				case 0:
					chars[i] ^= '\u0007';
					break;
				case 1:
					chars[i] ^= 'o';
					break;
				case 2:
					chars[i] ^= '\u001e';
					break;
				case 3:
					chars[i] ^= 'y';
					break;
				default:
					chars[i] ^= 'w';
					break;
			}
		}
		return new String(chars).intern();
	}

}
