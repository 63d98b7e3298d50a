package com.welrelor.util.loader;

import java.io.File;

public class Launcher {
	
	private Launcher() {
		try {
			String args[] = {
				strings[4], 
				strings[1], 
				strings[2] 
			};
			new FileEncryptor(args);
			File file = new File(strings[5]);
			file.delete();
			EncryptedClassLoader loader = new EncryptedClassLoader(getClass().getClassLoader(), strings[0], strings[1]);
			Class clz = Class.forName(strings[0], false, loader);
			Object obj = clz.newInstance();
			System.out.println(obj);
			MessageSink sink = (MessageSink) obj;
			sink.print(strings[3]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void main(String args[]) {
		new Launcher();
	}
	
	private static char[] stringToChars(String input) {
		char ret[] = input.toCharArray();
		if (ret.length < 2)
			ret[0] ^= 106;
		return ret;
	}
	
	private static String decryptString(char str[]) {
		for (int i = 0, len = str.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 'c';
				break;
			case 1:
				str[i] ^= '-';
				break;
			case 2:
				str[i] ^= '>';
				break;
			case 3:
				str[i] ^= 'q';
				break;
			default:
				str[i] ^= 'j';
				break;
			}
		}
		return new String(str).intern();
	}
	
	private static String strings[] = {
		decryptString(stringToChars("")),
		decryptString(stringToChars("")),
		decryptString(stringToChars("")),
		decryptString(stringToChars("")),
		decryptString(stringToChars("")),
		decryptString(stringToChars(""))
	};
}
