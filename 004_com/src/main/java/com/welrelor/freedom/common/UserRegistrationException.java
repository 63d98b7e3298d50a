/*
 * Carries either a plain message or a key with arguments, both passed unchanged to
 * FreedomException.
 */
package com.welrelor.freedom.common;

public class UserRegistrationException extends FreedomException
{

    public UserRegistrationException ( final String message )
    {
        super ( message );
    }

    public UserRegistrationException ( final String key, final Object[] args )
    {
        super ( key, args );
    }

}
