/*
 * Queue entry that carries a POP3 account, folder and message names, a priority, a Semaphor and a
 * keep-original flag; the constructor does not set attachments, so it starts null.
 */
package com.welrelor.freedom.account;

import com.welrelor.mail.ConnectionSource;
import com.welrelor.util.Semaphor;

import java.io.File;

public class QueueItem implements ConnectionSource{
    public String folderName;
    public boolean keepOriginal;
    public Pop3Account account;
    public String messageName;
    public int priority;
    public Semaphor semaphore;
    public File [] attachments;


    public QueueItem(Pop3Account fs,String folderName,String messageName,int priority,Semaphor semaphore,boolean keepOriginal){
         this.account=fs;
         this.folderName=folderName;
         this.messageName=messageName;
         this.priority=priority;
         this.semaphore=semaphore;
         this.keepOriginal=keepOriginal;
    }
}
