package com.welrelor.freedom.mail2;

/**
 * The control-flow flags that the services of this package test in their loops and branches
 * (break after the first pass, take the other branch, ...). Nothing sets them: they stay false.
 */
public class ConfigFlags {
    public static boolean ALTERNATE_FLOW;
    public static boolean loopBreakFlag;
    public static boolean loopBreak;
    public static boolean singlePass;
    public static boolean singleIteration;
    public static boolean stopAtFirst;
    public static boolean enabled;
    public static boolean active;
}
