package com.welrelor.freedom.command;

/**
 * Control-flow flag that the XMPP command handlers read; it stays 0.
 */
public class Config {
    public static int mode;
}
