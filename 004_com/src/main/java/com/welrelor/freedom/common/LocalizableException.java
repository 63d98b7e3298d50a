/*
 * Lets an exception supply its message text in a requested language code.
 */
package com.welrelor.freedom.common;

public interface LocalizableException
{
    String getMessage(String languageCode);
}
