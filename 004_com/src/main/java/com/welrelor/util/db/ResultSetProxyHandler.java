/*
 * Wraps a ResultSet in a dynamic proxy that passes every call through to the real object. When one
 * specific method, called with no arguments, returns false, the proxy calls the
 * ExhaustionListener. The name of that method is decoded once at class load, and wrap is the only
 * way to create a handler.
 */
package com.welrelor.util.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;

/**
 * InvocationHandler that forwards every call to a wrapped ResultSet and
 * notifies a listener when a particular parameterless method returns false.
 */
public class ResultSetProxyHandler implements InvocationHandler {
  private ResultSet resultSet;
  private ExhaustionListener listener;

  /**
   * Method name that invoke compares against to decide when to notify the listener.
   */
  private static String strings;
  static {
    strings = decode(toCharBuffer(""));
  }

  /**
   * The proxy implements only the interfaces that the concrete class itself declares, so the cast
   * relies on ResultSet being among them.
   */
  public static ResultSet wrap(ResultSet resultSet, ExhaustionListener listener) {
    ResultSetProxyHandler handler = new ResultSetProxyHandler();
    handler.resultSet = resultSet;
    handler.listener = listener;
    Object realResultSet = Proxy.newProxyInstance(
      resultSet.getClass().getClassLoader(),
      resultSet.getClass().getInterfaces(),
      handler
    );
    return (ResultSet)realResultSet;
  }

  /**
   * Private, so both fields are always set by wrap before the handler is used.
   */
  private ResultSetProxyHandler() {
  }

  public Object invoke(
    Object proxy,
    Method method,
    Object[] args
  ) throws Throwable {
    try {
      // Reflection passes null args for methods without parameters, which the check below accepts.
      Object result = method.invoke(resultSet, args);
      // when the watched method, called without parameters,
      // returns false, notify the listener
      if (
        (args == null || args.length == 0)
        && result instanceof Boolean
        && !((Boolean)result).booleanValue()
        && method.getName().equals(strings)
      ) {
        // Fires on every false return, not just the first; two such calls after the last row
        // notify twice.
        listener.onExhausted();
      }
      return result;
    } catch (InvocationTargetException ited) {
      // Rethrowing the cause means callers see the underlying exception, such as a SQLException,
      // rather than the reflection wrapper.
      throw ited.getCause();
    }
  }

  // XOR string decoding
  private static char[] toCharBuffer(String s) {
    char[] buffy = s.toCharArray();
    if (buffy.length < 2) {
      buffy[0] ^= 0xB;
    }
    return buffy;
  }

  /**
   * Key cycle of five by index mod 5; index 5 reuses the key of index 0.
   */
  private static String decode(char[] buffy) {
    char key;
    for (int i = 0, n = buffy.length; i < n; i++) {
      switch (i%5) {
      case 0: key = 119; break;
      case 1: key = 24; break;
      case 2: key = 27; break;
      case 3: key = 95; break;
      default: key = 11;
      }
      buffy[i] ^= key;
    }
    return new String(buffy).intern();
  }
}
