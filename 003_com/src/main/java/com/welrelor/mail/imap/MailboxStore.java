package com.welrelor.mail.imap;

public interface MailboxStore {

   boolean exists(String mailboxPath);

   void store(String folder, String messageBody, String flags) throws Exception;

   String load(String mailboxPath) throws Exception;
}
