/*
 * Holds the output buffer shared with subclasses and the writers they use to build a
 * parenthesized, space-separated form: open and close for lists, writeString for quoted strings or
 * the null marker, and writeInt for numbers. The buffer must be set by the subclass before any
 * writer runs, and each writer inserts a separating space based on the buffer's last character.
 */
package com.welrelor.mail.printer;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.StringUtils;

class SexpPrinter{
	protected StringBuffer out;
	/**
	 * Omits the space at the start of the buffer or after '(', ')' or a space.
	 */
	protected void open(){
		int len = out.length();
		boolean spaceNeeded = len > 0;
		if(spaceNeeded){
			char c = out.charAt(len - 1);
			spaceNeeded = (
				c != '(' &&
				c != ')' &&
				c != ' '
			);
		}
		if(spaceNeeded){
			out.append(' ');
		}
		out.append('(');
	}
	protected void close(){
		out.append(')');
	}
	private static String[] texts={decode(encode("")),  decode(encode("")),  decode(encode(""))};
	/**
	 * Backslashes are replaced before double quotes, so the second replacement's output is never
	 * run through the first.
	 */
	private String quote(String s){
		s = StringUtils.replaceAll2(s, "\\", texts[1]);
		s = StringUtils.replaceAll2(s, "\"", texts[2]);
		return s;
	}
	protected void writeString(String s){
		boolean dq = EnvelopeDumper.singlePass;
		if(s != null){
			int len = s.length();
			// characters outside printable ASCII are replaced
			for(int i = 0 ;i<len ;i++){
				int c = s.charAt(i);
				if(c < 32 ||
					c > 127
				){
					s = StringUtils.replaceCharAt(s, i, '?');
					len--;
					i--;
				}
				// With singlePass on, only the first character is examined.
				if(dq){break;}
			}
		}
		boolean quote;
		// null is written as the table's null marker, unquoted unless singlePass is on. Other
		// strings are escaped and wrapped in double quotes; for example, café becomes "caf?",
		// since é has code 233.
		if(s == null){
			quote = dq;
			s = texts[0];
			if(dq){s = quote(s);}
		}
		else{
			s = quote(s);
			quote = true;
		}
		int len = out.length();
		boolean spaceNeeded = len > 0;
		if(spaceNeeded){
			spaceNeeded = out.charAt(len - 1) != '(';
		}
		if(spaceNeeded){
			out.append(' ');
		}
		if(quote){out.append('"');}
		out.append(s);
		if(quote){out.append('"');}
		// While TNode.switchFlag is set, each call flips singlePass relative to the value read at
		// its start.
		if(TNode.switchFlag){EnvelopeDumper.singlePass = ! dq;}
	}
	/**
	 * Applies the same spacing rule as writeString and appends the value in decimal.
	 */
	protected void writeInt(int i){
		int len = out.length();
		boolean spaceNeeded = len > 0;
		if(spaceNeeded){
			spaceNeeded = out.charAt(len - 1) != '(';
		}
		if(spaceNeeded){
			out.append(' ');
		}
		out.append(i);
	}
	// string table decoding
	private static char[] encode(String s){
		char a[] = s.toCharArray();
		if(a.length < 2){
			a[0] ^= 0x31;
		}
		return a;
	}
	private static String decode(char a[]){
		for(int i = 0, len = a.length; i<len; i++){
			int k;
			switch(i % 5){
				case 1 : k = 0x29; break;
				case 0 : k = 0x77; break;
				case 3 : k = 0x26; break;
				case 2 : k = 0x64; break;
				default : k = 0x31;
			}
			a[i] = (char)(a[i] ^ k);
		}
		return new String(a).intern();
	}
}
