package com.welrelor.util;

import com.welrelor.oldutil.OlderThanFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;

/** Basic file utility class. 
 */
public class FileUtils
{
	public static boolean deleteRecursively(File f) throws SecurityException
	{
		if(!f.exists())
		{
			return true;
		}

		boolean success = true;

		if(f.isFile())
		{
			success = f.delete();
		}

		if(f.isDirectory())
		{
			String[] contents = f.list();

			if(contents == null)
			{
				success = false;
			}
			else
			{
				int l = contents.length;

				for(int i = 0; i < l ; i++ )
				{
					success &= deleteRecursively(new File(f, contents[i]));
				}
			}

			if(success)
			{
				success = f.delete();
			}
		}

		return success;
	}

	/** Returns a string that is the path to the given file, minus the file extension. The prefix is the full path.
	 */
	public static String removeExtension(String path)
	{
		int extension = path.lastIndexOf('.');

		if(extension == -1)
		{
			return path;
		}

		return path.substring(0, extension);
	}


	/** Returns a string that is the extension of the last component of the path, minus the prefix. E.g.
	 * "image.gif" -> "gif", "image" -> null, "this.file.tgz" -> "tgz".
	 */
	public static String getExtension(String path)
	{
		int extension = path.lastIndexOf('.');

		if(extension == -1)
		{
			return null;
		}

		return path.substring(extension + 1);
	}

	public static boolean deleteRecursively(String path) throws SecurityException
	{
		return deleteRecursively(new File(path));
	}

	/** Copies the filesystem object beneath pathSource to name pathDestination, expanding any directories recursively.
	 * Attempts to create intermediate paths if missing.
	 * @throws IOException if the copy fails.
	 */
	public static void copy(String pathSource, String pathDestination) throws IOException
	{
		File source = new File(pathSource);
		File destination = new File(pathDestination);
		copyRecursively(source, pathSource, destination, pathDestination);
	}

	/** Copies the filesystem object beneath pathSource to name pathDestination, expanding any directories recursively.
	 * Attempts to create intermediate paths if missing.
	 * @throws IOException if the copy fails.
	 */
	public static void copy(File source, File destination) throws IOException
	{
		copyRecursively(source, source.getAbsolutePath(), destination, destination.getAbsolutePath());
	}

	private static void copyRecursively(File source, String pathSource, File destination, String pathDestination)
																				throws IOException
	{
		if(!source.exists())
		{
			throw new IOException(strings[6] + source);
		}

		if(source.isDirectory())
		{
			destination.mkdirs();

			if(!destination.exists())
			{
				throw new IOException(mkdirErrorPrefix + destination.getAbsolutePath());
			}

			String[] contents = source.list();

			if(contents == null)
			{
				//nothing here
			}
			else
			{
				int l = contents.length;

				pathSource += File.separator;
				pathDestination += File.separator;

				for(int i = 0; i < l; i++)
				{
					copy(pathSource + contents[i], pathDestination + contents[i]);
				}
			}
		}

		if(source.isFile())
		{
			//make sure the destination's parent directory exists
			File parent = new File(destination.getParent());

			parent.mkdirs();

			if(!parent.exists())
			{
				throw new IOException(mkdirErrorPrefix + parent.getAbsolutePath());
			}

			FileInputStream in = null;
			FileOutputStream out = null;

			try
			{
				in = new FileInputStream(source);
				out = new FileOutputStream(destination);

				StreamCopier.copyStream(in, out);
			}
			finally
			{
				if(in != null)
				{
					try
					{
						in.close();
					}
					catch(IOException ioe)
					{
						LogFacade.logError(2, ioe);
					}
				}

				if(out != null)
				{
					try
					{
						out.close();
					}
					catch(IOException ioe)
					{
						LogFacade.logError(2, ioe);
					}
				}
			}
		}
	}

