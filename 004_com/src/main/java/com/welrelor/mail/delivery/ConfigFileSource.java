/*
 * Wraps a File as a FileSource, adding no state or behaviour of its own.
 */
package com.welrelor.mail.delivery;

import java.io.File;

class ConfigFileSource extends FileSource {

  ConfigFileSource(File file) {
    super(file);
  }

}
