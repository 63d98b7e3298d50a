/*
 * Pairs an accepted socket with a flag saying whether it arrived over a secure channel, so a
 * worker can later open a session on it.
 */
package com.welrelor.mail.daemon;

import com.welrelor.mail.ConnectionSource;

import java.net.Socket;

class PendingConnection implements ConnectionSource {
   private boolean secure;
   private Socket socket;

   boolean isSecure() {
      return this.secure;
   }

   Socket getSocket() {
      return this.socket;
   }

   PendingConnection(Socket socket, boolean secure) {
      this.socket = socket;
      this.secure = secure;
   }
}
