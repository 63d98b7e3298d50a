package com.welrelor.util;

/**
 * Work queued on a unit of work, run when the unit commits.
 */
public interface Callback {

    void execute() throws Exception;
}
