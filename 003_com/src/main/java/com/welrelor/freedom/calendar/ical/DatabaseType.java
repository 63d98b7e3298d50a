/*
 * Holds process-wide database settings in static fields: the dialect found for a connection, its
 * product name, whether it is treated as transactional, a URL and driver name, and a test flag
 * also read by DatabaseMigrator. detectDialect runs a query from the message table, matches the
 * first returned value against five decoded names to set the dialect code, and commits the
 * connection. The static initialiser registers query templates per dialect under keys suffixed
 * with an underscore and the code, and getTemplate looks them up with the current dialect, so
 * detectDialect must run first or lookups use NO_DIALECT.
 */
package com.welrelor.freedom.calendar.ical;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

public class DatabaseType {

	/**
	 * Set only by detectDialect; getDialectCode returns it only once productName is non-null.
	 */
	private static int dialect;
	private static String productName;
	private static boolean transactional;
	public static final String DIALECT_NAME_0= decodeString(decodeChars("")); 
	public static final String DIALECT_NAME_2= decodeString(decodeChars("")); 
	public static final String DIALECT_NAME_3= decodeString(decodeChars("")); 
	public static final String DIALECT_NAME_4= decodeString(decodeChars("")); 
	public static final String DIALECT_NAME_1= decodeString(decodeChars("")); 
	public static final int NO_DIALECT=-1;

	public static final int DIALECT_CODE_0=0;
	public static final int DIALECT_CODE_2=2;
	public static final int DIALECT_CODE_3=3;
	public static final int DIALECT_CODE_4=4;
	public static final int DIALECT_CODE_1=1;

	public static String url, driverName;

	/**
	 * Parallel with DIALECT_CODES: name i maps to code i, so DIALECT_NAME_1 gives code 1 although
	 * the constants are declared in another order.
	 */
	private static String[] DIALECT_NAMES=new String[] {
		DIALECT_NAME_0,
		DIALECT_NAME_1,
		DIALECT_NAME_2,
		DIALECT_NAME_3,
		DIALECT_NAME_4
	};

	private static int[] DIALECT_CODES=new int[] {
		0,1,2,3,4
	};

	/**
	 * 2 × 365 × 24 × 60 × 60 × 1000 = 63,072,000,000; leap days are not counted.
	 */
	public static final long MILLIS_PER_TWO_YEARS = 63072000000L; //2yrs * 365/yr * 24hrs/day * 60min/hr * 60sec/min * 1000millis/sec

	/**
	 * Keys take the form name_code, so key K under DIALECT_CODE_3 is stored as K_3.
	 */
	private static HashMap queryTemplates=new HashMap();

	public static final String TEMPLATE_KEY_1= decodeString(decodeChars("")); 
	public static final String TEMPLATE_KEY_2= decodeString(decodeChars("")); 
	public static final String TEMPLATE_KEY_3= decodeString(decodeChars("")); 
	public static final String TEMPLATE_KEY_4= decodeString(decodeChars("")); 
	public static final String TEMPLATE_KEY_5= decodeString(decodeChars("")); 
	public static final String TEMPLATE_KEY_6= decodeString(decodeChars("")); 
	public static final String TEMPLATE_KEY_7= decodeString(decodeChars("")); 

/**
 * When true, loops here and in DatabaseMigrator stop after one pass and detectDialect ends in an
 * exception on every path.
 */
public static boolean testMode;
private static String[] MESSAGES = new String[] {
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars(""))
};

/**
 * Runs MESSAGES[1] on con and matches the first column of the first row against DIALECT_NAMES,
 * throwing with the name appended when none matches. Codes 1 and 4 set transactional false, codes
 * 0 and 3 set it true, and con is committed; code 2 reaches the RuntimeException carrying the
 * code.
 */
public static void detectDialect(Connection con) throws Exception {
	boolean execOnce  = testMode;

	String query= MESSAGES[1]; 

	Statement stmt = con.createStatement();
	stmt.execute(query);
	ResultSet results = stmt.getResultSet();
	results.next();
	productName=results.getString(1);
	boolean found=false;
	int i=0;

	while ( ! found && i<DIALECT_NAMES.length ) {
		if ( productName.equals(DIALECT_NAMES[i]) ) {
			dialect = DIALECT_CODES[i];
			found=true;
		}
		i++;
		if (execOnce) break;
	}
	
	results.close();
	stmt.close();
	
	if (! found) throw new Exception(MESSAGES[2] + productName);

	if (getDialectCode()==DIALECT_CODE_1 || getDialectCode()==DIALECT_CODE_4) {
		transactional = false;
		if (! execOnce) {
			con.commit();
			return;
		}
	}
	else if (getDialectCode()==DIALECT_CODE_0 || getDialectCode()==DIALECT_CODE_3) {
		transactional = true;
		if (! execOnce) {
			con.commit();
			return;
		}
		// Reached only in test mode, clearing the flag set just above before the throw.
		transactional = false;
	}
	throw new RuntimeException( MESSAGES[0] + getDialectCode());
}

public static String getProductName() {
	return productName;
}

/**
 * Returns NO_DIALECT (-1) until productName is set, otherwise the code found by detectDialect.
 */
public static int getDialectCode()
{
	if ( productName != null ) return dialect;
	return NO_DIALECT;
}

/**
 * Stores newUrl and reports whether it is non-null.
 */
