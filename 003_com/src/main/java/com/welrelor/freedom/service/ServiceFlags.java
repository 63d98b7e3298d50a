package com.welrelor.freedom.service;

/**
 * Control-flow flag that MessageBoardService reads and writes back; it stays 0.
 */
public class ServiceFlags {
    public static int level;
}
