/*
 * Wraps a spool file as a FileQueueItem and adds nothing to its superclass.
 */
package com.welrelor.mail.daemon;

import java.io.File;

class SpoolFile extends FileQueueItem {

    SpoolFile(File file)
    {
        super(file);
    }

}