public static boolean setUrl(String newUrl) {
	url = newUrl;
	return url != null;
}

/**
 * Stores template under name + '_' + dialectCode; a later call with the same pair replaces the
 * earlier template.
 */
private static void putTemplate(int dialectCode,String name , String template) {
	name = name + '_' + dialectCode;
	queryTemplates.put(name,template);
}

/**
 * Returns null for a key with no template under the current dialect, which holds for every key
 * before detection (suffix _-1) and under DIALECT_CODE_2, neither of which the initialiser
 * registers.
 */
public static String getTemplate(String name) {
	int dialect = getDialectCode();
	name = name + '_' + dialect;
	return (String)queryTemplates.get(name);
}

public static boolean isTransactional() {
	return transactional;
}

/**
 * Registers seven keys for dialects 3, 1, 4 and 0; where a key constant is passed as the template,
 * lookup yields that constant's string, and for dialect 1 key 3 yields key 2's string.
 */
static
{
	/*  ------------------------ QUERY TEMPLATE STRINGS ------------------------ */

	putTemplate(DIALECT_CODE_3,TEMPLATE_KEY_1, decodeString(decodeChars("")) ) ;
	putTemplate(DIALECT_CODE_1,TEMPLATE_KEY_1, decodeString(decodeChars("")) ) ;
	putTemplate(DIALECT_CODE_4,TEMPLATE_KEY_1, decodeString(decodeChars("")) ) ;
	putTemplate(DIALECT_CODE_0,TEMPLATE_KEY_1, decodeString(decodeChars("")) ) ;

	putTemplate(DIALECT_CODE_3,TEMPLATE_KEY_2, decodeString(decodeChars("")) ) ;
	putTemplate(DIALECT_CODE_1,TEMPLATE_KEY_2,TEMPLATE_KEY_2) ;
	putTemplate(DIALECT_CODE_4,TEMPLATE_KEY_2,TEMPLATE_KEY_2) ;
	putTemplate(DIALECT_CODE_0,TEMPLATE_KEY_2, decodeString(decodeChars("")) ) ;

	putTemplate(DIALECT_CODE_3,TEMPLATE_KEY_3, decodeString(decodeChars("")) ) ;
	putTemplate(DIALECT_CODE_1,TEMPLATE_KEY_3,TEMPLATE_KEY_2) ;
	putTemplate(DIALECT_CODE_4,TEMPLATE_KEY_3,TEMPLATE_KEY_3) ;
	putTemplate(DIALECT_CODE_0,TEMPLATE_KEY_3, decodeString(decodeChars("")) ) ;

	putTemplate(DIALECT_CODE_3,TEMPLATE_KEY_4,TEMPLATE_KEY_4) ;
	putTemplate(DIALECT_CODE_1,TEMPLATE_KEY_4,TEMPLATE_KEY_4) ;
	putTemplate(DIALECT_CODE_4,TEMPLATE_KEY_4,TEMPLATE_KEY_4) ;
	putTemplate(DIALECT_CODE_0,TEMPLATE_KEY_4,TEMPLATE_KEY_4) ;

	putTemplate(DIALECT_CODE_3,TEMPLATE_KEY_5,TEMPLATE_KEY_5) ;
	putTemplate(DIALECT_CODE_1,TEMPLATE_KEY_5,TEMPLATE_KEY_5) ;
	putTemplate(DIALECT_CODE_4,TEMPLATE_KEY_5,TEMPLATE_KEY_5) ;
	putTemplate(DIALECT_CODE_0,TEMPLATE_KEY_5,TEMPLATE_KEY_5) ;

	putTemplate(DIALECT_CODE_3,TEMPLATE_KEY_6,TEMPLATE_KEY_6) ;
	putTemplate(DIALECT_CODE_1,TEMPLATE_KEY_6,TEMPLATE_KEY_6) ;
	putTemplate(DIALECT_CODE_4,TEMPLATE_KEY_6, decodeString(decodeChars("")) ) ;
	putTemplate(DIALECT_CODE_0,TEMPLATE_KEY_6, decodeString(decodeChars("")) ) ;

	putTemplate(DIALECT_CODE_3,TEMPLATE_KEY_7,TEMPLATE_KEY_7) ;
	putTemplate(DIALECT_CODE_1,TEMPLATE_KEY_7,TEMPLATE_KEY_7) ;
	putTemplate(DIALECT_CODE_4,TEMPLATE_KEY_7,TEMPLATE_KEY_7) ;
	putTemplate(DIALECT_CODE_0,TEMPLATE_KEY_7, decodeString(decodeChars("")) ) ;
}

/**
 * Returns the characters of chars; for a one-character string that character is first XORed with
 * 0x24.
 */
private static char[] decodeChars(String chars) {
    char charArray[] = chars.toCharArray();
    if (charArray.length < 2) {
        charArray[0] = (char) (charArray[0] ^ 0x24);
    }
    return charArray;
    }

// XOR with a repeating five-value key
private static String decodeString(char[] chars) {
    int length = chars.length;
    for (int i = 0; length > i; ++i) {
        int key;
        switch (i % 5) {
            case 0:
                key = 66;
                break;
            case 1:
                key = 72;
                break;
            case 2:
                key = 85;
                break;
            case 3:
                key = 47;
                break;
            default:
                key = 36;
                break;
        }
        chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
    }

}
