package com.welrelor.freedom.attachments;

/**
 * Counts the queries run, by kind (the number each caller passes, e.g. 14 for
 * a mail search), since the server started.
 */
public class QueryStats
{
    private static final int[] counts = new int[64];

    public static synchronized void record(int kind)
    {
        counts[kind]++;
    }
}
