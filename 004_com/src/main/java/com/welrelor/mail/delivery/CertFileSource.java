/*
 * Wraps a File as a FileSource, adding no state or behaviour of its own.
 */
package com.welrelor.mail.delivery;

import java.io.File;

class CertFileSource extends FileSource {

  CertFileSource(File file) {
    super(file);
  }

}
