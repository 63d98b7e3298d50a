/*
 * Declares one test that decides whether a network address is accepted.
 */
package com.welrelor.util;

import java.net.InetAddress;

public interface AddressFilter
{
  boolean accepts(InetAddress address);
}
