package com.welrelor.freedom.common;

import java.io.Serializable;

/**
 *
 * Info to accompany login process results.
 *
 *
 */
public class LoginInfo implements Serializable {

    /**Datum tree for this domain administrator.*/
    public Datum tree;
    /**Server system time in milliseconds since midnight Jan 1 1970, GMT.*/
    public long serverTime;
    /**User settings, held as an Object. */
    public Object userSettings;
}
