/*
 * Prints the same query's result twice from one JDBC connection, before and after a second
 * connection updates and commits, to show what that open transaction sees. Both connections use
 * the same URL and credentials with auto-commit off; any error only prints a stack trace.
 */
package com.welrelor.freedom.support;

import com.welrelor.util.ResultSetDump;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

class IsolationTester {
	private static String[] encodedStrings = new String[] {
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars(""))
	};

	public static void main(String[] args) {
		try {
			// Loading the driver class by name lets DriverManager resolve the URL used below.
			Driver driver = (Driver) Class.forName(encodedStrings[2]).newInstance();
			Connection nontxConn = DriverManager.getConnection(encodedStrings[5], encodedStrings[4], encodedStrings[1]);
			nontxConn.setAutoCommit(false);
			Connection txConn = DriverManager.getConnection(encodedStrings[5], encodedStrings[4], encodedStrings[1]);
			txConn.setAutoCommit(false);
			PreparedStatement stmt = txConn.prepareStatement(encodedStrings[0]);
			ResultSet rs = stmt.executeQuery();
			System.out.println(ResultSetDump.toText(rs));
			stmt = nontxConn.prepareStatement(encodedStrings[3]);
			stmt.executeUpdate();
			nontxConn.commit();
			// Rerunning the query inside txConn's still-open transaction, after nontxConn has
			// committed, shows whether that committed change is visible; the outcome depends on
			// the database's isolation level.
			stmt = txConn.prepareStatement(encodedStrings[0]);
			rs = stmt.executeQuery();
			System.out.println(ResultSetDump.toText(rs));
			txConn.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static char[] toXorChars(String s) {
		char[] t = s.toCharArray();
		if (t.length < 2) {
			t[0] ^= 0x45;
		}
		return t;
	}
	
	// Decodes in place with a repeating five-value XOR key
	private static String fromXorChars(char[] t) {
		for (int i = 0, length = t.length; i < length; i++) {
			t[i] ^= (i % 5 == 0) ? 0x47 : ((i % 5 == 1) ? 0x23 : ((i % 5 == 2) ? 0x7e : ((i % 5 == 3) ? 0x34 : 0x45)));
		}
		
		return new String(t).intern();
   }

}
