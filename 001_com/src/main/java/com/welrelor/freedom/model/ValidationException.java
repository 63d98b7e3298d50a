/*
 * Localized exception for validation failures that carries only a message key.
 */
package com.welrelor.freedom.model;

public class ValidationException extends LocalizedException
{

	public ValidationException(String message)
    {
        super(message);
    }
}
