package com.welrelor.freedom.web;

import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.CommunityManager;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for tasks to be run on the server.
 */
public interface SpellCheckTask {

   /**
    * The limit on the number of requests that can be made of this server
    * task.
    * @return int
    */
   public int getRequestLimit();

   /**
    * Execute the server task.
    * @param acctService the account service
    * @param communityMgr the community service
    * @param params the method parameters supplied with the request
    * @param request the servlet request
    * @param timeNow the current time
    * @exception Exception on error
    */
   public void execute(AccountService acctService, CommunityManager communityMgr,
                       String[] params, HttpServletRequest request, long timeNow) throws Exception;

}
