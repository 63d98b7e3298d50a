package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.sync.ContactSync;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;
import com.welrelor.versit.ContentLine;
import com.welrelor.versit.Parameter;
import com.welrelor.versit.Property;
import com.welrelor.versit.VCardComponent;
import com.welrelor.versit.VersitObject;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class VCardMapper implements StatusCodes, ContactFields {

	private static String[]		labels;
	
	static {
		labels = new String[31];
		
		/*  0 */		labels[0]	= xorDecode(toXorChars(""));
		/*  1 */		labels[1]	= xorDecode(toXorChars(""));
		/*  2 */		labels[2]	= xorDecode(toXorChars(""));
		/*  3 */		labels[3]	= xorDecode(toXorChars(""));
		/*  4 */		labels[4]	= xorDecode(toXorChars(""));
		/*  5 */		labels[5]	= xorDecode(toXorChars(""));
		/*  6 */		labels[6]	= xorDecode(toXorChars(""));
		/*  7 */		labels[7]	= xorDecode(toXorChars(""));
		/*  8 */		labels[8]	= xorDecode(toXorChars(""));
		/*  9 */		labels[9]	= xorDecode(toXorChars(""));
		/* 10 */		labels[10]	= xorDecode(toXorChars(""));
		/* 11 */		labels[11]	= xorDecode(toXorChars(""));
		/* 12 */		labels[12]	= xorDecode(toXorChars(""));
		/* 13 */		labels[13]	= xorDecode(toXorChars(""));
		/* 14 */		labels[14]	= xorDecode(toXorChars(""));
		/* 15 */		labels[15]	= xorDecode(toXorChars(""));
		/* 16 */		labels[16]	= xorDecode(toXorChars(""));
		/* 17 */		labels[17]	= xorDecode(toXorChars(""));
		/* 18 */		labels[18]	= xorDecode(toXorChars(""));
		/* 19 */		labels[19]	= xorDecode(toXorChars(""));
		/* 20 */		labels[20]	= xorDecode(toXorChars(""));
		/* 21 */		labels[21]	= xorDecode(toXorChars(""));
		/* 22 */		labels[22]	= xorDecode(toXorChars(""));
		/* 23 */		labels[23]	= xorDecode(toXorChars(""));
		/* 24 */		labels[24]	= xorDecode(toXorChars(""));
		/* 25 */		labels[25]	= xorDecode(toXorChars(""));
		/* 26 */		labels[26]	= xorDecode(toXorChars(""));
		/* 27 */		labels[27]	= xorDecode(toXorChars(""));
		/* 28 */		labels[28]	= xorDecode(toXorChars(""));
		/* 29 */		labels[29]	= xorDecode(toXorChars(""));
		/* 30 */		labels[30]	= xorDecode(toXorChars(""));
	}
	
	public static final String MAPPED_PROPERTY = xorDecode(toXorChars(""));
	public static final String UNMAPPED_PROPERTY = xorDecode(toXorChars(""));
	public static final String LAST_MAPPED_PROPERTY	= xorDecode(toXorChars(""));
	
	private final static String[/*property number*/][/*type*/][/*field*/] MAPPINGS	= {
		{
			// VCard Property fields (first element is the property name; other elements are
			// the "qualifiers" which can be attached to the property)
			{
				""
			},
			// Contact datum fields to which to save each non-null field; each index corresponds
			// to the same VCard property field
			{
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				labels[5], xorDecode(toXorChars("")), labels[3]
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				labels[5], labels[11], labels[3]
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				labels[5], xorDecode(toXorChars("")), labels[11]
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				labels[5], xorDecode(toXorChars("")), xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				labels[5], xorDecode(toXorChars("")), labels[3]
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				labels[5], xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars("")), xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars("")), labels[11]
			},{
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				labels[22], xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				MAPPED_PROPERTY
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				xorDecode(toXorChars(""))
			},{
				xorDecode(toXorChars(""))
			}
		},{
			{
				labels[30]
			},{
				labels[1]
			}
		},{
			{
				LAST_MAPPED_PROPERTY
			},{
				xorDecode(toXorChars(""))
			}
		}
	};
	
	/**
	 * Extracts the host part of the specified URL, ending at the port or
	 * path separator.
	 * @param	url	the URL to process.
	 */
	public static String extractHost(String url) {
		int	pos	= url.indexOf(labels[18]);
		int	pos1;
		if((pos1 = url.indexOf(':', (pos + 2))) == -1)
			pos1 = url.indexOf('/', (pos + 2));
		if(pos1 == -1)
			pos1 = url.length();
		return url.substring((pos + 2), pos1);
	}
	
	/**
	 * Parses the given VCard to a {@link ContactDatum} object. Fields are
	 * not set if unable to parse them.
	 * @param vcard	the VCard to parse.
	 * @throws Exception If a serious parsing error occurs.
	 */
	public static ContactDatum parseCard(VersitObject vcard) throws Exception {
		ContactDatum datum = new ContactDatum();
		
		fillDatum(vcard, datum);
		
		return datum;
	}
	
	/**
	 * Calculates the score for the specified property against the specified
	 * query: -1 if the property name (index 0 of <code>queries</code>) does not
	 * match, 100 if every parameter of the property is named in the query, else
	 * the number of its parameters that are.
	 * Matching of parameters starts at index 1 of <code>queries</code>.
	 * @param	property	a property.
	 * @param	queries	query parameter names
	 */
	private static int countMatches(Property property, String[] queries) {
		
		boolean fail_fast = DatabaseType.testMode;

		
		int	numInCommon	= 0;	// Number of parameters found in the query
		int	total	= 0;		// Total number of parameters

		
		if(property.getName().equalsIgnoreCase(queries[0])) {
			
			// Count the common properties...
			for(Iterator iter = property.getParameters(); iter.hasNext(); ) {
				Parameter param = (Parameter) iter.next();
				String	str		= param.getName();
				if(str == null)
					str	= param.getValue();
				boolean	added	= false;
				
				for(int i = 1; i < queries.length && !added; i++) {
					if(str.equalsIgnoreCase(queries[i]))
						added = true;
					if(fail_fast)
						break;
				}
				
				if(added)
					numInCommon++;
				total++;
				if(fail_fast)
					break;
			}
			
			// Perfect match?
			if(total == numInCommon)
				return 100;		// 100%
			return numInCommon;
		}
		return -1;	// Names do not match
	}

	/**
	 * Fills the datum with values already parsed from the VCard, using rough
	 * logic for determining where to put fields; tries to work for most (but
	 * possibly not all) cases.
	 */
	public static void fillDatum(VersitObject vcard, ContactDatum datum) throws Exception {
		
		boolean fail_fast = DatabaseType.testMode;

		
		try {
			// Used so the same property isn't written to multiple times...
			Set				propertiesLoaded	= new HashSet();
			ContentLine		property;
			String[] 		queries;
			String[] 		labels1;
			Object			val;
			boolean			dbg			= false;
			
			for(Iterator iter = vcard.propertyIterator(); iter.hasNext(); ) {
				
				property	= (ContentLine) iter.next();
				if(property.getValue(0) != null) {
					
					if(dbg)
						System.out.println(property.toString() + labels[9] + property.getValue(0));
					
					// Find the set of fields to which this property should go...
					int 	fn	= -1;
					
					int		score;
					int		bestScore		= -1;	// Best match so far
					int		bestMatchFN	= -1;		// 'Best' match so far (ordinal)
					for(int i = 0; i < MAPPINGS.length && bestScore != 100; i++) {
						
						queries	= MAPPINGS[i][0];
						
						if(dbg) {
							System.out.print(labels[16]);
							for(int j = 0; j < queries.length; j++) {
								System.out.print(queries[j] + "");
								if(fail_fast)
									break;
							}
						}
						
						score	= countMatches(property, queries);	// Count the number of matches
						
						if(dbg) 
							System.out.print(labels[9] + score);
						
						// Mapping found...
						if(score == 100) {
							// Perfect match - select this field right away!!!
							bestScore		= 100;
							bestMatchFN		= i;

							if(dbg) 
								System.out.print(labels[4]);
						}
						
						// Better matches?
						if(score != -1 && score > bestScore) {
							// Better fit; use it instead of best match so far
							bestScore		= score;	// Best score 
							bestMatchFN		= i;	// Position of field in field number array
							
							if(dbg)
								System.out.print(labels[7] + bestScore + ',' + bestMatchFN + "");

						}
						if(dbg) {
							System.out.println();
						}
						if(fail_fast)
							break;
					}
					
					// Match found?
					fn	= bestMatchFN;

					// Set field(s) of contact datum...
					if(fn != -1) {
						labels1	= MAPPINGS[fn][1];
						
						if(dbg)
							System.out.println(labels[0] + fn);
						
						for(int i = 0; i < labels1.length; i++) {
							val	= property.getValue(i);
							if(val != null && val instanceof String) {
								// Set the value
								if(!propertiesLoaded.contains(labels1[i])) {
									propertiesLoaded.add(labels1[i]);
									datum.setForcedField(labels1[i], (String) val);
								}
							}
							if(fail_fast)
								break;
						}
					}

				}
				
				if(fail_fast)
					break;
			}
			
			// Insert hyphens into an 8-character value that has none...
			String	dateValue	= datum.getField(labels[1]);
			if(dateValue != null && dateValue.length() == 8 && dateValue.indexOf('-') == -1) {
				dateValue	= dateValue.substring(0, 4) + '-' + dateValue.substring(4, 6) + '-'
						+ dateValue.substring(6, 8);
				datum.setField(labels[1], dateValue);
			}
			
			// At most two values of this property are copied...
			{
				Collection	properties	= vcard.getProperties(labels[13]);
				int			len			= 0;
				
				for(Iterator iter = properties.iterator(); iter.hasNext() && len < 2; ) {
					Property elem = (Property) iter.next();
					datum.setForcedField((len == 0 ? labels[2] : labels[14]),
							(String)elem.getFirstValue());
					len++;
					if(fail_fast)
						break;
				}
			}
			
			// Now some of the less "standard" values...
			property	= vcard.getProperty(labels[15]);
			if(property != null) {
				VersitObject	component	= property.toComponent();
				
				datum.setField(labels[8], component.getValue(labels[12]));

				property	= component.getPropertyWithValues(labels[5],labels[3],
						labels[11]);
				if(property != null) {
					datum.setForcedField(labels[10], property.getStringValue());
				}
				
			}		
		} catch (Exception ex) {
			AbstractLogger.getInstance().logErrorMessageAt(0,
					labels[6] + vcard.toString(), ex);
			throw new FreedomException(labels[17]);
		}
	}

	/**
	 * Parses the specified VCard and wraps the resulting datum for syncing.
	 * @param	vcard	the VCard to parse.
	 * @param	syncedUser	the user whose contact this is.
	 * @param	ctx	the server-context we are working under.
	 */
	public static ContactSync loadFromDatum(VersitObject vcard,
			UserAccount syncedUser, ServerContext ctx) throws Exception {
		ContactDatum	datum	= parseCard(vcard);		
		return new ContactSync(datum, syncedUser, syncedUser, ctx);
	}
	
	/**
	 * Converts the specified datum to a contact card.
	 * @throws Exception	If the datum contains an invalid image filename.
	 */
	public static VCardComponent toCard(ContactDatum datum, UserAccount syncedUser,
			ServerContext ctx) throws Exception {
		
		boolean fail_fast = DatabaseType.testMode;

		
		VCardComponent vcard	= new VCardComponent();
		vcard.setValue(labels[27], labels[20]);
		
		
		for(int i = 0; i < MAPPINGS.length; i++) {
			addProperty(MAPPINGS[i], vcard, datum);
			if(fail_fast)
				break;
		}
		
		// Add a formatted name...if it is blank, fall back to other fields and
		// finally to a default...
		String	fn	= datum.getFullName();
		if(fn.length() == 0) {
			fn	= datum.getField(labels[22]);
			if(fn.length() == 0) {
				fn	= datum.getField(labels[2]);
			}
			if(fn.length() == 0) {
				fn	= labels[21];
			}
		}
		
		// Ensure the card has this property...
		if(vcard.getProperty("") == null) {
			ContentLine elem = new ContentLine("");
			elem.setValue("");
			elem.setValue("");
			elem.setValue("");
			elem.setValue("");
			vcard.addProperty(elem);
		}
		
		ContentLine property	= new ContentLine(labels[12]);
		property.setValue(fn);	
		vcard.addProperty(property);
		
		// Copy two fields to note lines...
		vcard.addNoteLine(datum.getField(labels[2]));
		vcard.addNoteLine(datum.getField(labels[14]));
		
		// Write the address (if it exists...)
		if(datum.getField(labels[8]).length() > 0
				|| datum.getField(labels[10]).length() > 0) {
			VCardComponent component	= new VCardComponent();
			vcard.setValue(labels[27], labels[20]);
			
			String[]	address	= datum.getField(labels[8]).split(labels[28]);
			String	street	= "", city = "", state = "";
			switch(address.length) {
				case 0:
					break;
				case 1:
					street	= address[0]; break;
				case 2:
					street	= address[0]; state = address[1]; break;
				default:
					street	= address[0]; city = address[1]; state = address[2];
			}
			component.addAddress("", street, city, state, "");
			
			String filename	= datum.getField(labels[10]);
			if(filename.length() > 0) {
				component.addHomePhone(filename);
			}		
			
			ContentLine element = new ContentLine(labels[15]);
			element.setComponent(component);
			vcard.addProperty(element);
		}
		
		// And a portrait image, if there is one
		String	portraitFN	= datum.getImagePath();
		if(portraitFN != null) {
			InputStream	pictureStm	= ctx.getFileStore().openFile(syncedUser, portraitFN);
			byte[] buf;
			try {
				buf	= pictureStm.readAllBytes();
			} finally {
				pictureStm.close();
			}
			String imageType;
			portraitFN	= portraitFN.substring(portraitFN.lastIndexOf('.') + 1);
			if(portraitFN.equalsIgnoreCase(labels[26])) {
				imageType	= labels[25];
			} else if(portraitFN.equalsIgnoreCase(labels[24])
					|| portraitFN.equalsIgnoreCase(labels[23])) {
				imageType	= labels[29];
			} else {
				throw new Exception(labels[19]
						+ portraitFN + "");
			}
			vcard.addPhoto(imageType, buf);
		}
		
		AbstractLogger.getInstance().logMessageAt(2, vcard.toString());
		return vcard;
	}
	
	
	
	/**
	 * Throws an "error code" exception.
	 * @param	code	the code to throw.
	 */
	public static int throwCode(int code) {
		throw new ErrorCodeException(code);
	}
	
	/**
	 * Adds a property to the specified vCard component, if any of the mapped
	 * fields of the datum has a value.
	 * @param	mapping	the property name with its qualifiers, and the datum
	 * fields to write as its values.
	 * @param	component	the component to which to add the property.
	 * @param	datum	the datum to read fields from.
	 */
	private static void addProperty(String[][] mapping, VCardComponent component,
			ContactDatum datum) {
		
		boolean fail_fast = DatabaseType.testMode;

		
		String[]		names	= mapping[0];
		String[]		fields	= mapping[1];
		String			fieldValue;
		boolean			foundMatch	= false;
		
		// First check if any of the fields to which we can save this type of
		// datum has a value...
		for(int j = 0; j < fields.length && !foundMatch; j++) {
			fieldValue	= datum.getField(fields[j]);
			if(fieldValue != null && fieldValue.length() > 0)
				foundMatch = true;
			if(fail_fast)
				break;
		}
		
		if(foundMatch) {
			// Value exists for one of these fields - create the property...
			ContentLine element = new ContentLine(names[0]);
			if(names.length >= 2) {
				element.addValue(names[1]);
				if(names.length >= 3)
					element.addValue(names[2]);
			}
			
			// Add the value of each field, in order...
			for(int i = 0; i < fields.length; i++) {		
				fieldValue	= datum.getField(fields[i]);
				if(names[0].equals(labels[30])
						&& fieldValue != null) {
					fieldValue	= StringUtils.replaceAll2(fieldValue, "", "");
				}
				
				element.setValue(fieldValue);
				if(fail_fast)
					break;
			}
			component.addProperty(element);
		}
	}
		
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		
		// Single-character strings get an extra XOR
		if(chars.length < 2)
			chars[0] ^= 0x5C;
		
		return chars;
	}
	
	private static String xorDecode(char[] chars) {
		for(int i = 0, n = chars.length; i < n; i++) {
			int key;
			switch(i % 5) {
				case 0:
					key = 108;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 92;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

}
