/*
 * Defines what the server needs from a user store: roster lookup, existence checks,
 * authentication, password and per-user key/value property storage, presence events, licensing
 * text, a user cap and message processing. Most methods may throw any Exception; eventUserPresence
 * and getMaxUsers declare none, and notifyMaxUsersExceeded declares only ServiceException.
 */
package com.welrelor.freedom.server;

import java.util.Iterator;

public interface UserProvider {

  public Iterator getRoster(String _username,String _domain) throws Exception;

  public boolean isExistingUsername(String _username,String _domain) throws Exception;

  public String authenticate(String _username,String _password,String _domain) throws Exception;

  public String getPassword(String _username,String _domain) throws Exception;

  public boolean setPassword(String _username,String _password,String _domain) throws Exception;

  /**
   * Stores a value under a key for one user and domain; retrieveProperty reads it back with the
   * same user, domain and key.
   */
  public void storeProperty(String _username,String _domain,
                            String _key,String _value) throws Exception;

  public String retrieveProperty(String _username,String _domain,
                                 String _key) throws Exception;

  public String getLicenseMessage(String _username,String _resource,
                                  String _messageSubject) throws Exception;

  public String getLicensee() throws Exception;

  public void eventUserPresence(String _username,String _domain,boolean _isAvailable);

  public int getMaxUsers();

  /**
   * Declares only ServiceException, so an implementation can report the cap being exceeded with a
   * status code that callers can read.
   */
  public void notifyMaxUsersExceeded() throws ServiceException;
  
  /**
   * Process a message
   */
  public String processMessage(String _username,String _resource,String _domain,
                               String _to,String _fromJid,String _body) throws Exception;
}
