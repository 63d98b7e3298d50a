package com.welrelor.util;

import java.io.File;

/**
 * Holds the directory, file name and label of a stored file.
 */
class StoredFile2 {

  /**
   * The directory holding the file.
   */
  private String directory;

  /**
   * The actual file name on the server.
   */
  private String fileName;

  /**
   * The label of the file.
   */
  private String label;

  /**
   * Constructor
   * 
   * @param directory
   *          The directory holding the file.
   * @param fileName
   *          The actual file name on the server.
   * @param label
   *          The label of the file.
   */
  StoredFile2(String directory, String fileName, String label) {
    this.directory = directory;
    this.fileName = fileName;
    this.label = label;
  }

  /**
   * Get the label.
   * 
   * @return the label of the file.
   */
  public String getLabel() {
    return label;
  }

  /**
   * Get the file name.
   * 
   * @return the name of the file on the server.
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * Get the file as a File object.
   * 
   * @return a File object for the file, or null if directory or file name is
   *         missing.
   */
  public File getFile() {
    if (null != directory && null != fileName) {
      return new File(directory + File.separator + fileName);
    } else {
      return null;
    }
  }
}
