/*
 * Holds a bounce notice and the sender's user id or login so that DeliveryAttempt.notifyBounce can
 * hand the mailbox save to the context's processRequest. run repeats the inline lookup: a userId
 * of 0 finds the account by login in the current domain, and any other value finds it by key. The
 * notice is then saved through MailService.saveNewMail with the "in" argument.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.util.ThrowingRunnable;

class SaveMailTask implements ThrowingRunnable{

    private final DeliveryAttempt attempt;
    private final long userId;
    private final String userName;
    private final MailMessage notice;
    
    SaveMailTask(DeliveryAttempt spawner, long id, String recipient, MailMessage notice){
        userName = recipient;
        userId = id;
        this.notice = notice;
        attempt = spawner;
    }
    
    public void run() throws Exception {
        UserAccount account;
        if(userId==0){
            PersistentObject senderDomain = UserDomain.getCurrent();
            account = attempt.daemon.context.getSecurityManager().findUserByLogin(userName, senderDomain.getId());
        }else{
            account = attempt.daemon.context.getSecurityManager().findUserByKey(userId);
        }
        attempt.daemon.context.invokeService("MailService", "saveNewMail", account.getUserEntry(), notice, "in");
    }
}
