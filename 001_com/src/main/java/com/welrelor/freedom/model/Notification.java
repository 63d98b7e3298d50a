/*
 * Holds an int priority, a message and a payload object; the constructor routes all three through
 * the setters, and toString shows only the payload.
 */
package com.welrelor.freedom.model;

/**
 * A notification with a priority, a message and a payload.
 */
public class Notification
{
	public static final String ALERT_NAME = "Alert";
	
	public static final int PRIORITY_HIGH = 2;
	public static final int PRIORITY_LOW = 1;
	
	private int priority;
	private String message;
	private Object payload;
	
	public String toString()
	{
		// Uses the payload's own toString, so the payload must be non-null here.
		return getPayload().toString();
	}
	
	public void setPayload(Object o)
	{
		payload = o;
	}
	
	public Object getPayload()
	{
		return payload;
	}
	
	public void setMessage(String s)
	{
		message = s;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public void setPriority(int priority)
	{
		// Accepts any int, not just PRIORITY_LOW or PRIORITY_HIGH.
		this.priority = priority;
	}
	
	public Notification(int priority, String message, Object payload)
	{
		setPriority(priority);
		setMessage(message);
		setPayload(payload);
	}
}
