/*
 * Background thread that expires HTTP sessions idle longer than the servlet's session timeout,
 * checking once a minute. Under the servlet's session lock it first collects idle sessions into a
 * reused list, then unregisters, deactivates and closes each one. Collecting first matters because
 * removing from sessionList while iterating it would throw ConcurrentModificationException.
 */
package com.welrelor.freedom.xmpphttp;

import com.welrelor.util.LeveledLogger;

import java.util.ArrayList;
import java.util.Iterator;

// Referenced classes of package com.welrelor.freedom.xmpphttp:
//			XmppHttpServlet, XmppSession

class SessionCleaner extends Thread
{

	public void run()
	{
		ArrayList expiredSessions = new ArrayList();
		do
		{
			try
			{
				Thread.sleep(60000L);
			}
			catch(InterruptedException e)
			{
				// the servlet's destroy interrupts the cleaner
				return;
			}
			synchronized(XmppHttpServlet.getSessionLock())
			{
				Iterator i = XmppHttpServlet.getSessionList().iterator();
				do
				{
					if(!i.hasNext())
						break;
					XmppSession session = (XmppSession)i.next();
					// With the 180000 ms timeout, a session last touched 180001 ms ago is expired.
					if(System.currentTimeMillis() - session.lastAccess > XmppHttpServlet.getSessionTimeout())
						expiredSessions.add(session);
				} while(true);
				i = expiredSessions.iterator();
				do
				{
					if(!i.hasNext())
						break;
					XmppSession session = (XmppSession)i.next();
					LeveledLogger.getInstance().log(18, (new StringBuilder()).append("Removing jhsession ").append(session.id).toString());
					// Cleared before close2 so that XmppSession.closeStream, if reached, does not
					// call removeSession again.
					session.active = false;
					XmppHttpServlet.getSessions().remove(session.id);
					XmppHttpServlet.getSessionList().remove(session);
					try
					{
						session.close2();
					}
					catch(Throwable e)
					{
						LeveledLogger.getInstance().log(18, e);
					}
				} while(true);
				expiredSessions.clear();
			}
		} while(true);
	}

	SessionCleaner(XmppHttpServlet xmpphttpservlet)
	{
		super("XMPP Servlet session cleaner");
	}
}
