/*
 * Declares a single test that decides whether a given network address is accepted.
 */
package com.welrelor.util;

import java.net.InetAddress;

public interface InetAddressMatcher {
  public boolean matches(InetAddress inetAddress);

}
