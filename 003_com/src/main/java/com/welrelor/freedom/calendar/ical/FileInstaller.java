/*
 * Installs a working directory of text files and copied resources, with all names and contents
 * taken from a static table of decoded strings. Each write method builds its content by joining
 * table entries with the platform line separator and hands it to writeFile. writeFile writes into
 * a subdirectory of the base path. For each file it creates there, it appends an entry to an index
 * file and, if a listener was given, registers the file's properties with it. writeDefaults also
 * copies classpath resources to paths relative to the base directory.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.util.StreamCopier;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.FileProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.Writer;

public class FileInstaller
{
	private File baseDir;
	private String basePath;
	private TypedProperties listener;
	
	/**
	 * The static table is filled when the class initializes, before any constructor runs, so these
	 * instance initializers can read system property keys from it.
	 */
	private String newline = System.getProperty(strings[20]);
	private String userDir = System.getProperty(strings[21]);
	
	/**
	 * Constructor.
	 * Resolves the base directory under which the files are written.
	 */
	public FileInstaller(String path, TypedProperties listener)
	{
		baseDir = new File(path);
		basePath = baseDir.getAbsolutePath();
		this.listener = listener;
	}
	
	public boolean writeFile(String type, String fileName, String content)
		throws Exception
	{
		return(writeFile(type, fileName, content, false));
	}
	
	/**
	 * Returns false and leaves the disk untouched when the file exists and overwrite is false;
	 * otherwise it writes the file and returns true.
	 */
	public boolean writeFile(String type, String fileName, String content, boolean overwrite)
		throws Exception
	{
		File file;
		
		File baseFile = new File(basePath, strings[54]);
		File indexFile = new File(baseFile, strings[51]);
		
		file = new File(baseFile, fileName);
		boolean fileExists = file.exists();
		
		// Both the file and the index live in the subdirectory, so that directory must already
		// exist for FileWriter to succeed.
		if ((!overwrite) && (fileExists))
		{
			return(false);
		}
		
		Writer writer = new FileWriter(file);
		StringReader reader = new StringReader(content);
		
		StreamCopier.getInstance().copy(reader, writer);
		writer.close();
		
		// An overwritten file already has an index entry and a listener section, so only newly
		// created files get them; this keeps the index free of duplicates.
		if (!fileExists)
		{
			// Append an entry for the new file to the index
			RandomAccessFile raf = new RandomAccessFile(indexFile, strings[53]);
			// Seeking to the current length makes the write an append; each entry starts with two
			// line separators, so entries stay blank-line separated. getBytes uses the platform
			// default charset, as FileWriter does for the file itself.
			raf.seek(raf.length());
			raf.write((
				newline + newline +
				strings[50] + type +
				strings[52] + fileName +
				newline).getBytes());
			raf.close();
			
			if (listener != null)
			{
				FileProperties props = new FileProperties(file.getAbsolutePath());
				listener.putSection(type, props);
			}
		}
		
		return(true);
	}
	
	public boolean writeSettings()
		throws Exception
	{
		String settings =
			strings[44] + newline +
			strings[47] + newline +
			strings[49] + newline +
			strings[43] + newline +
			strings[48] + newline +
			strings[45] + newline +
			strings[41] + newline;
			
		// Uses the three-argument overload, so an existing settings file is kept and false is
		// returned.
		return(writeFile(strings[42], strings[46], settings));
	}
	
	public boolean writeDefaults()
		throws Exception
	{
		String flags =
			strings[28] + newline +
			strings[33] + newline + newline +
			strings[30] + newline +
			strings[36] + newline +
			strings[32] + newline +
			strings[34] + newline + newline +
			strings[27] + newline;
		
		// The result reflects only this file; the three resources below are copied whether or not
		// it was written.
		boolean resp = writeFile(strings[23], strings[35], flags);
		
		// FileOutputStream truncates any existing target, so these copies replace earlier files on
		// every call.
		copyResource(strings[24], strings[29]);
		copyResource(strings[26], strings[25]);
		copyResource(strings[31], strings[22]);
		
		return(resp);
	}
	
	public boolean writeReadme()
		throws Exception
	{
		String readme =
			strings[40] + newline +
			strings[39] + newline + newline +
			strings[37] + newline +
			strings[38] + newline +
			strings[27] + newline;
			
		// Targets the same type and file name as writeDefaults, so whichever of the two runs first
		// creates the file and the other returns false.
		return(writeFile(strings[23], strings[35], readme, false));
	}
	
	public boolean writeSourceTree()
		throws Exception
	{
		String build = 
			strings[18] + newline + newline +
			strings[7] + newline +
			strings[10] + newline +
			strings[2] + newline +
			strings[9] + newline +
			strings[19] + newline +
			strings[12] + newline +
			strings[16] + newline +
			strings[11] + newline +
			strings[14] + newline +
			strings[15] + newline +
			strings[1] + newline +
			strings[4] + newline +
			strings[5] + newline +
			strings[13] + newline +
			strings[6] + newline;
		
		boolean resp = writeFile(strings[3], strings[8], build, false);
		
		// The class directory is created only when the build file was newly written.
		if (resp)
		{
			File classDir = new File(basePath, strings[17]);
			
			try
			{
				// mkdir creates just the last path level, so basePath itself must already exist.
				classDir.mkdir();
			}
			
			catch (Exception e)
			{
				// Any exception from mkdir is rethrown with the directory's absolute path appended
				// to a table message.
				throw(new Exception(strings[0] + classDir.getAbsolutePath()));
			}
		}
		
		return(resp);
	}
	
	public boolean writeBuildFile()
		throws Exception
	{
		String build =
			strings[61] + newline +
			strings[65] + newline +
			strings[59] + newline +
			strings[69] + newline +
			strings[64] + newline +
			strings[68] + newline +
			strings[66] + newline +
			strings[63] + newline +
			strings[62];
		
		return(writeFile(strings[60], strings[67], build, false));
	}
	
	public boolean writeLicense()
		throws Exception
	{
		String build =
			strings[55] + newline +
			strings[58] + newline;
			
		return(writeFile(strings[56], strings[57], build, false));
	}
	
	/**
	 * Copies the given resource to a local file.
	 */
	private void copyResource(String resource, String fileName)
		throws Exception
	{
		// getResourceAsStream resolves a name without a leading slash relative to this class's
		// package.
		InputStream is = this.getClass().getResourceAsStream(resource);
		
		File file = new File(baseDir, fileName);
		// Creates any missing parent directories so nested target paths can be written.
		file.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(file);
		
		StreamCopier.getInstance().copy(is, os);
		is.close();
		os.close();
	}
	
	/**
	 * Only a one-character input is XORed with 86 before decoding. Combined with decodeString's
	 * key of 108 at index 0, that character ends up XORed with 108 ^ 86, while longer inputs pass
	 * through unchanged.
	 */
	private static char[] toXorChars(String s)
	{
		char[] c = s.toCharArray();
		
		if (c.length < 2)
		{
			c[0] ^= 86;
		}
		
		return(c);
	}
	
	/**
	 * Decodes an encoded string by XOR with a repeating five-value key.
	 */
	private static String decodeString(char[] b)
	{
		// The key value depends on i % 5. For example, index 7 gives 7 % 5 = 2, so that char is
		// XORed with 69, and index 10 wraps back to 108.
		for (int i = 0, n = b.length; i < n; i++)
		{
			b[i] ^= (i % 5) == 0
				? 108
				: (i % 5) == 1
					? 46
					: (i % 5) == 2
						? 69
						: (i % 5) == 3
							? 118
							: 86;
		}
		
		// Interning makes equal decoded strings share a single instance.
		return(new String(b).intern());
	}
	
	// ========================================================================
	
	// Encoded string table
	private static String[] strings = new String[]
	{
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};
}
