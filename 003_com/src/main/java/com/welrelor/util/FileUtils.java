/*
 * Gathers static file-system helpers: recursive delete and copy, extension handling, moves,
 * age-based cleanup, timestamp comparators and character replacement in names. The delete, mkdirs
 * and rename helpers each try up to three times, pausing three and then seven seconds, and
 * deleteOrThrow, renameOrThrow and ensureDirectory turn a final failure into an IOException naming
 * the path. Moves first try File.renameTo and fall back to copying and deleting only when the two
 * absolute paths begin differently. Error texts come from messages and dirErrorPrefix, both filled
 * by static initializers.
 */
package com.welrelor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;

import com.welrelor.oldutil.OlderThanFilter;

public class FileUtils
{
  /**
   * Prefix of the IOException thrown when copyRecursive cannot create a target directory.
   */
  private static final String dirErrorPrefix;
  private static Comparator modifiedAsc;
  private static Comparator modifiedDesc;
  public static final char[] replaceChars;
  public static final int SORT_ASC = 1;
  public static final int SORT_DESC = 2;
  public static final long KILOBYTE = 1024L;
  public static final long MEGABYTE = 1048576L;
  
  public static boolean deleteRecursive(File file) throws SecurityException
  {
    // A missing path counts as already deleted.
    if (!file.exists())
      return true;

    boolean ok = true;

    if (file.isFile())
    {
      ok = file.delete();
    }

    if (file.isDirectory())
    {
      // The non-short-circuit & gives every child a delete attempt even after one fails; the
      // directory itself is deleted only if all of them succeeded.
      String[] files = file.list();
      if (files == null)
        ok = false;
      else
        for (int i = 0; i < files.length; i++)
          ok = ok & deleteRecursive(new File(file, files[i]));

      if (ok)
        ok = file.delete();
    }

    return ok;
  }

  public static String getExtension(String filename)
  {
    if (filename == null)
      return null;

    // Only the last dot counts: "a.tar.gz" gives "gz", "name." gives an empty string, and a name
    // with no dot gives null.
    int lastDot = filename.lastIndexOf('.');

    if (lastDot == -1)
      return null;

    return filename.substring(lastDot+1);
  }

  public static String removeExtension(String filename)
  {
    int lastDot = filename.lastIndexOf('.');
    
    if (lastDot == -1)
      return filename;

    // Cuts at the last dot, so "a.tar.gz" becomes "a.tar".
    return filename.substring(0, lastDot);
  }

  public static boolean deleteRecursive(String filename) throws SecurityException
  {
    return FileUtils.deleteRecursive(new File(filename));
  }

  public static void copy(String src, String targ) throws IOException
  {
    File srcFile = new File(src);
    File targFile = new File(targ);

    copyRecursive(srcFile, src, targFile, targ);
  }

  public static void copy(File src, File targ) throws IOException
  {
    copyRecursive(src, src.getAbsolutePath(), targ, targ.getAbsolutePath());
  }

  private static void copyRecursive(File srcFile, String src, File targFile, String targ) throws IOException
  {
    if (!srcFile.exists())
      throw new IOException(messages[7] + srcFile);

    if (srcFile.isDirectory())
    {
      targFile.mkdirs();

      // mkdirs returns false for a directory that already exists, so success is judged by exists
      // instead.
      if (!targFile.exists())
        throw new IOException(dirErrorPrefix + targFile.getAbsolutePath());

      String[] files = srcFile.list();
      if (files != null)
      {
        // Each child path is built from the string form and copied through copy(String, String),
        // which comes back into copyRecursive.
        src = src + File.separator;
        targ = targ + File.separator;

        for (int i = 0; i < files.length; i++)
        {
          copy(src + files[i],
               targ + files[i]);
        }
      }
    }

    if (srcFile.isFile())
    {
      // The target's parent is created first so a file can be copied into a tree that does not
      // exist yet.
      File dir = new File(targFile.getParent());
      dir.mkdirs();
      if (!dir.exists())
        throw new IOException(dirErrorPrefix + dir.getAbsolutePath());

      FileInputStream in = null;
      FileOutputStream out = null;
      try
      {
        in = new FileInputStream(srcFile);
        out = new FileOutputStream(targFile);
        StreamCopier.getInstance().copy(in, out);
      }
      finally
      {
        // Close failures are logged and swallowed, so an exception from opening or copying is the
        // one the caller sees.
        if (in != null)
          try
          {
            in.close();
          }
          catch (IOException e)
          {
            Log.logErrorAtLevel(2, e);
          }
        if (out != null)
          try
          {
            out.close();
          }
          catch (IOException e)
          {
            Log.logErrorAtLevel(2, e);
          }
      }
    }
  }

