/*
 * Pairs a username and password with the numeric account id that FolderService.toSession unpacks.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.remote.StringPair;

public class AccountCredentials extends StringPair {    
  public long accountId;
  
  public AccountCredentials(String username,String password,long accountId) {
    super(username,password);
    this.accountId=accountId;
  }
}
