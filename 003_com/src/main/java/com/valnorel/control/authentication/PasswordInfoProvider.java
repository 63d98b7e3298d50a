package com.valnorel.control.authentication;

/**
 * Source of user passwords.
 */
public interface PasswordInfoProvider extends AccountInfoProvider {

    /** Single user password provider. */
    String getPassword(String userName, String domain);

}
