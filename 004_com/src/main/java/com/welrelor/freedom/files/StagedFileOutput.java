/*
 * Stages an output stream in a temporary file and counts the bytes written. On close it asks the
 * exporter to check the quota and then moves the file to the requested path, replacing a file that
 * is already there. The cleanup task given to the session in the constructor shares the closed
 * flag with close(), so whichever runs first turns the other into a no-op.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.LogFacade;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class StagedFileOutput extends java.io.OutputStream {
	File tempFile;
	UserAccount store;
	String targetPath;
	/**
	 * Counts every byte passed to output, and is the size handed to the quota check.
	 */
	long bytesWritten;
	boolean closed;
	OutputStream output;
	ServerContext session;
	Exporter exporter;
	String itemName;
	/**
	 * Message fragments for the exception and log text in close(), used by their index.
	 */
	private static String[] labels = new String[] { xorDecode(toCharBuffer("")), xorDecode(toCharBuffer("")), xorDecode(toCharBuffer("")), xorDecode(toCharBuffer("")), xorDecode(toCharBuffer("")) };
	
	StagedFileOutput(ServerContext session, Exporter tool, File tmpTargetFile, UserAccount id, String absolutePath, String itemName) throws FreedomException, IOException {
		this.tempFile = tmpTargetFile;
		this.store = id;
		this.targetPath = absolutePath;
		this.session = session;
		this.exporter = tool;
		this.itemName = itemName;
		
		output = new FileOutputStream(tempFile);
		this.bytesWritten = 0;
		
		// The session gets a task that closes the stream and removes the staged file if close()
		// has not done so first.
		try {
			/*
			 * Cleanup task: close the stream and remove the temporary file.
			 */
			session.runTaskNow(1, new ThrowingRunnable() {
				@Override
				public void run() throws Exception {
					output.close();
					closed = true;
					FileUtils.ensureDeleted(tempFile);
				}
			}, false);
		}
		catch (Exception ex) {
			throw new FreedomInternalServerException(ex);
		}
	}
	
	@Override
	public void flush() throws IOException {
		output.flush();
	}
	
	@Override
	public void close() throws IOException {
		if (closed)
			return;
		// The flag is set before any work, so a failing close is never retried.
		closed = true;
		
		session.setState(2);
		
		File actualTarget;
		if (!tempFile.getAbsolutePath().equals(targetPath)) {
			/*
			 * Use the caller's desired filename
			 */
			actualTarget = new File(targetPath);
			
			if (RuntimeContext.singlePass) {
				actualTarget = tempFile;
			}
		}
		else {
			actualTarget = tempFile;
		}
		
		try {
			// If the quota is exceeded, the staged file is deleted and the StreamException is
			// passed on to the caller.
			exporter.checkQuota(store, itemName, bytesWritten, actualTarget);
		}
		catch (StreamException ex) {
			output.close();
			FileUtils.deleteWithRetry(tempFile);
			throw ex;
		}
		
		// The stream is closed before the file is moved, so everything written is in the file.
		output.close();
		
		if (!tempFile.getAbsolutePath().equals(targetPath)) {
			if (actualTarget.exists()) {
				if (actualTarget.isDirectory()) {
					throw new IOException(labels[1] + actualTarget.getAbsolutePath() + "");
				}
				else {
					// An existing non-directory file at the target is removed so that the rename
					// can succeed.
					actualTarget.delete();
				}
			}
			
			if (!FileUtils.renameWithRetry(tempFile, actualTarget)) {
				// When the rename fails, the staged data is thrown away rather than left behind.
				FileUtils.deleteWithRetry(tempFile);
				throw new IOException(labels[3] + tempFile.getAbsolutePath() + (labels[2]) + actualTarget.getAbsolutePath() + (labels[0]));
			}
			
			// From here on, tempFile names the final file, not the staging copy.
			tempFile = actualTarget;
			
			if (LogFacade.isEnabled(33)) {
				String name = exporter.formatDisplayPath(store, itemName);
				if (name != null) {
					LogFacade.log(33, labels[4] + name);
				}
			}
		}
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		output.write(b);
		// Writing a whole array counts its full length, so a 10-byte array adds 10.
		bytesWritten += b.length;
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		output.write(b, off, len);
		bytesWritten += len;
	}
	
	@Override
	public void write(int b) throws IOException {
		output.write(b);
		bytesWritten++;
	}
	
	private static char[] toCharBuffer(String symbols) {
		char[] X = symbols.toCharArray();
		if (X.length < 2)
			X[0] ^= 0x54;
		
		return X;
	}
	
	/*
	 * Decodes an obfuscated string constant with a repeating five-value XOR key.
	 */
	private static String xorDecode(char[] X) {
		for (int i = 0; X.length > i; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 109;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 21;
					break;
				case 3:
					key = 4;
					break;
				default:
					key = 84;
					break;
			}
			X[i] ^= key;
		}
		return new String(X).intern();
	}
}
