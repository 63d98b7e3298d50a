/*
 * Localized exception with a message key and optional format arguments; it adds no state of its
 * own.
 */
package com.welrelor.freedom.model;

public class ClientException extends LocalizedException
{

	public ClientException(String message, Object[] args)
    {
        super(message, args);
    }

    public ClientException(String message)
    {
        super(message);
    }
}
