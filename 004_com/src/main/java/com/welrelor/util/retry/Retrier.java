package com.welrelor.util.retry;

/**
 * Calls an attempt until it succeeds, at most a given number of times, and gives its result; when
 * every try fails, the last failure is thrown.
 */
public class Retrier {

    public static Object retry(Attempt attempt, int times) throws Exception {
        Exception last = null;
        for (int i = 0; i < times; i++) {
            try {
                return attempt.call();
            } catch (Exception e) {
                last = e;
            }
        }
        throw last;
    }
}
