/*
 * Closes its connection via close2 when the timer fires; any Throwable is swallowed so the shared
 * Timer thread keeps running.
 */
package com.welrelor.freedom.net;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {
  private final ClientConnection connection;

  public void run() {
    try {
      this.connection.close2();
    } catch (Throwable ignore) {

    }
  }

  TimeoutTask(ClientConnection connection) {
    this.connection = connection;
  }
}