  private static boolean moveFile(File srcFile, File targFile)
  {
    if (!srcFile.renameTo(targFile))
    {
      String src = srcFile.getAbsolutePath();
      String targ = targFile.getAbsolutePath();
      
      // Example: with a source starting with '/', "/mnt/a/x" to "/home/x" differ in their first
      // four characters, "/mnt" against "/hom", so the tree is copied and the source deleted;
      // "/home/a" to "/home/b" share "/hom" and simply return false.
      if (src.length() > 4 &&
            src.charAt(0) == '/' &&
            targ.length() > 4 &&
            !targ.startsWith(src.substring(0, 4)))
      {
        // Rename failed and the paths start differently, so copy the
        // entire tree and then delete the original.
        try
        {
          copyRecursive(srcFile, src, targFile, targ);
          if (deleteRecursive(srcFile))
            return true;
          return false;
        }
        catch (IOException e)
        {
          return false;
        }
      }

      return false;
    }

    return true;
  }

  public static void move(String src, String targ) throws Exception
  {
    File srcFile = new File(src);
    File targFile = new File(targ);

    if (!moveFile(srcFile, targFile))
      throw new IOException(messages[4] + src + messages[2] + targ);
  }

  public static void deleteOlderThan(File dir, long time) throws Exception
  {
    // Only entries that the OlderThanFilter built from time accepts are deleted, each recursively;
    // the results are ignored.
    File[] files = dir.listFiles(new OlderThanFilter(time));

    for (int i = 0; i < files.length; i++)
      deleteRecursive(files[i]);
  }

  public static void pruneOlderThan(File dir, long time) throws Exception
  {
    File[] files = dir.listFiles();

    for (int i = 0; i < files.length; i++)
    {
      File file = files[i];
      // Directories are pruned bottom up: after recursing, one left with no entries is removed
      // whatever its own timestamp, while files go when lastModified is before time.
      if (file.isDirectory())
      {
        pruneOlderThan(file, time);

        File[] entries = file.listFiles();
        if (entries != null && entries.length == 0)
          deleteRecursive(file);
      }
      else if (file.lastModified() < time)
        deleteRecursive(file);
    }
  }

  public static Comparator getComparator(int type)
  {
    switch (type)
    {
      // SORT_ASC orders oldest modification first, SORT_DESC newest first; any other value is
      // rejected.
      case SORT_ASC:
        return modifiedAsc;
      case SORT_DESC:
        return modifiedDesc;
      default:
        throw new IllegalArgumentException();
    }
  }

  public static void ensureDirectory(File dir) throws IOException
  {
    if (!mkdirsWithRetry(dir))
      throw new IOException(messages[6] + dir.getAbsolutePath());
  }

  public static boolean mkdirsWithRetry(File dir)
  {
    // An existing plain file at the path gives false, since no directory can be made there.
    if (dir.exists())
      return dir.isDirectory();

    // The full retry can block the caller for over ten seconds; an interrupt during a pause is
    // swallowed and the next attempt runs at once.
    if (!dir.mkdirs())
    {
      // Try again twice, first after three seconds and finally after seven.
      try { Thread.sleep(3000); } catch (InterruptedException e) {}
      if (!dir.mkdirs())
      {
        try { Thread.sleep(7000); } catch (InterruptedException e2) {}
        return dir.mkdirs();
      }
    }

    return true;
  }

  public static void deleteOrThrow(File file) throws IOException
  {
    if (!deleteWithRetry(file))
      throw new IOException(messages[5] + file.getAbsolutePath());
  }

  // the methods above under the names that the newer server's callers use

  public static boolean deleteRecursively(File file) throws SecurityException
  {
    return deleteRecursive(file);
  }

  // empties a folder and keeps it (UserManager clears a user's store so)
  public static void clearDirectory(File dir) throws SecurityException
  {
    // Per-entry results are discarded, so entries that cannot be deleted remain without any error;
    // a null listing leaves everything as is.
    String[] files = dir.list();
    if (files != null)
      for (int i = 0; i < files.length; i++)
        deleteRecursive(new File(dir, files[i]));
  }

