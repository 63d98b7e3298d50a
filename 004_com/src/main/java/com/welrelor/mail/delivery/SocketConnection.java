/*
 * Pairs a socket with a flag recording whether the connection is secure, and exposes both through
 * package-private getters.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.Connection2;

import java.net.Socket;

class SocketConnection implements Connection2 {
  private Socket socket;
  private boolean secure;
  SocketConnection(Socket cIn, boolean secure) {
    socket = cIn;
    this.secure = secure;
  }
  Socket getSocket() {
    return socket;
  }
  boolean isSecure() {
    return secure;
  }
}
