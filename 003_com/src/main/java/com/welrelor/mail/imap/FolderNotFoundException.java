/*
 * Checked exception carrying only a message; ImapFolder.getLocalDirectory throws it when the
 * folder's directory cannot be found.
 */
package com.welrelor.mail.imap;

public class FolderNotFoundException extends Exception {
   public FolderNotFoundException(String s) {
      super(s);
   }
}
