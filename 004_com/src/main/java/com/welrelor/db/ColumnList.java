/*
 * Collects column descriptions: each logLine call appends one ColumnInfo with a name and a
 * required flag, and log always marks the column required.
 */
package com.welrelor.db;

import java.util.ArrayList;

public class ColumnList extends ArrayList implements MessageSink {

    public void logLine(String columnName, boolean required) {
        ColumnInfo info = new ColumnInfo();
        info.name = columnName;
        info.required = required;
        add(info);
    }

    public void log(String value) {
        logLine(value, true);
    }
}
