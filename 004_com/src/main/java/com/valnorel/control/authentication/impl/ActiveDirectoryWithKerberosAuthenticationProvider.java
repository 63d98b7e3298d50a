/*
 * Checks a user's password with a Kerberos login, and reads account details by logging in as a
 * configured service user and running the inherited directory lookup as that user's Subject. init
 * must run first, because it sets two JVM system properties from configuration before any
 * LoginContext is created. getLoginContext builds the principal name, hands the credentials to a
 * callback handler and logs in. authenticate counts any login that does not throw as success.
 * getAccount logs in with the service credentials and unpacks what the privileged lookup returns.
 */
package com.valnorel.control.authentication.impl;

import com.valnorel.control.authentication.AccountInfo;
import com.valnorel.control.authentication.AccountInfoProvider;
import com.valnorel.control.authentication.AuthenticationProvider;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.TextUtils;
import com.welrelor.util.SharedCounters;

import java.security.PrivilegedAction;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 * Authenticates a username/password through a Kerberos login and reads account information from the directory
 * while logged in as a configured service user.
 */
public class ActiveDirectoryWithKerberosAuthenticationProvider extends ActiveDirectoryAuthenticationProvider implements AuthenticationProvider, AccountInfoProvider {
  public void init(Properties properties) throws Exception {
    super.init(properties);
    // This runs after super.init, so it overrides whatever value the parent set for this field.
    authenticationMechanisms=strings[9];
    // System properties are shared by the whole JVM, so these values also apply to Kerberos logins
    // made by other code in the process.
    System.getProperties().put(strings[6],prop.getString(strings[7]));
    System.getProperties().put(strings[8],prop.getString(strings[5]));
  }

  private LoginContext getLoginContext(String username, String domain, String password) throws Exception {
    String user = new StringBuffer().append(username).append('@').append(domain.toUpperCase()).toString();
    KerberosCallBackHandler cb= new KerberosCallBackHandler();
    cb.setUserId(user);
    cb.setPassword(password);
    // The name of a class, loaded by name once and cached in the static field, selects the login
    // configuration entry that LoginContext uses.
    LoginContext ctx = new LoginContext(((kerberosCallBackHandlerClass==null) ? (kerberosCallBackHandlerClass = classForName(strings[4])) : kerberosCallBackHandlerClass).getName(),cb);
    // login throws a LoginException when the credentials are rejected, so reaching the return
    // means they were accepted.
    ctx.login();
    return ctx;
  }

  public boolean authenticate(String username, String domain, String password) throws Exception {
    try {
      getLoginContext(username,domain,password);
      return true;
    } catch (Throwable t) {
      // Any Throwable, including class-loading errors from getLoginContext, is logged at level 2
      // and reported as a failed login instead of being propagated.
      SharedCounters.getInstance().logMessageException(2, strings[10], t);
      return false;
    }
  }

  public AccountInfo getAccount(String username, String domain) throws Exception {
    String krbUser = prop.getStringChecked(strings[3],false);
    String krbPassword = prop.getStringChecked(strings[0],false);
    String[] t = TextUtils.splitAtLast(krbUser,'@');
    if (TextUtils.nullToEmpty(t[0]).length()==0 || TextUtils.nullToEmpty(t[1]).length()==0) {
      // This throw sits outside the try, so a badly formed service user reaches the caller, while
      // later failures are only logged.
      throw new Exception(strings[1]+krbUser);
    }
    try {
      LoginContext ctx = getLoginContext(t[0],t[1],krbPassword);
      Subject subject = ctx.getSubject();
      PrivilegedAction action = new GetAccountAction(username,domain);
      // doAs runs the action with the service login's Subject as the current subject.
      Object result = Subject.doAs(subject,action);
      // Each throw below lands in the catch that follows, so callers see null both for "no
      // account" and for any error.
      if (result==null) {
        return null;
      } else if (result instanceof AccountInfo) {
        return (AccountInfo)result;
      } else if (result instanceof Exception) {
        throw (Exception)result;
      } else {
        throw  new WrappedThrowable((Throwable)result);
      }
    } catch (Throwable t2) {
      SharedCounters.getInstance().logMessageException(2, strings[2], t2);
    }
    return null;
  }

  private class GetAccountAction implements PrivilegedAction {
    String username;
    String domain;
    GetAccountAction(String username, String domain) {
      this.username=username;
      this.domain=domain;
    }
    // failures are handed back as the result so the caller can rethrow them
    public Object run() {
      try {
        // The qualified super call reaches the parent's getAccount; calling this class's override
        // would start another login and recurse.
        return ActiveDirectoryWithKerberosAuthenticationProvider.super.getAccount(username,domain);
      } catch (Throwable t) {
        return t;
      }
    }
  }

  /**
   * Built once during class initialization; its entries serve as configuration keys and log
   * messages.
   */
  private static String[] strings = {decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
 };

  /**
   * Convert a String into a char array; a single character is xored with a key.
   * @param s The encoded string.
   * @return The char array.
   */
  private static char[] toXorChars(String s) {
    char[] c = s.toCharArray();
    // Only arrays shorter than two characters get their first character XORed with 107; longer
    // arrays are returned unchanged.
    if (c.length<2) {
      c[0]^=107;
    }
    return c;
  }

  /**
   * Convert an encoded char array into a String.
   * @param c The encoded char array.
   * @return The decoded string.
   */
  private static String decodeString(char[] c) {
    for (int i=0,imx=c.length; i<imx; i++) {
      // Each character is XORed with one of five keys chosen by position modulo 5, e.g. index 7
      // uses case 2.
      switch (i%5) {
        case 0: c[i]^=122; break;
        case 1: c[i]^=19; break;
        case 2: c[i]^=34; break;
        case 3: c[i]^=84; break;
        case 4: c[i]^=107; break;
      }
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return new String(c).intern();
  }

  static Class kerberosCallBackHandlerClass; 
  /**
   * Converting ClassNotFoundException to an Error lets the call sit inside an expression that has
   * no throws clause.
   */
  static Class classForName(String className)  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


}
