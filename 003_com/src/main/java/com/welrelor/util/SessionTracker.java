package com.welrelor.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionTracker implements HttpSessionListener 
{
	// all currently active sessions
	protected Collection sessions = new Vector();

	/**
	 * @see javax.servlet.http.HttpSessionListener#sessionCreated(HttpSessionEvent)
	 */
	public void sessionCreated(HttpSessionEvent se)
	{
		synchronized (sessions) {
			sessions.add(se.getSession());
		}	
	}
	
	/**
	 * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(HttpSessionEvent)
	 */
	public void sessionDestroyed(HttpSessionEvent se)
	{
		synchronized (sessions) {
			sessions.remove(se.getSession());
		}
	}
	
	/**
	 * Returns a snapshot iterator - this is a "brand new" collection of the current
	 * sessions, meaning that modifications seen by the SessionTracker won't affect
	 * the iterator
	 * 
	 * @return an iterator for active sessions
	 */
	public Iterator snapshotIterator()
	{		
		List sessionSnapshot;
		
		synchronized (sessions) {
			sessionSnapshot = new ArrayList(sessions);
		}
		
		return sessionSnapshot.iterator();
	}
	
	/**
	 * Returns the number of active sessions
	 * @return int active session count
	 */
	public int countSessions() {
		synchronized (sessions) {
			return sessions.size();
		}
	}
}
