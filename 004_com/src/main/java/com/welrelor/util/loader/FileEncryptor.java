package com.welrelor.util.loader;

import com.welrelor.util.Instrumentor;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TripleDesCipher;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileEncryptor {
	public FileEncryptor(String args[]) throws Exception {
		boolean toggled = EncryptedClassLoader.toggleFlag;
		ByteArrayOutputStream outbytes = new ByteArrayOutputStream();
		InputStream instream = new FileInputStream(args[0]);
		StreamCopier.getThreadInstance().copy(instream, outbytes);
		instream.close();
		outbytes.close();
		byte buffer[] = TripleDesCipher.encryptWithLength(outbytes.toByteArray(), args[1].getBytes());
		FileOutputStream outstream = new FileOutputStream(args[2]);
		outstream.write(buffer);
		outstream.close();
		if (toggled)
			Instrumentor.level++;
	}
	
	public static void encryptFile(String args[]) {
		try {
			new FileEncryptor(args);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
