/*
 * Builds a new-mail notification from one message's sender address and subject, and hands it with
 * the recipient account to the "Alert" service's "alert" operation when run as a ThrowingRunnable.
 */
package com.welrelor.freedom.account;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.model.Notification;
import com.welrelor.util.ThrowingRunnable;

class AlertNotifier implements ThrowingRunnable{

        private final MailMessage message;
        private final UserAccount folder;
        AlertNotifier(MailMessage message,UserAccount folder){
            super();
            this.message=message;
            this.folder=folder;
        }
        public void run()throws Exception{
            // The text puts the sender and the subject on separate lines under a "New email:"
            // heading.
            Notification notify=new Notification(1,"New email","New email:\nFrom: "+message.senderAddress+"\nSubject: "+message.subject);
            MailProcessor.services.invokeService("Alert","alert",folder,notify);
        }

    }
