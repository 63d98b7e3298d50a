package com.welrelor.freedom.policy;

import com.welrelor.freedom.mail.ProbeTask;
import com.welrelor.mail.AbstractStore;

/**
 * The spool of mail fetched from external POP3 accounts: the files that the download tasks
 * put in its delivery folder are parsed into the users' mailboxes (configuration section
 * ExternalPOP3 of Mail.cfg).
 */
public class PrimaryMailService extends MailSpoolService {

    private static PrimaryMailService instance;

    public PrimaryMailService() {
        super("PrimaryMailService", "ExternalPOP3");
        instance = this;
    }

    public static PrimaryMailService getInstance() {
        return instance;
    }

    public String getServiceName() {
        return "PrimaryMailService";
    }

    AbstractStore createStore() {
        return new ProbeTask(mode, getMailContext());
    }
}
