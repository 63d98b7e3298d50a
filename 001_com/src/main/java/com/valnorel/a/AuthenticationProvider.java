/*
 * Resolves an account from a username and password; each implementation decides how.
 */
package com.valnorel.a;

public interface AuthenticationProvider {

    public AuthenticationAccount getAccount(String username, String password);
    
}
