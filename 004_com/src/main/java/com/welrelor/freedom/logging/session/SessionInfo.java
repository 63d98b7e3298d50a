/*
 * Snapshot of a UserDomain taken at construction, storing the name from getName4 and, as
 * startTime, the value of getId; exceptions from either call propagate.
 */
package com.welrelor.freedom.logging.session;

import com.welrelor.freedom.user.UserDomain;

public class SessionInfo {
   private String username;
   private long startTime;

   SessionInfo(UserDomain domain) throws Exception {
      this.username = domain.getName4();
      this.startTime = domain.getId();
   }

   public String getUsername() {
      return this.username;
   }

   public long getStartTime() {
      return this.startTime;
   }
}
