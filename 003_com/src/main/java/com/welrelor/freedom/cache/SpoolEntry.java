/*
 * Plain mutable holder pairing a user name and host with an enabled flag.
 */
package com.welrelor.freedom.cache;

public class SpoolEntry {
	
	public String user;
	public String host;
	public boolean enabled;

}
