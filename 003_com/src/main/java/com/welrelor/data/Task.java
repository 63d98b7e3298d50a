/*
 * A unit of work with no arguments and no result, queued through RecordSource.addTask.
 */
package com.welrelor.data;

public interface Task {
    public void run();
}
