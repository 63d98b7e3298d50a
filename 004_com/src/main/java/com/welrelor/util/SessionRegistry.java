package com.welrelor.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Keeps track of the live HTTP sessions.
 */
public class SessionRegistry
    implements
      HttpSessionListener
{

  /**
   * A Collection of all the sessions.
   */
  protected Collection sessions;

  public SessionRegistry() {
    sessions = new Vector();
  }

  /**
   * When a new session is created, add it to the vector.
   */
  public void sessionCreated(
      HttpSessionEvent e)
  {
    sessions.add(e.getSession());
  }

  /**
   * When a session is destroyed, remove it from the vector.
   */
  public void sessionDestroyed(
      HttpSessionEvent e)
  {
    sessions.remove(e.getSession());
  }

  /**
   * @return An iterator of all HttpSession beans.
   */
  public Iterator sessionIterator() {
    return new EnumerationIterator(((Vector) sessions).elements());
  }

  /**
   * @return The number of active sessions
   */
  public int getSessionCount() {
    return sessions.size();
  }

}
