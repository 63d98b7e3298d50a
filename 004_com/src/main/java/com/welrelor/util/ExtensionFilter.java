package com.welrelor.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A FilenameFilter implementation that accepts files based on a specified
 * file extension (e.g., ".txt", ".jpg"). The filter is case-sensitive.
 */
public class ExtensionFilter implements FilenameFilter {
  private String extension;

  /**
   * Constructs a filter for a specific file extension.
   *
   * @param useExtension
   *            The file extension to match (e.g., "txt", "class"). Note: The
   *            dot (.) separating the name from the extension is handled
   *            internally by this class.
   */
  public ExtensionFilter(String useExtension) {
    extension = useExtension;
  }

  /**
   * Tests whether a given file should be included in a file list based on its
   * extension.
   *
   * @param dir
   *            The directory in which the file was found.
   * @param name
   *            The name of the file.
   * @return true if the file name ends with the specified extension
   *         (case-sensitive), false otherwise.
   */
  public boolean accept(File dir, String name) {
    int index = name.lastIndexOf('.');

    if ((index > -1) && name.substring(index + 1).equals(extension)) {
      return true;
    } else {
      return false;
    }
  }
}
