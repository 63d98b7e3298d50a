/*
 * Holds one table column as plain data: its name, SQL type text, optional length, and NOT NULL and
 * UNIQUE flags. The type constants are resolved once, when the class initializes, through
 * DatabaseType.getTemplate, so their text follows whatever dialect is active then. Every
 * constructor chains down to the five-argument one, which fills in the varchar default length.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.calendar.ical.DatabaseType;

public class TableColumnDefinition {
	/**
	 * Package-private so PatchDbUtil's changeColumn and recreateColumn can swap it temporarily and
	 * then restore it.
	 */
	String name;
	String type;
	int length;
	boolean notNull;
	boolean unique;
	
    /**
     * Each constant is the template looked up from a string built by decodeString(xorChars(...));
     * the constructor compares types against these with equals.
     */
    public static final String intType = 				DatabaseType.getTemplate(decodeString(xorChars("")));
    public static final String longType = 				DatabaseType.getTemplate(decodeString(xorChars("")));
    public static final String dateType = 				DatabaseType.getTemplate(decodeString(xorChars("")));
    public static final String timestampType = 			DatabaseType.getTemplate(decodeString(xorChars("")));
    public static final String blobType = 				DatabaseType.getTemplate(decodeString(xorChars("")));
    public static final String doubleType = 			DatabaseType.getTemplate(decodeString(xorChars("")));
    public static final String varcharType = 			DatabaseType.getTemplate(decodeString(xorChars("")));
    /**
     * A length of -1 means no length; createTable and describeColumnType in PatchDbUtil append a
     * length only when it differs from this.
     */
    public static final int NO_LENGTH = -1;
    
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public boolean isNotNull() {
		return notNull;
	}
	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}
	public boolean isUnique() {
		return unique;
	}
	public void setUnique(boolean unique) {
		this.unique = unique;
	}
	
    public TableColumnDefinition(String name, String type, int length, boolean notNull, boolean unique) {
    	// Only a varchar without a length gets 255; other types keep -1, and an explicit varchar
    	// length is kept.
    	if (type.equals(varcharType) && length == -1) {
    		// this type gets a default length
    		length = 255;
    	}
    	this.name = name;
    	this.type = type;
    	this.length = length;
    	this.notNull = notNull;
    	this.unique = unique;
	}
	   
    public TableColumnDefinition(String name, String type, boolean notNull, boolean unique) {
    	this(name, type, NO_LENGTH, notNull, unique);
	}
	   
    public TableColumnDefinition(String name, String type, int length, boolean unique) {
    	this(name, type, length, false, unique);
	}

    public TableColumnDefinition(String name, String type, int length) {
    	this(name, type, length, false, false);
	}
	   
    public TableColumnDefinition(String name, String type, boolean unique) {
    	this(name, type, NO_LENGTH, false, unique);
    }

    /**
     * Example: ("x", varcharType) goes through the three-argument form to length 255, nullable and
     * not unique.
     */
    public TableColumnDefinition(String name, String type) {
    	this(name, type, NO_LENGTH);
    }
    
    
    /**
     * Input shorter than two characters has its first char XORed with 0x71; longer input comes
     * back unchanged as a char array.
     */
    private static char[] xorChars(String string) {
        final int magic = 0x71;
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ magic);
        }
        return chars;
    }
                                                                                                                                                    
    /**
     * Each char is XORed in place with a key picked by its position mod 5, so index 7 uses key 21;
     * the result is interned, so equal strings share one instance.
     */
    private static String decodeString(char[] chars) {
        int len = chars.length;
        for (int k = 0; k < len; k++) {
            int key;
            switch (k % 5) {
                case 0:
                	key = 17;
                	break;
                case 1:
                	key = 97;
                	break;
               	case 2:
                	key = 21;
                	break;
                case 3:
                	key = 61;
                	break;
                default:
                	key = 113;
                	break;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        return new String(chars).intern();
   }

}
