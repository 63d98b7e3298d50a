/*
 * Account lookups by address: an existence check, password authentication against a host, and
 * fetching the full name and user key.
 */
package com.welrelor.mail.imap;

public interface MailboxStore {

   boolean userExists(String address);

   void authenticate(String address, String password, String host) throws Exception;

   String getFullName(String address) throws Exception;

   String getUserKey(String address) throws Exception;
}
