/*
 * Adds eight key-value entries both to the server properties and to the file they were loaded
 * from. Each entry is written through a PropertyFileEditor and then put into the in-memory
 * TypedProperties. Nothing is written if key S[2] is already set, if the properties are not
 * FileProperties, or if the file is missing or is not named S[0]. apply assigns the storage and
 * writer fields that storeEntry uses.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.FileProperties;
import com.welrelor.util.PropertyFileEditor;
import com.welrelor.util.TypedProperties;

import java.io.File;

/**
 * If a property is not yet set and the properties were loaded from a file
 * with the expected name, writes a set of entries both to that file and to
 * the loaded properties.
 */
public class Patch20031229
 implements Patch {
  
  public void apply(ServerContext ctx) throws Exception {
    ctx.getErrorLogger().logMessageAt(1,
        S[3]);
    
    this.storage = ctx.getProperties();
    // S[2] is also the first key written below, so after one successful run this check returns
    // early and later runs write nothing.
    if (this.storage.getStringChecked(S[2], false) != null)
      return;
    else if (!(this.storage instanceof FileProperties))
      return;
    
    String settingsPath = ((FileProperties)this.storage).getPath();
    File file = new File(settingsPath);
    // Only an existing file with the expected name is edited.
    if (!file.exists() || !file.getName().equals(S[0]))
      return;
    
    this.writer = new PropertyFileEditor(file);
    // S[7] is stored under two keys, S[2] and S[6], and S[1] under two keys, S[8] and S[12].
    storeEntry(S[2], S[7]);
    storeEntry(S[8], S[1]);
    storeEntry(S[13], S[9]);
    storeEntry(S[5], S[15]);
    storeEntry(S[10], S[4]);
    storeEntry(S[14], S[11]);
    storeEntry(S[6], S[7]);
    storeEntry(S[12], S[1]);
  }
  
  /**
   * Both fields are assigned in apply before any storeEntry call; storeEntry would fail if they
   * were unset.
   */
  private TypedProperties storage;
  private PropertyFileEditor writer;
  
  /**
   * Writes the file first; if setEntry throws, that key keeps its old in-memory value and apply
   * stops before the remaining entries.
   */
  private void storeEntry(String k, String v) throws Exception {
    this.writer.setEntry(k, v);
    this.storage.put(k, v);
  }
  
  private static String[] S = {
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars("")),
      decrypt(toChars(""))
  };
  
  private static char[] toChars(String s) {
    char[] a = s.toCharArray();
    if (a.length < 2) a[0] ^= 0x12;
    return a;
  }
  
  /** Decodes a string by XOR with a repeating five-character key. */
  private static String decrypt(char[] e) {
    for (int i = 0, n = e.length; i < n; i++) {
      switch (i % 5) {
      case 1: e[i] ^= 0x78; break;
      case 2: e[i] ^= 0x22; break;
      case 4: e[i] ^= 0x12; break;
      case 0: e[i] ^= 0x4e; break;
      case 3: e[i] ^= 0x5; break;
      }
    }
    return new String(e).intern();
  }
}
