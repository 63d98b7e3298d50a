/*
 * Declares a single callback that receives a changed state as an int.
 */
package com.welrelor.freedom.server;

public interface StateListener {
    public void stateChanged(int state);
}
