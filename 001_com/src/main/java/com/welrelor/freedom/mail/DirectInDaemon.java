/*
 * Mail daemon for the "Mail.DirectIn" category whose polled files go to a DecodingPoolManager
 * sized by parseThreads.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.account.DecodingPoolManager;
import com.welrelor.mail.WorkerPool;

public class DirectInDaemon extends MailDaemon {

    private static DirectInDaemon instance;

    WorkerPool createReceiver() {
        return new DecodingPoolManager(super.threadCount, getMailContext());
    }

    public DirectInDaemon(){
        super("DirectIn", "Mail.DirectIn");
        // Only one instance may be built; a second one throws, and getinstance returns the first,
        // or null before any.
        if(instance!=null){
            throw new RuntimeException("Should not run more than one instance");
        }
        instance = this;
    }

    public static DirectInDaemon getinstance(){
        return instance;
    }
    
    
}
