/*
 * Holds the driver class name, URL, user and password for a JDBC connection, filled directly, from
 * TypedProperties or through the four-argument constructor. connect loads and instantiates the
 * driver by name and opens the connection through it. All property keys and label texts come from
 * a static table decoded when the class initializes, so the table exists before any constructor or
 * toString runs.
 */
package com.welrelor.util.db;

import com.welrelor.util.SharedCounters;
import com.welrelor.util.TypedProperties;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

/**
 * Bean for specifying parameters for a database connection.
 */
public class ConnectionConfig {
	public String driverClass;
	public String url;
	public String user;
	public String password;

	public ConnectionConfig() {}
	
	/**
	 * Reads the four fields from table entries 5, 3, 6 and 4, so those entries must match the keys
	 * used in the properties.
	 */
	public ConnectionConfig(TypedProperties props) throws Exception {
		driverClass = props.getString(strings[5]);
		url = props.getString(strings[3]);
		user = props.getString(strings[6]);
		password = props.getString(strings[4]);		
	}
	
	public ConnectionConfig(String driverClass, String url, String user, String password) {
		this.driverClass = driverClass;
		this.url = url;
		this.user = user;
		this.password = password;
	}	
	
	/**
	 * Labels come from table entries 7, 9, 10 and 8, and the password is never appended.
	 */
	public String toString() {
		return new StringBuffer()
			.append(strings[7]).append(driverClass)
			.append(strings[9]).append(url)
			.append(strings[10]).append(user)
			.append(strings[8])
			.toString();
	}
	
	/**
	 * Uses the loader of this class to find the driver.
	 */
	public Connection connect() throws Exception {
		return connect(getClass().getClassLoader());
	}

	/**
	 * Calls Driver.connect directly rather than going through DriverManager, so the driver need
	 * not be registered. The user value is stored under two separate keys.
	 */
	public Connection connect(ClassLoader classLoader) throws Exception {
		// The counter is read before connecting; when it is nonzero, SharedCounters.level is
		// raised only after a connection object is returned.
		int i=PreparedStatementWrapper.instances;
		Properties connectProps = new Properties();
		connectProps.setProperty(strings[0],user);
		connectProps.setProperty(strings[1],user);
		connectProps.setProperty(strings[2],password);		
		Class driverClazz = classLoader.loadClass(driverClass);
		Driver driver = (Driver)driverClazz.newInstance();
		Connection con = driver.connect(url, connectProps);
		if (i!=0) {
			SharedCounters.level++;
		}
		return con;
	}
	
	// XOR string decoding

	private static String strings[];
	
	static {
		strings = new String[] {
			decode(toCharBuffer("")),
			decode(toCharBuffer("")),
			decode(toCharBuffer("")),
			decode(toCharBuffer("")),
			decode(toCharBuffer("")),
			decode(toCharBuffer("")),
			decode(toCharBuffer("")),
			decode(toCharBuffer("")),
			decode(toCharBuffer("")),
			decode(toCharBuffer("")),
			decode(toCharBuffer("")),
		};
	}

	private static char[] toCharBuffer(String s) {
		char[] buffy = s.toCharArray();
		if (buffy.length < 2) {
			buffy[0] ^= 6;
		}
		return buffy;
	}

	/**
	 * Same cyclic scheme, keyed by index mod 5, with each result interned.
	 */
	private static String decode(char[] buffy) {
		char key;
		for (int i = 0, n = buffy.length; i < n; i++) {
			switch (i%5) {
			case 0: key = 42; break;
			case 1: key = 93; break;
			case 2: key = 2; break;
			case 3: key = 121; break;
			default: key = 6;
			}
			buffy[i] ^= key;
		}
		return new String(buffy).intern();
	}
}
