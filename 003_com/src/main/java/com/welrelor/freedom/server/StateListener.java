/*
 * Callback that receives a new state as an int value.
 */
package com.welrelor.freedom.server;

public interface StateListener {
  void onStateChanged(int state);
}
