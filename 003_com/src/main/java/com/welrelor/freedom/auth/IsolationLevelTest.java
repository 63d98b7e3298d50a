/*
 * Shows whether one transaction sees another's committed change. A second connection runs a query,
 * the first connection runs an update and commits, and then the second connection runs the same
 * query again before committing. Both results are printed so the database's isolation behaviour
 * can be compared. The driver class, URL, user, password and both SQL statements all come from the
 * decoded string table.
 */
package com.welrelor.freedom.auth;

import com.welrelor.util.ResultSetFormatter;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

class IsolationLevelTest {

	/**
	 * Index 0 is the connection URL, 1 the driver class, 5 the user, 2 the password, 3 the update
	 * statement and 4 the select query.
	 */
	private static String[] strings ={decode(stringToChars("")), 
		  	decode(stringToChars("")), decode(stringToChars("")), 
		  	decode(stringToChars("")), decode(stringToChars("")), 
		  	decode(stringToChars(""))};

  public static void runIsolationTest(String[] args) {
  	try {    
  		
  	  // Loading and instantiating the driver class registers it, so the DriverManager calls below
  	  // can find it.
  	  Driver driver = (Driver) Class.forName(strings[1]).newInstance();
  	  
  	  Connection c1, c2;
  	  c1 = DriverManager.getConnection(strings[0], strings[5], strings[2]);
  	  // With auto-commit off on both connections, each statement stays inside an open transaction
  	  // until commit is called.
  	  c1.setAutoCommit(false);
  	  
  	  c2 = DriverManager.getConnection(strings[0], strings[5], strings[2]);
  	  c2.setAutoCommit(false);

  	  
  	  // read through the second connection
  	  PreparedStatement select_stmt1= c2.prepareStatement(strings[4]);
  	  ResultSet rs = select_stmt1.executeQuery();
  	  System.out.println(ResultSetFormatter.format(rs));
  	  
  	  // update through the first connection and commit
  	  PreparedStatement insert_stmt =c1.prepareStatement(strings[3]);
  	  insert_stmt.executeUpdate();
  	  // The second connection's transaction is still open from its first read, so the next read
  	  // shows whether this committed update is visible to it.
  	  c1.commit();
  	  
  	  // read again through the second connection
  	  PreparedStatement select_stmt2= c2.prepareStatement(strings[4]);
  	  rs = select_stmt2.executeQuery();
  	  System.out.println(ResultSetFormatter.format(rs));
  	  c2.commit();
  	} catch (Exception e) {
  		// Any failure, including a failed connection, is only printed and does not reach the
  		// caller.
  		e.printStackTrace();
  	}
  }
  
  
  private static char[] stringToChars(String val){
  	char[] result = val.toCharArray();
  	if(result.length < 2){
  		// A single-character value gets an extra xor with 10 here before decode runs.
  		result[0] = (char)(result[0] ^ 10);   // key for short strings
  	}
  	return result;
  }
  
  // undoes the repeating five-value xor mask of the stored strings
  private static String decode(char[] vals){
  	int i = 0;
  	for(;i<vals.length;i++){
  		// The keys cycle every five characters: 115, 114, 95, 104, then 10.
  		switch (i%5) {
  		case 0: 
  			vals[i] = (char)(vals[i] ^ 115);
  			break;
  			case 1:
  			vals[i] = (char)(vals[i] ^ 114);
  			break;
  			case 2:
  			vals[i] = (char)(vals[i] ^ 95);
  			break;
  			case 3:
  			vals[i] = (char)(vals[i] ^ 104);
  			break;
  		default: 
  			vals[i] = (char)(vals[i] ^ 10);
  			break;
  		}
  	}
  	return new String(vals).intern();
  } 
}
