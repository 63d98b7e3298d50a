package com.welrelor.freedom.accounts;

/**
 * Hook for user events.
 */

public class UserEvents
{
  /**
   * Intentionally empty.
   */
  public static void onUserEvent(UserAccount newUser)
  {
  }
}
