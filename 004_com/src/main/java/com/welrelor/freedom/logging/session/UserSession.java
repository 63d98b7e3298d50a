/*
 * Holds an account's login name and UserKey, both read once in the constructor; the static
 * firstOnly flag is shared with SessionLister, which reads and toggles it.
 */
package com.welrelor.freedom.logging.session;

import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.user.UserAccount;

public class UserSession {
   private String name;
   private UserKey userKey;
   public static boolean firstOnly;

   UserSession(UserAccount account) throws Exception {
      this.name = account.getLoginName();
      this.userKey = account.getUserKey();
   }

   public String getName() {
      return this.name;
   }

   public UserKey getUserKey() {
      return this.userKey;
   }
}
