package com.welrelor.util.loader;

import com.welrelor.util.ByteSlice;
import com.welrelor.util.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.SecureClassLoader;
import java.util.Hashtable;

public class ResourceClassLoader extends SecureClassLoader {
	private Hashtable classCache = new Hashtable();
	private ClassSource source;
	String directClassName;
	
	public ResourceClassLoader(ClassSource classSource) {
		source = classSource;
	}
	
	public void setDirectClass(String script) {
		directClassName = script;
	}
	
	public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		boolean toggled = EncryptedClassLoader.toggleFlag;
		ByteSlice byteSlice = null;
		Class resolvedClass = (Class) classCache.get(name);
		if (resolvedClass != null)
			return resolvedClass;
		if (directClassName == null || !name.equals(directClassName)) {
			try {
				byteSlice = source.findClassBytes(name);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new ClassNotFoundException(ex.getMessage());
			}
		}
		else {
			String resourceName = name.replace('.', '/');
			resourceName = "".concat(String.valueOf(String.valueOf(resourceName))).concat(String.valueOf(String.valueOf(messages[1])));
			InputStream input = getClass().getResourceAsStream(resourceName);
			if (input != null) {
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					StreamCopier.copyStream(input, out);
					byte data[] = out.toByteArray();
					byteSlice = new ByteSlice(data);
				} catch (Exception e) {
					throw new ClassNotFoundException(new StringBuffer().append(messages[3]).append(name).toString());
				} finally {
					try {
						input.close();
					}
					catch (Exception exception) {	}
				} }
		}
		if (byteSlice == null) {
			try {
				return getClass().getClassLoader().loadClass(name);
			} catch (ClassNotFoundException ex) {
				StringBuffer sb = new StringBuffer(messages[0]);
				sb.append(name);
				sb.append('\n');
				sb.append(messages[4]);
				String dirs[] = source.getSourceNames();
				for (int i = 0, len = dirs.length; i < len; i++) {
					sb.append(dirs[i]);
					sb.append('\n');
					if (toggled)
						break;
				}
				sb.append(messages[2]);
				System.out.println(sb.toString());
				throw ex;
			}
		}
		Class ret = null;
		try {
			ret = defineClassFromBytes(name, byteSlice.getData(), byteSlice.getOffset(), byteSlice.getLength());
		} catch (Exception exception) {
			exception.printStackTrace();
			throw new ClassNotFoundException(exception.getMessage());
		}
		if (ret == null) {
			throw new ClassFormatError();
		}
		if (resolve) {
			resolveClass(ret);
		}
		classCache.put(name, ret);
		return ret;
	}
	
	public Class defineClassFromBytes(String name, byte[] data, int offset, int len) throws Exception {
		return defineClass(name, data, offset, len);
	}
	
	private static char[] stringToChars(String input) {
		char ret[] = input.toCharArray();
		if (ret.length < 2)
			ret[0] ^= 117;
		return ret;
	}
	
	private static String decryptString(char str[]) {
		for (int i = 0, len = str.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= '\033';
				break;
			case 1:
				str[i] ^= '=';
				break;
			case 2:
				str[i] ^= '\t';
				break;
			case 3:
				str[i] ^= 'x';
				break;
			default:
				str[i] ^= 'u';
				break;
			}
		}
		return new String(str).intern();
	}
	
	private static String messages[] = {
		decryptString(stringToChars("")), 
		decryptString(stringToChars("")),
		decryptString(stringToChars("")), 
		decryptString(stringToChars("")) ,
		decryptString(stringToChars(""))
	};
}
