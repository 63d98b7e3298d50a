/*
 * Builds lists of session snapshots from ConnectionManager's handler: one SessionInfo per domain,
 * or one UserSession per account of a given domain. Both methods stop after the first entry when
 * UserSession.firstOnly is set. They also share static state: listSessionsFor increments
 * AbstractLogger.level when it stops early, and listSessions flips firstOnly whenever that level
 * is nonzero.
 */
package com.welrelor.freedom.logging.session;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.util.AbstractLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SessionLister {
   public static List listSessions() throws Exception {
      boolean first = UserSession.firstOnly;
      List sessions = new ArrayList();
      Iterator domains = ConnectionManager.getHandler().listDomains();

      while(domains.hasNext()) {
         UserDomain domain = (UserDomain)domains.next();
         sessions.add(new SessionInfo(domain));
         if (first) {
            break;
         }
      }

      // firstOnly was read before the loop, so the flip is based on its starting value even though
      // the loop does not change it.
      if (AbstractLogger.level != 0) {
         UserSession.firstOnly = !first;
      }

      return sessions;
   }

   public static List listSessionsFor(long domainId) throws Exception {
      boolean first = UserSession.firstOnly;
      List sessions = new ArrayList();
      Iterator accounts = ConnectionManager.getHandler().getAccounts(domainId);

      while(accounts.hasNext()) {
         UserAccount account = (UserAccount)accounts.next();
         sessions.add(new UserSession(account));
         if (first) {
            ++AbstractLogger.level;
            break;
         }
      }

      return sessions;
   }
}
