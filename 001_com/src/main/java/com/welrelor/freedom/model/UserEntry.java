/*
 * Serializable user record of name, address, sequence and timestamp.
 */
package com.welrelor.freedom.model;

import java.io.Serializable;

public class UserEntry implements Serializable
{

    public String username;

    public String address;

    public long sequence;

    public long timestamp;

    /**
     * `sequence` is not set here and stays 0 until assigned.
     */
    public UserEntry(String username, String address, long timestamp)
    {
        this.username = username;
        this.address = address;
        this.timestamp = timestamp;
    }

    public UserEntry()
    {
    }

}
