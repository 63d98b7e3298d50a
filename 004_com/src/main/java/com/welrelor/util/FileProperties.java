package com.welrelor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Properties loaded from a file. Nested files are
 * resolved relative to the directory of that file.
 */
public class FileProperties extends ExpandingProperties {
    /** the name of the file loaded for these properties */
 private String path;

  private static String[] strings = new String[7];
  static {
    strings[0] = decrypt(toXorChars(""));
    strings[1] = decrypt(toXorChars(""));
    strings[2] = decrypt(toXorChars(""));
    strings[3] = decrypt(toXorChars(""));
    strings[4] = decrypt(toXorChars(""));
    strings[5] = decrypt(toXorChars(""));
    strings[6] = decrypt(toXorChars(""));
  }
  /**
   * Constructs an empty, unassociated properties file.
   */
  private FileProperties() {
  }

  /**
   * Constructs a FileProperties instance from the given file.
   *
   * @param path the path of the file to be loaded
   * @exception Exception if anything goes wrong
   */
  public FileProperties(String path) throws Exception {
    loadFile(path);
  }

  /**
   * Constructs a FileProperties instance with runtime command-line
   * parameterization.
   *
   * @param args the command line arguments
   * @exception Exception if anything goes wrong
   */
  public FileProperties(String [] args) throws Exception {
    boolean debugging = false;
    String path = null;
    boolean found = false;
    int len = args.length;
    for (int i = 0; i < len && !found; ++i) {
      if (args[i].startsWith(strings[4])) {
        path = args[i].substring(5);
        if (path.length() == 0)
          throw new Exception(strings[3]);
        found = true;
      }
      if (debugging)
        break;
    }
    if (!found)
      throw new Exception(strings[5]);
    loadFile(path);
  }
  protected TypedProperties newInstance() {
    return new FileProperties();
  }
  /**
   * @return a description of the file and line being read
   */
  protected String describeLine() {
    return strings[1] + path + strings[0] + getLine() + ')';
  }

  /**
   * Loads the named nested property file into a new
   * map of properties.
   *
   * @param fileName a name, possibly a relative path, to be loaded
   *   in self's namespace
   * @param mustExist if the file must exist
   * @return the map of properties that were loaded
   * @exception Exception an error occurred
   */
  protected ExpandingProperties loadIncluded(String fileName, boolean mustExist)
      throws Exception {
    File f = resolveRelative(fileName);
    String filePath = f.getAbsolutePath();
    if (!f.exists()) {
      if (mustExist)
        throw new Exception(FileProperties.strings[2] + filePath);
      // the file is optional
      return new FileProperties();
    }
    else
      return new FileProperties(filePath);
  }

  private File resolveRelative(String fileName) throws Exception {
    String parent = new File(path).getParent();
    return new File(parent, fileName);
  }
  /**
   * Gets the input stream for the named nested file.
   *
   * @param fileName the name of the file whose stream is to be opened
   * @exception Exception the stream could not be opened for some reason
   * @return the input stream for the included file
   */
  public InputStream openStream(String fileName) throws Exception {
    File f = resolveRelative(fileName);
    return new FileInputStream(f);
  }

  /**
   * Loads the properties from the named file.
   * @param fileName the file's path or name
   * @exception IOException an error occurred reading the file
   */
  public void loadFile(String fileName) throws IOException {
    InputStream is = new FileInputStream(fileName);
    this.path = fileName;
    if (fileName.endsWith(strings[6]))
      is = new XorInputStream(is);

    load(is);
    is.close();
  }

  public String getPath() {
    return path;
  }
    /**
     * Decodes a string hidden by a position-dependent xor.
     */
    private static char[] toXorChars(String s) {
      char [] chars = s.toCharArray();
      if (chars.length < 2)
        chars[0] ^= 0x45;
      return chars;
    }
    private static String decrypt(char [] chars) {
      for (int i = 0, limit = chars.length; i < limit; ++i) {
        int key;
        switch (i % 5) {
          case 0: key = 115; break;
          case 1: key = 68; break;
          case 2: key = 54; break;
          case 3: key = 16; break;
          default: key = 69; break;
        }
        chars[i] ^= key;
      }
      return new String(chars).intern();
    }

}