	private static final String mkdirErrorPrefix = decode(stringToChars(""));
	private static String[] strings = 
	{
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars("")),
		decode(stringToChars(""))
	};

	/** Places the given path under a name.
	 */
	public static void rename(String pathOld, String pathNew) throws Exception
	{
		File f = new File(pathOld);

		if(!f.renameTo(new File(pathNew)))
		{
			throw new IOException(strings[1] + pathOld + strings[0] + pathNew);
		}
	}

	/** Deletes files older than a certain date.  It is not an error if there are no files older than the given date.
	 */
	public static void deleteOlderThan(File parent, long age) throws Exception
	{
		OlderThanFilter filter = new OlderThanFilter(age);
		File[] files = parent.listFiles(filter);

		for(int i = 0; i < files.length; i++)
		{
			deleteRecursively(files[i]);
		}
	}

	public static final long KILOBYTE = 1024;
	public static final long MEGABYTE = KILOBYTE * KILOBYTE;

	/** Sort by date, ascending. */
	public static final int ORDER_ASCENDING = 1;

	/** Sort by date, descending. */
	public static final int ORDER_DESCENDING = 2;

	private static Comparator ascendingByDate =
			new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					long d1 = ((File)o1).lastModified();
					long d2 = ((File)o2).lastModified();

					if(d1 < d2)
					{
						return -1;
					}
					else if(d1 > d2)
					{
						return 1;
					}

					return 0;
				}
			};

	private static Comparator descendingByDate =
			new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					long d1 = ((File)o1).lastModified();
					long d2 = ((File)o2).lastModified();

					if(d1 < d2)
					{
						return 1;
					}
					else if(d1 > d2)
					{
						return -1;
					}

					return 0;
				}
			};

	/** Returns a file comparator which compares files by last modified date in the given order.
	 */
	public static Comparator getComparator(int order)
	{
		switch(order)
		{
			case ORDER_ASCENDING:
			{
				return ascendingByDate;
			}

			case ORDER_DESCENDING:
			{
				return descendingByDate;
			}

			default:
			{
				throw new IllegalArgumentException();
			}
		}
	}

	/** Ensure that all directories to the absolute path of the specified file exist.
	 */
	public static void ensureDirectory(File dir) throws IOException
	{
		if(!createDirectory(dir))
		{
			throw new IOException(strings[2] + dir.getAbsolutePath());
		}
	}

	public static boolean createDirectory(File dir)
	{
		if(dir.exists())
		{
			if(!dir.isDirectory())
			{
				return false;
			}

			return true;
		}

		if(!dir.mkdirs())
		{
			try
			{
				Thread.sleep(3000);
			}
			catch(InterruptedException ex)
			{
			}

			if(!dir.mkdirs())
			{
				//but wait...
				try
				{
					Thread.sleep(7000);
				}
				catch(InterruptedException ex)
				{
				}

				return dir.mkdirs();
			}
		}

		return true;
	}

	/** Ensure that a file is deleted. Does nothing if the file doesn't exist.
	 * This program will wait a moment and retry if a delete operation fails.
	 */
	public static void ensureDeleted(File f) throws IOException
	{
		if(!deleteWithRetry(f))
		{
			throw new IOException(strings[7] + f.getAbsolutePath());
		}
	}

	/** Deletes the file, retrying twice after a pause if the delete fails.
	 */
	public static boolean deleteWithRetry(File f)
	{
		if(!deleteRecursively(f))
		{
			try
			{
				Thread.sleep(3000);
			}
			catch(InterruptedException ex)
			{
			}

			if(!deleteRecursively(f))
			{
				//but wait...
				try
				{
					Thread.sleep(7000);
				}
				catch(InterruptedException ex)
				{
				}

				return deleteRecursively(f);
			}
		}

		return true;
	}

	/** Renames the file, retrying twice after a pause if the rename fails.
	 */
	public static boolean renameWithRetry(File src, File dest)
	{
		if(src.getAbsolutePath().equals(dest.getAbsolutePath()))
		{
			return true;//nothing to do
		}

		if(!src.renameTo(dest))
		{
			try
			{
				Thread.sleep(3000);
			}
			catch(InterruptedException ex)
			{
			}

			if(!src.renameTo(dest))
			{
				//but wait...
				try
				{
					Thread.sleep(7000);
				}
				catch(InterruptedException ex)
				{
				}

				return src.renameTo(dest);
			}
		}

		return true;
	}

	/** Renames 'src' to 'dest', throws an exception if the rename fails.
	 * Waits 3 and 7 seconds before giving up.
	 * @throws IOException if the rename fails.
	 */
	public static void renameOrThrow(File src, File dest)throws IOException
	{
		if(!renameWithRetry(src, dest))
		{
			throw new IOException(strings[5] + src.getAbsolutePath() + strings[0] + dest.getAbsolutePath() +
									strings[4] + src.exists() + strings[3] + dest.exists() + "");
		}
	}

	/** Replaces all illegal chars in the file name as defined by illegalChars array.
	 */
	public static String replaceIllegalChars(String name, char newChar)
	{
		if(name != null)
		{
			for(int x=0; x < illegalChars.length; x++)
			{
				name = name.replace(illegalChars[x], newChar);
			}
		}

		return name;
	}

	/** list of characters that are illegal for filenames for *SOME* platforms
	 */
	public static final char[] illegalChars = new char[]
 { };

	private static char[] stringToChars(String encoded)
	{
		char[] chars = encoded.toCharArray();

		if(chars.length < 2)
		{
			chars[0] = (char)(chars[0] ^ 0x26);
		}

		return chars;
	}

	//XORs each character with a repeating five-value key
	private static String decode(char[] charArray)
	{
		int len = charArray.length;

		for(int i = 0; i < len; i++)
		{
			int ch = charArray[i];
			switch(i % 5)
			{
				case 0: ch = (ch ^ 0x73); break;
				case 1: ch = (ch ^ 0x14); break;
				case 2: ch = (ch ^ 0x46); break;
				case 3: ch = (ch ^ 0x39); break;
				default: ch = (ch ^ 0x26);break;
			}

			charArray[i] = (char)ch;
		}

		return new String(charArray).intern();
	}

}
