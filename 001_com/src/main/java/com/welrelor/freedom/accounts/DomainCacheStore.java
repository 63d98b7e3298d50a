package com.welrelor.freedom.accounts;

import java.util.Hashtable;

/**
 * The cached logins of one domain (UserDirectory.loadDomains): login name to password (or to the
 * password hash when the password cannot be read).
 */
class DomainCacheStore
{
  final UserDirectory directory;
  long domainId;
  Hashtable users;

  DomainCacheStore(UserDirectory directory, Hashtable users)
  {
    this.directory = directory;
    this.users = users == null ? new Hashtable() : users;
  }
}
