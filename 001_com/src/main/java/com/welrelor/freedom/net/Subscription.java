/*
 * Records the username and domain passed to leaveRoom when the owning connection closes.
 */
package com.welrelor.freedom.net;

class Subscription {
  String domain;
  String username;

  Subscription(ClientConnection connection, String username, String domain) {
    this.username = username;
    this.domain = domain;
  }
}
