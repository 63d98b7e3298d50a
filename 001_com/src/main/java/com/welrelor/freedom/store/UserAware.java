/*
 * Gives the owning user account; record constructors cast their session to it.
 */
package com.welrelor.freedom.store;

import com.welrelor.freedom.accounts.UserAccount;

public interface
        UserAware {
    UserAccount getUserContext() throws Exception;
}
