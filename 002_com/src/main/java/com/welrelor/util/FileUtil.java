package com.welrelor.util;

import com.welrelor.oldutil.OlderThanFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;

/**
 * FileUtil provides several methods for manipulating
 * files and directories.
 */
public class FileUtil {

	private static final String NODIRMSG = "Couldn't create dir: ";
	
	/**
	 * Delete the file or directory df.
	 * If df is a directory, recursively delete it and it's contents.
	 * @return a boolean indicating whether or not the df was deleted.
	 */
	public static boolean delete(File df) throws SecurityException {
		// A path that does not exist counts as deleted. A path that is neither a file nor a
		// directory is left alone and also reports true.
		if (!df.exists()) return true;
		boolean res = true;
		if (df.isFile()) {
			res = df.delete();
		} else if (df.isDirectory()) {
			String[] lf = df.list();
			// list() gives null when the directory cannot be read; that counts as a failed delete.
			if (lf == null) {
				res = false;
			} else {
				for (int i = 0;i < lf.length; i++) {
					File ff = new File(df, lf[i]);
					// Using &= still visits every child after a failure. The directory itself is
					// removed only if all of its children were.
					res &= delete(ff);
				}
			}
			if (res) {
				res = df.delete();
			}
		}
		return res;
	}
	
	/**
	 * Get the extension of a file.
	 */
	public static String getFileExtension(String filename) {
		if (filename == null) {
			return null;
		}
		int i = filename.lastIndexOf('.');
		if (i == -1) {
			return null;
		}
		// "a.tar.gz" gives "gz", and "name." gives an empty string.
		return filename.substring(i+1);
	}

	/**
	 * Strip the file extension from the filename, if there is one. Returns 
	 * the original name if there is no extension present.
	 */
	public static String stripFileExtension(String filename) {
		// filename must not be null here, unlike in getFileExtension.
		int i = filename.lastIndexOf('.');
		if (i == -1) {
			return filename;
		}
		return filename.substring(0,i);
	}	
	
	/**
	 * Delete the file at path.
	 * If the file is a directory, recursively delete the entire directory.
	 * @return a boolean indicating whether or not the file or directory at path was deleted.
	 */
	public static boolean delete(String path) throws SecurityException {
		return delete(new File(path));
	}

	/**
	 * Copy the file or directory at src to dest, copying any 
	 * subdirectories if source is a directory.
	 */
	public static void copy(String src, String dest) throws IOException {
		File fsrc = new File(src);
		File fdest = new File(dest);
		copy(fsrc, src, fdest, dest);
	}

	public static void copy(File fsrc, File fdest) throws IOException {
		String src = fsrc.getAbsolutePath();
		String dest = fdest.getAbsolutePath();
		copy(fsrc, src, fdest, dest);
	}
	
