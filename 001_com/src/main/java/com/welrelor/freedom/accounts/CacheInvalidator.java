package com.welrelor.freedom.accounts;

/**
 * Drops the domain cache of a UserDirectory, so that it is read again from the database.
 */
class CacheInvalidator implements Runnable
{
  private final UserDirectory directory;

  CacheInvalidator(UserDirectory directory)
  {
    this.directory = directory;
  }

  public void run()
  {
    directory.invalidateCache();
  }
}
