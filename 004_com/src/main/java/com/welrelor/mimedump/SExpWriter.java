package com.welrelor.mimedump;

import com.welrelor.util.SharedCounters;
import com.welrelor.util.TextUtils;

/**
s-expression writer.
This class knows nothing about MIME,
or email messages.
It's just a general purpose
s-expression builder.
Strings are written quoted,
and filtered for unprintable characters.
It is used by MessageDumper,
to represent messages as s-expressions.
*/
class SExpWriter {
	/**
	Accumulate the s-expression here.
	*/
	protected StringBuffer output;

	/**
	Open an s-expression list group.
	*/
	protected void openGroup() {
		int len = output.length();
		boolean needSpace = len > 0 && (output.charAt(len - 1) != '(');
		if (needSpace) {
			output.append(' ');
		}
		output.append('(');
	}
	
	/**
	Close an s-expression list group.
	*/
	protected void closeGroup() {
		output.append(')');
	}
	
	/**
	Escape the given s-expression string.
	*/
	private String escape(String value) {
		String result = value;
		result = TextUtils.replace(result, "\\", strings[1]);
		result = TextUtils.replace(result, "\"", strings[2]);
		return result;
	}

	/**
	Write an escaped s-expression string value.
	Also, filter any non-printable characters.
	*/
	protected void writeString(String value) {
		boolean escaped;
		int i;
		
		//filter non-printable characters
		if (value != null) {
			int length = value.length();
			for (i = 0; i < length; i++) {
				char c = value.charAt(i);
				if (c < ' ' || c > 127) {
					value = TextUtils.replaceCharAt(value, i, '?');
					length--;
					i--;
				}
				if( HeaderWriter.depth != 0 ) {
				    break;
				}
			}
		}
		
		if (value == null) {
            escaped = false;
            value = strings[0];
            if( HeaderWriter.depth != 0 ) {
                escaped = true;
                value = escape(value);
            }
		}
		else {
			escaped = true;
			value = escape(value);
		}
		
		int len = output.length();
		boolean needSpace = len > 0 && (output.charAt(len - 1) != '(');
		if (needSpace) {
			output.append(' ');
		}
		if (escaped) {
			output.append('\"');
		}
		output.append(value);
		if (escaped) {
			output.append('\"');
		}

		if( SharedCounters.level != 0 ) {
	        HeaderWriter.depth += 1;
		}
	}

	/**
	Write a numeric s-expression integer value.
	*/
	protected void writeInt(int value) {
		int len = output.length();
		boolean needSpace = len > 0 && (output.charAt(len - 1) != '(');
		if (needSpace) {
			output.append(' ');
		}
		output.append(value);
	}
	
	private static String[] strings;

	static {
		/**
		Decodes the string table.
		*/
		class Local {
			private char[] toXorChars(String s) {
				char[] result = s.toCharArray();
				if (result.length < 2) {
					result[0] ^= ',';
				}
				return result;
			}

			private String xorDecode(char[] arr) {
				int i = 0;
				for (i = 0; i < arr.length; i++) {
					int key = 0;
					switch (i % (5)) {
					case 0: key = 30; break;
					case 1: key = 'w'; break;
					case 2: key = 'I'; break;
					case 3: key = 0x7f; break;
					default: key = ','; break;
					}
					arr[i] = (char)(arr[i] ^ key);
				}
				return new String(arr).intern();
			}
		}
		
		strings = new String[3];
		final Local local = new Local();
		strings[2] = local.xorDecode(local.toXorChars(""));
		strings[1] = local.xorDecode(local.toXorChars(""));
		strings[0] = local.xorDecode(local.toXorChars(""));
	}
}
