/*
 * Keeps two listener lists, one for startup completion and one for logout. Each event is forwarded
 * to every listener in the list, in the order the listeners were added. init registers this
 * instance as the "EventService" option and takes the security manager. logoutEvent needs that
 * manager to turn a UserEntry into an ID, so init must run before any logout is dispatched.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.api.LogoutListener;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartupListener;
import com.welrelor.freedom.model.UserEntry;

import java.util.Enumeration;
import java.util.Vector;

public class EventDispatcher
  implements ModuleLifecycle
{
  private Vector startupListeners;
  private Vector logoutListeners;
  public static final String SERVICE_NAME = "EventService";
  private DomainDao userManager;
  private ServerContext context;

  public EventDispatcher()
  {
    this.logoutListeners = new Vector();

    this.startupListeners = new Vector();
  }

  public void startupCompletedEvent() throws Exception
  {
    for (Enumeration iter = this.startupListeners.elements(); iter.hasMoreElements(); )
    {
      StartupListener listener = (StartupListener)iter.nextElement();
      // An exception from one listener ends the loop. Later listeners then miss the event, and the
      // caller receives the exception.
      listener.startupCompletedEvent();
    }
  }

  public void logoutEvent(UserEntry user)
    throws Exception{
    // The user ID is looked up once and passed to every logout listener.
    long userId = this.userManager.findUserByInfo(user).getId();
    for (Enumeration iter = this.logoutListeners.elements(); iter.hasMoreElements(); )
    {
      LogoutListener listener = (LogoutListener)iter.nextElement();
      listener.logoutEvent(userId);
    }
  }

  public void addStartupCompletedListener(StartupListener listener)
  {
    this.startupListeners.add(listener);
  }

  public void addLogoutListener(LogoutListener listener)
  {
    this.logoutListeners.add(listener);
  }

  public void destroy()
  {
  }

  public void init(ServerContext context) throws Exception{
    this.context = context;
    this.userManager = context.getSecurityManager();
    context.setOption("EventService", this);
  }
}
