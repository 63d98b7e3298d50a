/*
 * Carries one column's name, type, length and not-null and auto-increment flags for PatchDbUtil's
 * statement builders. The overloaded constructors fill the omitted parts with -1 and false. The
 * type constants are resolved once at class load through DatabaseDialect.getTemplate, using keys
 * produced by the local XOR helpers.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.contactimport.DatabaseDialect;

public class TableColumnDefinition {
   /**
    * Package-private, so that PatchDbUtil can swap the name directly during column migration.
    */
   String name;
   String type;
   int length;
   boolean notNull;
   boolean autoIncrement;
   public static final String typeInt = DatabaseDialect.getTemplate(decodeString(toXorChars("")));
   public static final String typeBigInt = DatabaseDialect.getTemplate(decodeString(toXorChars("")));
   public static final String typeBoolean = DatabaseDialect.getTemplate(decodeString(toXorChars("")));
   public static final String typeDate = DatabaseDialect.getTemplate(decodeString(toXorChars("")));
   public static final String typeText = DatabaseDialect.getTemplate(decodeString(toXorChars("")));
   public static final String typeDecimal = DatabaseDialect.getTemplate(decodeString(toXorChars("")));
   public static final String typeVarchar = DatabaseDialect.getTemplate(decodeString(toXorChars("")));
   /**
    * Marks a column with no length; columnSpec and addColumns then omit the length digits.
    */
   public static final int NO_LENGTH = -1;

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getType() {
      return this.type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public int getLength() {
      return this.length;
   }

   public void setLength(int length) {
      this.length = length;
   }

   public boolean isNotNull() {
      return this.notNull;
   }

   public void setNotNull(boolean notNull) {
      this.notNull = notNull;
   }

   public boolean isAutoIncrement() {
      return this.autoIncrement;
   }

   public void setAutoIncrement(boolean autoIncrement) {
      this.autoIncrement = autoIncrement;
   }

   public TableColumnDefinition(String name, String type, int length, boolean notNull, boolean autoIncrement) {
      // The type is compared with equals against the dialect's varchar template, so new
      // TableColumnDefinition("email", typeVarchar) ends up with length 255.
      if(type.equals(typeVarchar) && length == -1) {
         length = 255;
      }

      this.name = name;
      this.type = type;
      this.length = length;
      this.notNull = notNull;
      this.autoIncrement = autoIncrement;
   }

   public TableColumnDefinition(String name, String type, boolean notNull, boolean autoIncrement) {
      this(name, type, -1, notNull, autoIncrement);
   }

   public TableColumnDefinition(String name, String type, int length, boolean autoIncrement) {
      this(name, type, length, false, autoIncrement);
   }

   public TableColumnDefinition(String name, String type, int length) {
      this(name, type, length, false, false);
   }

   public TableColumnDefinition(String name, String type, boolean autoIncrement) {
      this(name, type, -1, false, autoIncrement);
   }

   public TableColumnDefinition(String name, String type) {
      this(name, type, -1);
   }

   // decodes the XOR-encoded type keys
   private static char[] toXorChars(String str) {
		char[] ch = str.toCharArray();
		// Only inputs shorter than two characters are changed, by XOR-ing their first character
		// with 38.
		if (ch.length < 2) {
			ch[0] = (char) (ch[0] ^ 38);
		}

		return ch;
	}

	private static String decodeString(char[] ch) {
		for(int i = 0, len = ch.length; i < len; ++i) {
         // Positions 3 and 4 of every five share key 38; the others use 26 and 116, then 121.
         ch[i] = (char)(ch[i] ^ (i % 5 == 0 ? 26 : (i % 5 == 1 ? 116 : (i % 5 == 2 ? 121 : 38))));
      }

      return (new String(ch)).intern();
	}

}
