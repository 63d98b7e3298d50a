/*
 * Task that sends one alert, built from the captured sender and subject, to the owner of each
 * listed folder and to every user the ShareService links to that folder. Folders are looked up by
 * id through MailService with the captured user's key, and the same Alert object is passed to
 * every recipient.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.common.Alert;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.service.AlertService;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.service.ShareService;
import com.welrelor.freedom.sync.MailFolder;
import com.welrelor.util.Task;

import java.util.Iterator;
import java.util.List;

/**
 * A task not destined to delete any file but just to notify
 * users.
 */
class MailSource$3 implements Task {
   private static String STRINGS[] = { decode(prepare("")), decode(prepare("")), decode(prepare("")) };
   final String from;
   final String subject;
   /**
    * Holds Long folder ids; any other element type fails the cast in execute.
    */
   final List folderIdsWithCopy;
   final UserAccount user;
   final MailSource outer;

   MailSource$3(MailSource mailsource, String s, String s1, List list, UserAccount useraccount) throws Exception {
      outer = mailsource;
      from = s;
      subject = s1;
      folderIdsWithCopy = list;
      user = useraccount;
   }

   public void execute() throws Exception {
      Alert note = new Alert(1, STRINGS[1], STRINGS[0] + from + STRINGS[2] + subject);
      Iterator iterator = folderIdsWithCopy.iterator();
      // The do/while with break runs once per id, so an empty list sends nothing.
      do {
         if (!iterator.hasNext()) {
            break;
         }
         Long folderid = (Long)iterator.next();
         // the owner of the folder is notified
         MailFolder mailfolder = MailService.instance.getFolder(user.getUserKey(), folderid.longValue(), 1);
         // Recipients are not deduplicated: a user reached through several folders, or as both
         // owner and linked user, is alerted each time.
         AlertService.instance.alert(mailfolder.getOwner(), note);
         // Alert-notifications will also be sent to other users which have got access to that mail folder
         Iterator iterator1 = ShareService.instance.getLinkingUsers(mailfolder, 13, 1);
         do {
            if (!iterator1.hasNext()) {
               break;
            }
            UserAccount useraccount2 = (UserAccount)iterator1.next();
            AlertService.instance.alert(useraccount2, note);
         } while (true);
      } while (true);
   }
   private static char[] prepare(String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2) {
         chars[0] = (char) (chars[0]^'[');
      }
      return chars;
   }
   private static String decode(char[] chars) {
      // Each char is XORed with one of five keys picked by its index modulo 5; interning lets
      // equal results share one instance.
      for(int i = 0, n = chars.length; i < n; i++) {
         switch(i%5) {
            case 0: chars[i] = (char) (chars[i]^'\035');
                    break;
            case 1: chars[i] = (char) (chars[i]^'%');
                    break;
            case 2: chars[i] = (char) (chars[i]^'j');
                    break;
            case 3: chars[i] = (char) (chars[i]^'J');
                    break;
            default: chars[i] = (char) (chars[i]^'[');
         }
      }
      return (new String(chars)).intern();
   }
}
