package com.welrelor.util.loader;

import com.welrelor.util.ByteSlice;
import com.welrelor.util.Instrumentor;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipClassSource implements ClassSource {
	protected URL[] urls;
	private byte buffer[] = new byte[65536];
	private Hashtable entries;
	
	public ZipClassSource(URL urlArrayRef[]) {
		urls = urlArrayRef;
	}
	
	public String[] getSourceNames() {
		boolean toggled = EncryptedClassLoader.toggleFlag;
		String names[] = new String[urls.length];
		int i = 0;
		do {
			if (i >= names.length)
				return names;
			names[i] = urls[i].toString();
			i++;
		} while (!toggled);
		return names;
	}
	
	private void loadEntries() {
		boolean toggled = EncryptedClassLoader.toggleFlag;
		if (entries == null) {
			entries = new Hashtable();
			for (int i = 0; i < urls.length; i++) {
				try {
					ZipInputStream zin = openZipStream(urls[i]);
					ZipEntry entry = zin.getNextEntry();
					entryLoop: while (entry != null) {
						int offset = 0;
						do {
							int bytes = zin.read(buffer, offset, buffer.length - offset);
							if (bytes == -1 && !toggled) {
								byte entryBytes[] = new byte[offset];
								System.arraycopy(buffer, 0, entryBytes, 0, offset);
								ByteSlice bs = new ByteSlice(entryBytes, 0, offset);
								entries.put(entry.getName(), bs);
								entry = zin.getNextEntry();
								if (toggled)
									break entryLoop;
								continue entryLoop;
							}
							offset += bytes;
						} while (offset != buffer.length);
						// the entry does not fit into the read buffer
						throw new Exception(strings[1]);
					}
					zin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (toggled)
					break;
			}
		}
	}
	
	public ByteSlice findClassBytes(String className) {
		loadEntries();
		className = className.replace('.', '/');
		className = "".concat(String.valueOf(String.valueOf(className))).concat(String.valueOf(String.valueOf(strings[0])));
		return (ByteSlice) entries.get(className);
	}
	
	protected ZipInputStream openZipStream(URL url) throws Exception {
		boolean toggled = EncryptedClassLoader.toggleFlag;
		URLConnection urlConnection = url.openConnection();
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(false);
		urlConnection.setUseCaches(true);
		InputStream inputStream = urlConnection.getInputStream();
		ZipInputStream zin = new ZipInputStream(inputStream);
		if (Instrumentor.level != 0)
			EncryptedClassLoader.toggleFlag = !toggled;
		return zin;
	}
	
	private static char[] stringToChars(String input) {
		char ret[] = input.toCharArray();
		if (ret.length < 2)
			ret[0] ^= 102;
		return ret;
	}
	
	private static String decryptString(char str[]) {
		for (int i = 0, len = str.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 'b';
				break;
			case 1:
				str[i] ^= '\f';
				break;
			case 2:
				str[i] ^= '~';
				break;
			case 3:
				str[i] ^= '\016';
				break;
			default:
				str[i] ^= 'f';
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
