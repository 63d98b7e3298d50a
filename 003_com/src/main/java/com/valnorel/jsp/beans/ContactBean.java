/*
 * Wraps a ContactDatum and, when one is set, fills the map with display flags and a display name
 * for JSP pages. Each flag is Boolean.TRUE when the contact has at least one field from its group
 * of field names, and one entry is set to true for every contact. The name entry is the full name,
 * extended with one field's value when that field exists. Entry keys and tested field names both
 * come from lookupKeys, so they are matched by index.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.util.PropertyDecorated;

public class ContactBean extends DynamicBean
  implements PropertyDecorated
{
	/**
	 * Null until setSourceBean is called, so getPropertyDecoratedObject returns null before then.
	 */
	private ContactDatum contact;

	public ContactBean()
	{
	}
	
	public Object getPropertyDecoratedObject()
	{
	return contact;
	}
	
	public void setSourceBean(ContactDatum contactDatum)
		throws Exception
	{
		// Every call puts the same set of keys, so setting a second contact overwrites each entry
		// left by the first.
		this.contact = contactDatum;
		
		// Set to true unconditionally, whatever fields the contact has.
		put(lookupKeys[32], Boolean.TRUE);
		
		// The || chain short-circuits: if field lookupKeys[31] is present, the other three fields
		// are not checked.
		put(lookupKeys[3], Boolean.valueOf((contactDatum.hasField(lookupKeys[31])) || (contactDatum.hasField(lookupKeys[6])) || 
				(contactDatum.hasField(lookupKeys[42])) || (contactDatum.hasField(lookupKeys[28]))));

		// A group of six fields. Any one being present makes this flag true.
		put(lookupKeys[19], Boolean.valueOf((contactDatum.hasField(lookupKeys[37])) || (contactDatum.hasField(lookupKeys[29])) || 
				(contactDatum.hasField(lookupKeys[52])) || (contactDatum.hasField(lookupKeys[34])) || 
				(contactDatum.hasField(lookupKeys[20])) || (contactDatum.hasField(lookupKeys[13]))));

		// This group includes field lookupKeys[9], the same field that is appended to the name
		// below, so this flag is true whenever the name is extended.
		put(lookupKeys[0], Boolean.valueOf((contactDatum.hasField(lookupKeys[9])) || (contactDatum.hasField(lookupKeys[22])) || 
				(contactDatum.hasField(lookupKeys[26]))));

		// A group of seven fields, tested in the order written until one is found.
		put(lookupKeys[48], Boolean.valueOf((contactDatum.hasField(lookupKeys[47])) || (contactDatum.hasField(lookupKeys[8])) || 
				(contactDatum.hasField(lookupKeys[33])) || (contactDatum.hasField(lookupKeys[7])) || 
				(contactDatum.hasField(lookupKeys[5])) || (contactDatum.hasField(lookupKeys[24])) || 
				(contactDatum.hasField(lookupKeys[12]))));
		
		// Another group of seven fields; its flag is stored under lookupKeys[38].
		put(lookupKeys[38], Boolean.valueOf((contactDatum.hasField(lookupKeys[1])) || (contactDatum.hasField(lookupKeys[40])) || 
				(contactDatum.hasField(lookupKeys[41])) || (contactDatum.hasField(lookupKeys[11])) || 
				(contactDatum.hasField(lookupKeys[23])) || (contactDatum.hasField(lookupKeys[4])) || 
				(contactDatum.hasField(lookupKeys[30]))));
		
		// A group of five fields.
		put(lookupKeys[16], Boolean.valueOf((contactDatum.hasField(lookupKeys[18])) || (contactDatum.hasField(lookupKeys[45])) || 
				(contactDatum.hasField(lookupKeys[35])) || (contactDatum.hasField(lookupKeys[36])) || 
				(contactDatum.hasField(lookupKeys[10]))));

		// A group of four fields. Its flag is false only when none of the four is present.
		put(lookupKeys[27], Boolean.valueOf((contactDatum.hasField(lookupKeys[17])) || (contactDatum.hasField(lookupKeys[51])) || 
				(contactDatum.hasField(lookupKeys[49])) || (contactDatum.hasField(lookupKeys[15]))));

		put(lookupKeys[39], Boolean.valueOf((contactDatum.hasField(lookupKeys[50])) || (contactDatum.hasField(lookupKeys[14])) || 
				(contactDatum.hasField(lookupKeys[21])) || (contactDatum.hasField(lookupKeys[2]))));
		
		// A single-field flag: true exactly when field lookupKeys[25] is present.
		put(lookupKeys[46], Boolean.valueOf(contactDatum.hasField(lookupKeys[25])));
		
		String fullName = contactDatum.getFullName();
	    
		// When field lookupKeys[9] exists, the name becomes the full name, then the separator held
		// in lookupKeys[44], then that field's value.
		if (contactDatum.hasField(lookupKeys[9])) {
			fullName = new StringBuilder().append(fullName).append(lookupKeys[44]).append(contactDatum.getField(lookupKeys[9])).append("").toString();
		}
		    
		// Without field lookupKeys[9], this stores whatever getFullName returned, unchanged.
		put(lookupKeys[43], fullName);
	}

	/**
	 * Returns the input's characters. An input shorter than two characters has its first character
	 * XORed with 0x27.
	 */
	private static char[] toScrambledChars(String in)
	{
		char[] out = in.toCharArray();
		
		if (out.length < 2)
		{
			out[0] = (char)(out[0] ^ 0x27);
		}
		return out;
	}
	
	// XOR-decodes a key with a repeating five-value mask
	private static String decodeString(char[] in)
	{
		// Position i uses mask value i % 5. For example, index 3 uses 0x69 and index 4 uses 0x27.
		for(int i=0, j=in.length; i<j; ++i)
		{
			switch(i % 5)
			{
				case 0: in[i] = (char)(in[i] ^ 0x38); break;
				case 1: in[i] = (char)(in[i] ^ 0x6E); break;
				case 2: in[i] = (char)(in[i] ^ 0x53); break;
				case 3: in[i] = (char)(in[i] ^ 0x69); break;
				default:in[i] = (char)(in[i] ^ 0x27); break;
			}
		}
		return new String(in).intern();
	}
	
	  /**
	   * Decoded once at class load. The code above uses indices up to 52.
	   */
	  private static String[] lookupKeys = {
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars("")), 
				decodeString(toScrambledChars(""))
				};
}
