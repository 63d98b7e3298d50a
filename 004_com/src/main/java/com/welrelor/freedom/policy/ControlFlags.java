package com.welrelor.freedom.policy;

/**
 * Flag that AccountFetcher, MailSpoolService and TempFileCleaner test before leaving a loop or branch; it stays false.
 */
public class ControlFlags {
    public static boolean altFlow;
}
