package com.welrelor.util.loader;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.ms.security.SecurityClassLoader;
import com.welrelor.util.ByteSlice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class SandboxClassLoader extends SecurityClassLoader {
	private Hashtable classCache = new Hashtable();
	private ClassSource source;
	String directClassName;
	String resourcePath;
	
	public SandboxClassLoader(ClassSource classSource) {
		source = classSource;
	}
	
	public void configure(String classNameRef, String resourcePathRef) {
		directClassName = classNameRef;
		resourcePath = resourcePathRef;
	}
	
	public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		boolean toggled = com.welrelor.util.loader.EncryptedClassLoader.toggleFlag;
		ByteSlice byteSlice = null;
		Class resolvedClass = (Class) classCache.get(name);
		if (resolvedClass != null)
			return resolvedClass;
		PolicyEngine.assertPermission(PermissionID.SYSTEM);
		lookup: {
			if (directClassName != null && name.equals(directClassName)) {
				InputStream input = getClass().getResourceAsStream(resourcePath);
				if (input == null)
					throw new ClassNotFoundException(strings[4]);
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					com.welrelor.oldutil.StreamUtils.copy(input, out);
					byte data[] = out.toByteArray();
					byteSlice = new ByteSlice(data);
				} catch (Exception e) {
					throw new ClassNotFoundException(new StringBuffer().append(strings[3]).append(name).toString());
				} finally {
					try {
						input.close();
					}
					catch (Exception exception) {	}
				}
				// with the toggle set, the class source is asked as well
				if (!toggled)
					break lookup;
			}
			try {
				byteSlice = source.findClassBytes(name);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new ClassNotFoundException(ex.getMessage());
			}
		}
		if (byteSlice == null) {
			try {
				return getClass().getClassLoader().loadClass(name);
			} catch (ClassNotFoundException ex) {
				StringBuffer sb = new StringBuffer(strings[2]);
				sb.append(name);
				sb.append('\n');
				sb.append(strings[1]);
				String dirs[] = source.getSourceNames();
				for (int i = 0, len = dirs.length; i < len; i++) {
					sb.append(dirs[i]);
					sb.append('\n');
					if (toggled)
						break;
				}
				sb.append(strings[0]);
				System.out.println(sb.toString());
				throw new ClassNotFoundException(name);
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
	
	protected Class defineClassFromBytes(String name, byte[] data, int offset, int len) throws Exception {
		return defineClass(name, data, offset, len);
	}
	
	private static char[] stringToChars(String input) {
		char ret[] = input.toCharArray();
		if (ret.length < 2)
			ret[0] ^= 47;
		return ret;
	}
	
	private static String decryptString(char str[]) {
		for (int i = 0, len = str.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 'Y';
				break;
			case 1:
				str[i] ^= '(';
				break;
			case 2:
				str[i] ^= '<';
				break;
			case 3:
				str[i] ^= 'U';
				break;
			default:
				str[i] ^= '/';
				break;
			}
		}
		return new String(str).intern();
	}
	
	private static String strings[] = {
		decryptString(stringToChars("")),
		decryptString(stringToChars("")),
		decryptString(stringToChars("")),
		decryptString(stringToChars("")) ,
		decryptString(stringToChars("")) 
	};
}
