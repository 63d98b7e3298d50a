package com.welrelor.freedom.plugin;

/**
 * Control-flow flag that the plugin services read.
 */
public class Config {
    public static int T;
}
