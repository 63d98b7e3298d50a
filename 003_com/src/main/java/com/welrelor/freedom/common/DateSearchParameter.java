package com.welrelor.freedom.common;

import java.io.Serializable;

/**
 * One bound of a date search (created or changed before or after a time): the time, and the
 * type of comparison (0 or 1) that the search query builders turn into their SQL condition.
 * Written from its callers.
 */
public class DateSearchParameter implements Serializable {
    private long time;
    private int type;

    public DateSearchParameter(long time, int type) {
        this.time = time;
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }
}
