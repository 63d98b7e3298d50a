/*
 * Wraps a File as a FileSource, adding no state or behaviour of its own.
 */
package com.welrelor.mail.delivery;

import java.io.File;

class KeyFileSource extends FileSource {

  KeyFileSource(File file) {
    super(file);
  }

}
