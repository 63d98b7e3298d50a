/*
 * Task that deletes one file when executed; the result of File.delete is ignored, so a file that
 * cannot be deleted goes unreported.
 */
package com.welrelor.freedom.cache;

import com.welrelor.util.Task;

import java.io.File;

/**
 * A deletion task.
 */
class MailSource$0 implements Task {
   final File fileToBeDeleted;
   final MailSource outer;

   MailSource$0(MailSource mailsource, File file) {
      outer = mailsource;
      fileToBeDeleted = file;
   }

   public void execute() throws Exception {
      fileToBeDeleted.delete();
   }
}
