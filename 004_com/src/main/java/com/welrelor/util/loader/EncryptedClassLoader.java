package com.welrelor.util.loader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class EncryptedClassLoader extends ClassLoader {
	private String className;
	private String key;
	public static boolean toggleFlag;
	
	public EncryptedClassLoader(ClassLoader parent, String className, String key) {
		super(parent);
		this.className = className;
		this.key = key;
	}
	
	public Class findClass(String name) throws ClassNotFoundException {
		byte buf[] = loadEncryptedClass(name);
		return defineClass(buf, 0, buf.length);
	}
	
	private byte[] loadEncryptedClass(String className) throws ClassNotFoundException {
		if (className.equals(this.className)) {
			try {
				String resourceName = className.replace('.', '/');
				resourceName = "".concat(String.valueOf(String.valueOf(resourceName))).concat(String.valueOf(String.valueOf(strings[1])));
				InputStream instream = getClass().getResourceAsStream(resourceName);
				ByteArrayOutputStream outstream = new ByteArrayOutputStream();
				com.welrelor.util.StreamCopier.getThreadInstance().copy(instream, outstream);
				instream.close();
				outstream.close();
				return com.welrelor.util.TripleDesCipher.decryptWithLength(outstream.toByteArray(), key.getBytes());
			} catch (Throwable ex) {
				throw new ClassNotFoundException(className, ex);
			}
		} else {
			throw new ClassNotFoundException(strings[0]);
		}
	}
	
	private static char[] stringToChars(String input) {
		char ret[] = input.toCharArray();
		if (ret.length < 2)
			ret[0] ^= 90;
		return ret;
	}
	
	private static String decryptString(char str[]) {
		for (int i = 0, len = str.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 'M';
				break;
			case 1:
				str[i] ^= '|';
				break;
			case 2:
				str[i] ^= '\033';
				break;
			case 3:
				str[i] ^= '\f';
				break;
			default:
				str[i] ^= 'Z';
				break;
			}
		}
		return new String(str).intern();
	}
	
	private static String strings[] = {
		decryptString(stringToChars("")),
		decryptString(stringToChars("")) 
	};
}
