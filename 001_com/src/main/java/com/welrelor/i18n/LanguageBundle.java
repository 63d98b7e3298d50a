/*
 * ResourceBundle backed by a map filled from UTF-8 key=value text, read through loadFile,
 * loadStream or loadReader. Each load replaces the entries, strips an optional byte order mark,
 * skips blank lines and '#' comments, and logs lines that lack '='. Keys that start with a $tag$
 * also feed a reverse map from the tag plus the value to the rest of the key, which getPrefixed
 * queries.
 */
package com.welrelor.i18n;

import com.welrelor.util.IteratorEnumeration;
import com.welrelor.util.LeveledLogger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

public class LanguageBundle extends ResourceBundle {
  private String languageCode;
  private String languageName;

  /**
   * Unlike entries, this map is never cleared, so reverse lookups from earlier loads remain.
   */
  private Map prefixMap = new HashMap();
  private Map entries = new java.util.HashMap();

  public Enumeration getKeys() {
    Iterator de = entries.keySet().iterator();
    return new IteratorEnumeration(de);
  }

  /**
   * Returns null for a missing key, which lets ResourceBundle's getObject try a parent bundle or
   * throw MissingResourceException.
   */
  protected Object handleGetObject(String key) {
    return entries.get(key);
  }

  public void loadFile(String filename) throws IOException {
    loadStream(new FileInputStream(filename));
  }

  public void loadStream(InputStream stream) throws IOException {
    InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
    // The finally block closes the reader, and with it the stream, even when parsing throws.
    try {
      loadReader(reader);
    } finally {
      reader.close();
    }
  }

  public String getPrefixed(String value) {
    return (String) prefixMap.get(value);
  }

  /** Load a language definition from a text stream of key=value lines.
  */
  public void loadReader(Reader in) throws IOException {
    entries.clear();

    int lineNumber = 0;
    BufferedReader reader = new BufferedReader(in);
    // The counter advances in the loop update, so it also counts skipped lines, and the line
    // numbers in messages start at zero.
    for (String line = reader.readLine(); line != null; line = reader.readLine(), lineNumber++) {
      line = line.trim();
      if (lineNumber == 0 && line.length() > 0 && line.charAt(0) == '\uFEFF')
        line = line.substring(1);

      if (line.length() > 0 && line.charAt(0) != '#') {
        int i = line.indexOf('=');
        if (i == -1) {
          LeveledLogger.getInstance().log(6, "Malformed line in language definition, at line " + lineNumber + ": missing = character in: " + line);
          continue;
        }
        // Splits at the first '=', so values may themselves contain '='.
        String key = line.substring(0, i).trim();
        String value = line.substring(i + 1).trim();

        // A value starting with $tag$ drops the tag; a key starting with $tag$
        // also maps the tag plus the value back to the rest of the key.

        if (value.length() > 0 && value.charAt(0) == '$') {
          i = value.indexOf('$', 1);
          if (i != -1)
            value = value.substring(i + 1);
        }

        entries.put(key, value);

        // Example: "$m$greet=Hi" stores entries["$m$greet"]="Hi" and prefixMap["$m$Hi"]="greet". A
        // key without a second '$' throws, leaving the earlier lines loaded.
        if (key.startsWith("$")) {
          int j = key.indexOf('$', 1);
          if (j == -1)
            throw new RuntimeException("Malformed line in language definition, at line " + lineNumber + ": expected a second $ character in key");
          String prefix = key.substring(0, j + 1);
          String rest = key.substring(j + 1);

          String prefixed = prefix + value;
          prefixMap.put(prefixed, rest);
        }
      }
    }
  }

  public String getLanguageCode() {
    return languageCode;
  }

  /**
   * Returns the languageName.
   * @return String
   */
  public String getLanguageName() {
    return languageName;
  }

  public LanguageBundle(String code, String name) {
    languageName = name;
    languageCode = code;
  }
}
