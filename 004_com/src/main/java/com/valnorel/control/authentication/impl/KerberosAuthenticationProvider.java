/*
 * Checks a username and password with a Kerberos login alone, with no directory lookup. init
 * copies two configured values into JVM-wide system properties and must run before authenticate
 * creates its LoginContext. authenticate builds the principal name, passes the credentials through
 * a callback handler and reports whether the login succeeded. main runs init, authenticate and
 * shutdown once with built-in values and prints any exception.
 */
package com.valnorel.control.authentication.impl;

import com.valnorel.control.authentication.AuthenticationProvider;
import com.welrelor.util.PropertySource;
import com.welrelor.util.SharedCounters;

import java.util.Properties;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class KerberosAuthenticationProvider implements AuthenticationProvider {
  public void init(Properties properties) throws Exception {
    PropertySource prop = new PropertySource(properties);
    // These system properties are shared by the whole JVM, so they affect every Kerberos login in
    // the process.
    System.getProperties().put(strings[4],prop.getString(strings[5]));
    System.getProperties().put(strings[3],prop.getString(strings[6]));
  }

  public void shutdown() throws Exception {
  }

  public boolean authenticate(String username, String domain, String password) throws Exception {
    LoginContext lc = null;
    // The realm part is the uppercased domain, e.g. "example.com" becomes "EXAMPLE.COM"; this line
    // sits outside the try, so a null domain fails here and the exception reaches the caller.
    String user = new StringBuffer().append(username).append('@').append(domain.toUpperCase()).toString();
    try {
      KerberosCallBackHandler cb= new KerberosCallBackHandler();
      cb.setUserId(user);
      cb.setPassword(password);
      // The configuration entry name is the name of a class that is loaded once and cached.
      lc = new LoginContext(((kerberosCallBackHandlerClass==null) ? (kerberosCallBackHandlerClass = classForName(strings[8])) : kerberosCallBackHandlerClass).getName(),cb);
      lc.login();
      return true;
    }catch (LoginException e) {
      SharedCounters.getInstance().logMessage(0, new StringBuffer().append(strings[7]).append(e).toString());
      return false;
    }
  }

  public static void main(String[] a)
  {
    try
    {
      KerberosAuthenticationProvider ka = new KerberosAuthenticationProvider();
      ka.init(new Properties());
      // The boolean result is ignored; a failure shows up only in the log.
      ka.authenticate(strings[1],strings[2],strings[0]);
      ka.shutdown();
    }catch (Exception ig) { ig.printStackTrace(); }
  }

  static Class kerberosCallBackHandlerClass;
  static Class classForName(String className)  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static String[] strings = {decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
 };

  /**
   * Convert a String into a char array; a single character is xored with a key.
   * @param s The encoded string.
   * @return The char array.
   */
  private static char[] encodeChars(String s) {
    char[] c = s.toCharArray();
    if (c.length<2) {
      c[0]^=24;
    }
    return c;
  }

  /**
   * Convert an encoded char array into a String.
   * @param c The encoded char array.
   * @return The decoded string.
   */
  private static String decodeString(char[] c) {
    // Each character is XORed with one of five keys chosen by its position modulo 5.
    for (int i=0,imx=c.length; i<imx; i++) {
      switch (i%5) {
        case 0: c[i]^=22; break;
        case 1: c[i]^=3; break;
        case 2: c[i]^=31; break;
        case 3: c[i]^=38; break;
        case 4: c[i]^=24; break;
      }
    }
    return new String(c).intern();
  }

}
