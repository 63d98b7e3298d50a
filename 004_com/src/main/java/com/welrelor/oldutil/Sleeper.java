package com.welrelor.oldutil;

public class Sleeper {

    public static void sleep(long msec) {
        Object sleeper = new Object();
        synchronized (sleeper) {
            try {
                sleeper.wait(msec);
            }
            catch (InterruptedException e) {
                // an interrupt just ends the wait early
            }
        }
    }

}
