package com.welrelor.freedom.mail;

/**
 * Holds one key and value pair with a flag saying whether it is enabled.
 */
public class SpoolAttribute
{
    public String key;
    public String value;
    public boolean enabled;
}
