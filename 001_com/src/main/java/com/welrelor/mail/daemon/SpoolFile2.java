/*
 * FileQueueItem wrapper for a spool file, passed to OutboundDelivery.
 */
package com.welrelor.mail.daemon;

import java.io.File;

class SpoolFile2 extends FileQueueItem {
  SpoolFile2(File p) {
    super(p);
  }
}
