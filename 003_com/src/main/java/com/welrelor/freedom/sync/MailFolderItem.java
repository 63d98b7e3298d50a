/*
 * Mail folder record that only reports schema version 13 on top of MailFolder, with constructors
 * passing straight through.
 */
package com.welrelor.freedom.sync;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.MailFolderDatum;

public class MailFolderItem extends MailFolder {
   @Override
   protected int schemaVersion() {
      return 13;
   }

   public MailFolderItem() {
   }

   public MailFolderItem(MailFolderDatum folder, UserAccount user) throws Exception {
      super(folder, user);
   }
}
