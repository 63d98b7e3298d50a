package com.welrelor.freedom.command;

/**
 * Control-flow counter that PasswordHandler and SystemInfoHandler read and write back; it stays 0.
 */
public class CommandFlags {
    public static int counter;
}