  public static void ensureDeleted(File file) throws IOException
  {
    deleteOrThrow(file);
  }

  public static String replaceIllegalChars(String s, char replacement)
  {
    return replaceChars(s, replacement);
  }

  public static boolean deleteWithRetry(File file)
  {
    if (!FileUtils.deleteRecursive(file))
    {
      // Try again twice, first after three seconds and finally after seven.
      try { Thread.sleep(3000); } catch (InterruptedException e) {}
      if (!FileUtils.deleteRecursive(file))
      {
        try { Thread.sleep(7000); } catch (InterruptedException e2) {}
        return FileUtils.deleteRecursive(file);
      }
    }

    return true;
  }

  public static boolean renameWithRetry(File oldFile, File newFile)
  {
    // Identical absolute paths count as done without touching the file system.
    if (oldFile.getAbsolutePath().equals(newFile.getAbsolutePath()))
      return true;

    if (!moveFile(oldFile, newFile))
    {
      // Try again twice, first after three seconds and finally after seven.
      try { Thread.sleep(3000); } catch (InterruptedException e) {}
      if (!moveFile(oldFile, newFile))
      {
        try { Thread.sleep(7000); } catch (InterruptedException e2) {}
        return moveFile(oldFile, newFile);
      }
    }

    return true;
  }

  public static void renameOrThrow(File oldFile, File newFile) throws IOException
  {
    if (!renameWithRetry(oldFile, newFile))
    {
      StringBuffer msg = new StringBuffer();
      msg.append(messages[3]).append(oldFile.getAbsolutePath()).append(messages[2]).append(newFile.getAbsolutePath());
      // Both existence flags go into the message to show which side of the failed rename is still
      // present.
      msg.append(messages[1]).append(oldFile.exists());
      msg.append(messages[0]).append(newFile.exists());
      
      throw new IOException(msg.append("").toString());
    }
  }
  
  public static String replaceChars(String s, char replacement)
  {
    if (s != null)
    {
      for (int i = 0; i < replaceChars.length; i ++)
      {
        // Each listed character is replaced in turn across the whole string; a null string comes
        // back as null.
        s = s.replace(replaceChars[i], replacement);
      }
    }
    return s;
  }

  static 
    {
		dirErrorPrefix = xorDecode(xorChars(""));
    }
    
  private static char[] xorChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2) {
          chars[0] ^= 0x53;
      }
      return chars;
  }
  
  private static String xorDecode(char[] chars) {
      int key = 0x53;
      // Each char is XORed with a key picked by its position modulo 5, and the result is interned.
      for (int i=0, n=chars.length; i < n; i++) {
          switch (i % 5) {
              case 0: key = 0x47; break;
              case 1: key = 0x68; break;
              case 2: key = 0x27; break;
              case 3: key = 0x8; break;
              default: key = 0x53;
          }
          chars[i] = (char)(chars[i] ^ key);
      }
      return new String(chars).intern();
  }

  static 
    {
        String[] s = new String[8];
        s[0] = xorDecode(xorChars(""));
        s[1] = xorDecode(xorChars(""));
        s[2] = xorDecode(xorChars(""));
        s[3] = xorDecode(xorChars(""));
        s[4] = xorDecode(xorChars(""));
        s[5] = xorDecode(xorChars(""));
        s[6] = xorDecode(xorChars(""));
        s[7] = xorDecode(xorChars(""));
        messages = s;
    }
  /**
   * Declared after the static block that fills it; as it carries no initializer, the array
   * assigned there is kept.
   */
  private static String[] messages;

  static
  {
    modifiedAsc = new Comparator()
    {
      public int compare(Object obj1, Object obj2)
      {
        // Elements must be File objects; timestamps are compared with < and > since a long
        // difference narrowed to int could flip sign.
        long tst1 = ((File)obj1).lastModified();
        long tst2 = ((File)obj2).lastModified();
        
        if (tst1 < tst2)
          return -1;
        else if (tst1 > tst2)
          return 1;
        else
          return 0;
      }
    };
    
    modifiedDesc = new Comparator()
    {
      public int compare(Object obj1, Object obj2)
      {
        long tst1 = ((File)obj1).lastModified();
        long tst2 = ((File)obj2).lastModified();
        
        if (tst1 < tst2)
          return 1;
        else if (tst1 > tst2)
          return -1;
        else
          return 0;
      }
    };
    
    replaceChars = new char[]{};
  }

}
