/*
 * Holds one File, set at construction and read back through getFile, as a Connection2
 * implementation.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.Connection2;

import java.io.File;

class FileSource implements Connection2 {

  private File file;

  FileSource(File file2) {
    file = file2;
  }

  File getFile() {
    return file;
  }
}
