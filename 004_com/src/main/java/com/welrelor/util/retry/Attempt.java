package com.welrelor.util.retry;

/**
 * One try of something that may fail for a while (a connection, a bind), for Retrier.
 */
public interface Attempt {

    Object call() throws Exception;
}