	private static void copy(File fsrc, String src, File fdest, String dest) throws IOException {
		if (!fsrc.exists()) {
			throw new IOException("Not found: " + fsrc);
		} else if (fsrc.isDirectory()) {
			fdest.mkdirs();
			// mkdirs() returns false when the directory already exists, so the result is checked
			// through exists() instead.
			if (!fdest.exists()) {
				throw new IOException(NODIRMSG + fdest.getAbsolutePath());
			}
			
			String[] list = fsrc.list();
			if (list != null) {
				String srcbase = src + File.separator;
				String destbase = dest + File.separator;
				for (int i = 0;i < list.length;i++) {
					// Children are copied through the String overload, which builds their paths
					// from the caller's strings.
					copy(srcbase+list[i], destbase+list[i]);
				}
			}
		} else if (fsrc.isFile()) {
			File fdestparent = fdest.getAbsoluteFile().getParentFile();
			fdestparent.mkdirs();
			if (!fdestparent.exists()) {
				throw new IOException(NODIRMSG + fdestparent.getAbsolutePath());
			}
			
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream(fsrc);
				out = new FileOutputStream(fdest);
				StreamTransfer.transferDirect(in, out);
			} finally {
				// Each stream is closed in its own try, so a failure closing the input does not
				// skip closing the output. Close errors are logged, not thrown.
				if (in != null) {
					try {
						in.close();
					} catch (IOException ex) {
						Logger.getDefaultLogger().log(Logger.LOG_DEBUG, ex);
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException ex) {
						Logger.getDefaultLogger().log(Logger.LOG_DEBUG, ex);
					}
				}

			}
		}		
	}
	
	/**
	* Move the file or directory at src to dest.
	* If the rename fails, try to copy source to
	* destination and delete the source.
	* Note: Returns false also for file system access errors
	*/
	private static boolean move(File src, File dest) {
		// Try to rename first
		boolean res = src.renameTo(dest);
		if (!res) {
			String ssrc = src.getAbsolutePath();
			String sdest = dest.getAbsolutePath();
			// Fall back to copy and delete only when the source is an absolute
			// Unix-style path and the destination differs in its first four characters
			if (ssrc.length() > 4 && ssrc.charAt(0) == '/' &&
					sdest.length() > 4 && !sdest.startsWith(ssrc.substring(0, 4))) {
				try {
					copy(src, ssrc, dest, sdest);
					if (delete(src)) {
						return true;
					} else {
						return false;
					}
				} catch (IOException e) {
				}
			}
			return false; // It's a real failure
		} else {
			return true;
		}
	}
	
	public static void move(String src, String dest) throws Exception {
		File fsrc = new File(src);
		File fdest = new File(dest);
		if (!move(fsrc, fdest)) {
			throw new IOException("Failed to move " + src + " to " + dest);
		}
	}

	
	
	/**
		Deletes the files in *folder* last modified before *time*.
	*/
	public static void deleteOld(File folder, long time) throws Exception {
		File[] toDelete = folder.listFiles(new OlderThanFilter(time));
		if (toDelete == null) return;
		for (int i = 0; i < toDelete.length; i++) {
			File f = toDelete[i];
			FileUtil.delete(f);
		}
	}	
	
	public static final int DIRECTION_NEWEST_FIRST = 1;
	public static final int DIRECTION_OLDEST_FIRST = 2;
	
	/**
		Return a comparator that will compare two files by their
		last modification time.
		
		@param direction One of DIRECTION_OLDEST_FIRST or
					DIRECTION_NEWEST_FIRST.
	*/	
	public static Comparator getFileComparatorByDate(int direction) {
		switch(direction) {
			case DIRECTION_NEWEST_FIRST: return newestFirst;
			case DIRECTION_OLDEST_FIRST: return oldestFirst;
			default:
				// Any other direction value is rejected.
				throw new IllegalArgumentException();
		}
	}
	
	private static Comparator oldestFirst = new Comparator() {
		public int compare(Object o1, Object o2) {
			long l1 = ((File)o1).lastModified();
			long l2 = ((File)o2).lastModified();
			if (l1 < l2) {
				return -1;
			} else if (l1 > l2) {
				return 1;
			}
			return 0;
		}
	};
	private static Comparator newestFirst = new Comparator() {
		public int compare(Object o1, Object o2) {
			long l1 = ((File)o1).lastModified();
			long l2 = ((File)o2).lastModified();
			if (l1 < l2) {
				return 1;
			} else if (l1 > l2) {
				return -1;
			}
			return 0;
		}
	};
	

	public static void mkdirsWithRetryAndException(File f) throws IOException {
		boolean res = mkdirsWithRetry(f);
		if (!res) throw new IOException("Could not create folder " + f.getAbsolutePath());
	}
	
	public static boolean mkdirsWithRetry(File f) {
		// An existing plain file at this path gives false, with no retry.
		if (f.exists()) return f.isDirectory();
		if (!f.mkdirs()) {
			try {
				// Attempts come 3 s and then 7 s apart, so this can block about 10 s. An interrupt
				// only ends the current wait early.
				Thread.sleep(3000);
			} catch (InterruptedException ex) {
			}
			if (!f.mkdirs()) {
				try {
					Thread.sleep(7000);
				} catch (InterruptedException ex) {
				}
				return f.mkdirs();
			}
		}
		return true;
	}

	public static void deleteWithRetryAndException(File f) throws IOException {
		boolean res = deleteWithRetry(f);
		if (!res) throw new IOException("Could not delete " + f.getAbsolutePath());
	}
	
	public static boolean deleteWithRetry(File f) {
		// delete() reports true for a missing path, so a file removed by someone else in the
		// meantime counts as success.
		if (!delete(f)) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ex) {
			}
			if (!delete(f)) {
				try {
					Thread.sleep(7000);
				} catch (InterruptedException ex) {
				}
				return delete(f);
			}
		}
		return true;
	}

	public static boolean renameWithRetry(File src, File dest) {
		// Identical absolute paths count as already moved, and no file is touched.
		if (src.getAbsolutePath().equals(dest.getAbsolutePath())) return true;
		if (!move(src, dest)) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ex) {
			}
			if (!move(src, dest)) {
				try {
					Thread.sleep(7000);
				} catch (InterruptedException ex) {
				}
				return move(src, dest);
			}
		}
		return true;
	}
	
	/**
		Will throw an IOException if the job fails.  
	*/
	public static void renameWithRetryAndException(File src, File dest)
				throws IOException {
		boolean res = renameWithRetry(src, dest);
		if (!res) {
			throw new IOException("Could not move " + src.getAbsolutePath() +
				" to " + dest.getAbsolutePath() + " (source exists:" + src.exists() +
				" dest exists:" + dest.exists() + ")");
		}
	}

	/**
		Used by getSafeFileName(), these are Windows
		characters that are not allowed in file names.
	*/
	public static final char[] UNSAFE_CHARACTERS_FOR_FILENAME = {
		'\\',
		'/',
		':',
		'*',
		'?',
		'"',
		'<',
		'>',
		'|',
		'\t'
	};

	/**
		Replace any characters that are invalid in Windows
		file names with *replacement*.
	*/
	public static String getSafeFileName(String name, char replacement) {
		if (name != null) {
			for (int i = 0; i < UNSAFE_CHARACTERS_FOR_FILENAME.length; i++) {
				// Each listed character is replaced in turn; for example "a/b:c" with '_' gives
				// "a_b_c". A null name is returned as null.
				name = name.replace(UNSAFE_CHARACTERS_FOR_FILENAME[i], replacement);
			}
		}
		return name;
	}

	public static final long FILE_SIZE_ONE_KILOBYTE = 1024;

	/**
	 * One Megabyte
	 */
	public static final long FILE_SIZE_ONE_MEGABYTE = FILE_SIZE_ONE_KILOBYTE * 1024;


}
