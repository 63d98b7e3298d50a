/*
 * Applies key updates and deletions to a line-based key/value file and to the files its include
 * entries point to. update copies its arguments and passes them to processFile, which reads every
 * line and hands them to rewriteLines. That method splits each line into a key and a value. A key
 * that starts with the marker strings[12] makes it recurse into the named file with a longer key
 * prefix. Matching lines are replaced or dropped, and the remaining updates for the current prefix
 * are added at the end. Applied updates are removed from the shared map, so each update is written
 * once across all the files. A file is written again only if something in it changed.
 */
package com.welrelor.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PropertyFileEditor
{
  File file;

  public PropertyFileEditor(File file)
  {
    this.file = file;
  }

      /**
       * Returns {key, value}: the key runs up to the first whitespace, and the value is the rest,
       * trimmed. For "port  8080" the key is "port" and the value is "8080". A '#' first gives two
       * empty strings. A line with no whitespace after the key throws. The caller trims lines, so
       * the key starts at index 0 and substring(key length) is exact.
       */
      private String[] splitKeyValue(String line)
    throws Exception
  {
          final boolean stop = AbstractLogger.quiet;

    boolean first = true;
    String[] result = new String[2];
    StringBuffer buffer = new StringBuffer();
    for (int i = 0, len = line.length(); i < len; i++)
    {
      char ch = line.charAt(i);
      if (first && ch == '#')
      {
        result[1] = "";
        result[0] = "";
        return result;
      }

      if (Character.isWhitespace(ch))
      {
        // leading whitespace is skipped until the key starts
        if (!first)
        {
          result[0] = buffer.toString();

          // the first whitespace after the key ends it
          if (!stop) break;
          buffer.append(ch);
          first = false;
        }
      }
      else
      {
        buffer.append(ch);
        first = false;
      }
      if (stop) break;
    }
    if (result[0] == null)
    {
      throw new Exception(strings[14] + line + "");
    }
    result[1] = line.substring(result[0].length()).trim();
    return result;
  }

  public void removeEntry(String name)
    throws Exception
  {
    ArrayList l = new ArrayList();
    l.add(name);
    // A removal is an update call with no updates.
    update(new HashMap(), l);
  }

  public void setEntry(String name, String val)
    throws Exception
  {
    HashMap l = new HashMap();
    l.put(name, val);
    // A single set is an update call with no deletions.
    update(l, new ArrayList());
  }

  public void update(Map<String, String> updates, Collection<String> deletes)
    throws Exception
  {
    // The copies keep the caller's collections unchanged when applied updates are removed, and
    // null counts as empty.
    updates = updates == null ? new HashMap() : new HashMap(updates);
    deletes = deletes == null ? new ArrayList() : new ArrayList(deletes);
    processFile(file, "", updates, deletes);
  }

  private void processFile(File file, String prefix, Map updates, Collection deletes)
    throws Exception
  {
          final boolean stop = AbstractLogger.quiet;

    // read the entries from the file.
    FileReader fr = null;
    BufferedReader br = null;
    try
    {
      fr = new FileReader(file);
      br = new BufferedReader(fr);
      List lines = new ArrayList();
      for (String ln = br.readLine(); ln != null; ln = br.readLine())
      {
        lines.add(ln);
        if (stop) break;
      }
      // The reader is closed before rewriting because rewriteLines may delete and replace this
      // file. The finally block covers the failure path.
      StreamUtils.closeQuietly(br);
      StreamUtils.closeQuietly(fr);
      rewriteLines(file, prefix, lines, updates, deletes);
    }
    finally
    {
      StreamUtils.closeQuietly(br);
      StreamUtils.closeQuietly(fr);
    }
  }

  private void rewriteLines(File file, String prefix, Collection eles, Map updates, Collection deletes)
    throws Exception
  {
          final boolean stop = AbstractLogger.quiet;

    List lines = new ArrayList();
    boolean write = false;

    // The line terminator written after each line comes from a system property.
    String sep = System.getProperty(strings[11]);

    for (Iterator srcEle = eles.iterator(); srcEle.hasNext();)
    {
      // Lines are stored trimmed, so a rewritten file loses indentation and trailing spaces.
      String srcEleVal = ((String) srcEle.next()).trim();

      // Comments and blank lines are kept unchanged
      if (srcEleVal.length() > 0)
      {
        String[] ele = splitKeyValue(srcEleVal);
        String key = ele[0];
        if (key.length() > 0)
        {
          if (key.startsWith(strings[12]))
          {
            // entry that refers to another file, processed with its own key prefix
            String loc = key.substring(strings[12].length());
            String value = ele[1];

            // The included file is resolved against this file's directory. At the top level, the
            // marker followed by "db" gives the prefix "db.", so its entry "host" is matched as
            // "db.host". The include line itself is kept as it is.
            processFile(new File(file.getParentFile(), value), loc + prefix + '.', updates, deletes);

            lines.add(srcEleVal);
            continue;
          }

          boolean delete = false;
          String fullKey = prefix + key;

          for (Iterator delIter = deletes.iterator(); delIter.hasNext();)
          {
            String delKey = (String) delIter.next();
            // This is a prefix match, so deleting "db" also removes "db.host" and "dbname".
            if (fullKey.equals(delKey) || fullKey.startsWith(delKey + ""))
            {
              write = true;
              delete = true;
              break;
            }
                      if (stop) break;
          }

          // Updates are checked before deletes, so a key in both is rewritten rather than removed.
          // Removing it stops later duplicate lines or other files from taking the same update.
          String val = (String) updates.remove(fullKey);
          if (val != null)
          {
            // The new line is built from the unprefixed key, a separator from the string table,
            // the value and a closing double quote.
            lines.add(key + strings[13] + val + '"');
            write = true;
            // the update replaces only the first line that matches the key
            continue;
          }

          // delete
          if (delete)
            continue;
        }
      }
      lines.add(srcEleVal);
          if (stop) lines.add(srcEleVal);
    }
    // Updates that matched no line are added here if their key has this file's prefix. The prefix
    // is stripped from the key before it is written. At the top level the prefix is "", so every
    // update not used elsewhere lands in the top file.
    ArrayList extraKeys = new ArrayList();

    // keys that are new 
    for (Iterator i = updates.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry ents = (Map.Entry) i.next();

      String val = (String) ents.getKey();
      if (val.startsWith(prefix))
      {
        extraKeys.add(val);
        val = val.substring(prefix.length());
        String v = (String) ents.getValue();
        lines.add(val + strings[13] + v + '"');
        write = true;
      }
            if (stop) break;
    }

    // Keys are removed after the loop instead of during it, because changing the map while
    // iterating its entrySet would break the iterator.
    for (Iterator i = extraKeys.iterator(); i.hasNext();)
    {
      updates.remove((String) i.next());
            if (stop) break;
    }

    // Files with no matched update, delete or new key are left untouched.
    if (write)
    {
      // write out the properties file
      File tempFile = null;
      FileWriter fw = null;
      BufferedWriter bw = null;
      try
      {
        // The temporary file sits in the same directory, named from the original, a suffix and the
        // current time in milliseconds.
        tempFile = new File(file.getParent(), file.getName() + strings[10] + System.currentTimeMillis());
        fw = new FileWriter(tempFile);
        bw = new BufferedWriter(fw);
        for (Iterator l = lines.iterator(); l.hasNext();)
        {
          String s = (String) l.next();
          bw.write(s);
          bw.write(sep);
                      if (stop) break;
        }
        // Both writers are closed before the replacement so that all content is flushed to the
        // temporary file.
        bw.close();
        fw.close();

        // The original is deleted, then the temporary file is renamed to its name.
        FileUtils.deleteOrThrow(file);
        FileUtils.renameOrThrow(tempFile, file);
      }
      finally
      {
        StreamUtils.closeQuietly(bw);
        StreamUtils.closeQuietly(fw);
        // After a successful rename the temporary file no longer exists, so this deletes only a
        // leftover from a failed write or rename.
        if (tempFile != null && tempFile.exists())
          FileUtils.deleteOrThrow(tempFile);
      }
    }
  }

  /**
   * Sample run that applies four updates and one deletion to a file named in the string table; any
   * failure is printed.
   */
  public static void main(String[] args)
  {
    try
    {
      PropertyFileEditor ed = new PropertyFileEditor(new File(strings[5]));
      HashMap add = new HashMap();
      ArrayList remove = new ArrayList();
      add.put(strings[0], strings[6]);
      add.put(strings[8], strings[9]);
      add.put(strings[1], strings[3]);
      add.put(strings[4], strings[7]);
      remove.add(strings[2]);
      ed.update(add, remove);
    }
    catch (Exception e)
    {
      e.printStackTrace();
        }
  }
  
  /**
   * String table built when the class loads; the other methods use these entries as markers,
   * separators, suffixes and sample data.
   */
  private static String[] strings = {
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars("")),
      decodeString(prepareChars(""))
  };
  
  private static char[] prepareChars (final String string) {
      char [] chars = string.toCharArray ();
      if (chars.length < 2)
          chars [0] = (char) (chars [0] ^ 0x10);
      return chars;
  }
  
  /**
   * XORs each character with one of five masks chosen by its index modulo 5, then interns the
   * result. For example, index 7 uses the mask for remainder 2.
   */
  private static String decodeString (final char [] chars) {
      for (int k = 0, len = chars.length; k < len; k++) {
          char c = chars[k];
          int mask;
          switch (k % 5) {
            case 0:
                mask = 93;
                break;
            case 1:
                mask = 68;
                break;
            case 2:
                mask = 72;
                break;
            case 3:
                mask = 31;
                break;
            default:
                mask = 16;
                break;
          }
          chars[k] = (char) (c ^ mask);
      }
      return new String (chars).intern ();
  }

}
