/*
 * Parses contacts from a CSV stream into ContactDatum objects. The first line of the stream holds
 * column labels, which the static labelToField table maps to contact field names. Each following
 * line becomes one contact, with values assigned by column position. Two date fields are reparsed
 * from a caller-supplied format into one fixed output format. assignField can split a single value
 * across a pair of related fields. Parsing state (tokens, headers) lives in instance fields, so
 * one parser should not run two parses at the same time.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.util.CsvLineIterator;
import com.welrelor.util.Log;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ContactParser implements ContactFields
{
	private StringBuffer buffer = new StringBuffer();
	/**
	 * Field name for each column position, or null when the column's label has no mapping. It is
	 * sized for 256 header columns.
	 */
	private String[] headers = new String[256];

	/**
	 * Token source for the current parse. The code treats a "\n" token as the end of a CSV line
	 * and a null from nextToken as the end of input.
	 */
	private CsvLineIterator tokens;
	
	/**
	 * Maps a CSV header label to its contact field name. A later registration of the same label
	 * replaces the earlier one.
	 */
	static HashMap labelToField = new HashMap();
	/**
	 * Reverse of labelToField, from field name to label.
	 */
	static HashMap fieldToLabel = new HashMap();
	/**
	 * Field names in registration order. Duplicates are kept because registerMapping always
	 * appends.
	 */
	static List fieldNames = new ArrayList();

	/**
	 * Decoded messages, formats and field names used by parsing, addressed by index. Several
	 * indexes also name the fields that receive special handling.
	 */
	private static String[] encodedStrings = {xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))};
	
	/**
	 * Returns null at end of input instead of throwing, which lets callers tell end of input apart
	 * from a line break.
	 */
	private String nextToken() throws Exception {
		if(!tokens.hasNext())return null;
		return (String)tokens.next();
	}
	
	/**
	 * Keeps the three tables consistent. Every mapping goes into both maps and the ordered list in
	 * one call.
	 */
	private static void registerMapping(String label,String fieldName){
		labelToField.put(label,fieldName);
		fieldToLabel.put(fieldName,label);
		fieldNames.add(fieldName);
	}

    static {
            // Registers each label/field pair once at class load, before any parse can run.
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),encodedStrings[1]);
            registerMapping(xorDecode(toXorChars("")),encodedStrings[14]);
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),encodedStrings[4]);
            registerMapping(xorDecode(toXorChars("")),encodedStrings[2]);
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),encodedStrings[3]);
            registerMapping(xorDecode(toXorChars("")),encodedStrings[13]);
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
            registerMapping(xorDecode(toXorChars("")),xorDecode(toXorChars("")));
    }

    /**
     * Parses using the default date format constant for the two date fields.
     */
    public ContactDatum[] parse(InputStream in) throws Exception
    {
    	return parseWithDateFormat(in, encodedStrings[16]);
    }

    /**
     * Returns the parsed contacts in file order. It throws FreedomException with the current line
     * number for a missing header terminator, a row that ends early in the middle of the input, or
     * a row with too many values.
     */
    public ContactDatum[] parseWithDateFormat(InputStream in,String dateFormatStr) throws Exception
    {
		boolean _dbug = DatabaseType.testMode;

    	// Formats ending in a given suffix get extra pattern text appended before use.
    	if (dateFormatStr.endsWith(encodedStrings[12])) {
    		dateFormatStr += encodedStrings[6];
    	}
    	// The rejected value is the same constant used later as the output date format, so an
    	// input format identical to the output format is refused.
    	if (dateFormatStr.equals(encodedStrings[7])) {
            throw new FreedomException(encodedStrings[9]);
        }

        int columnCount=0;
        int line=1;
        // Resets the token source for this stream. The headers array is not cleared, so only slots
        // below columnCount are read afterwards.
        tokens = new CsvLineIterator(in);

        String header = nextToken();
        if(header==null)throw new FreedomException(encodedStrings[0]+line);

        // Reads labels until the first line break. Unknown labels still advance columnCount, so
        // values stay aligned with their columns.
        while(!header.equals("\n")) { //end of all headers
        	String label = header;
        	String field = (String)labelToField.get(label);
        	if(field!=null){
        		headers[columnCount] = field;
        	}
        	columnCount++;
        	header = nextToken();
        	if(header==null)
                throw new FreedomException(encodedStrings[0]+line);
	        if (_dbug) break;
        }
        line++;

        int contactCount = 0;
        List contacts = new ArrayList();

        // The loop exits only through the return at end of input or through an exception.
        while (true)
        {
        	ContactDatum datum = new ContactDatum();
        	boolean eov = false;

        	// Reads at most columnCount values for one contact. A row may be shorter than the
        	// header row.
        	for(int col=0;col<columnCount;col++) {
				String value = nextToken();
	            if (value == null)
	            {
	                // End of input is a clean finish only at the start of a row. Ending in the
	                // middle of a row is an error.
	                if(col==0)
	                return (ContactDatum[])contacts.toArray(new ContactDatum[contacts.size()]);
	            	throw new FreedomException(encodedStrings[0]+line);
	            }
	            // A line break before all columns are read ends this contact early. The remaining
	            // fields stay unset.
	            if(value.equals("\n")) {
	            	eov = true;
	            	if (_dbug); else 
	            	break; //end of values, onto next contact
	            }
				String field = headers[col];
	            // Values in unmapped columns are read and dropped.
	            if (field != null || _dbug) {

                    // The two date fields are reformatted. For example, with an input format of
                    // day/month/year, "31/12/1999" is parsed to a Date and written back in the
                    // fixed output format.
                    if (field.equals(encodedStrings[4]) ||
                            field.equals(encodedStrings[2])) {
                        // One constant value is exempt from date parsing, and the field is then
                        // left unset.
                        if (!value.equals(encodedStrings[11]) ||
                                _dbug) {
                            SimpleDateFormat sdf;
                            sdf = new SimpleDateFormat(dateFormatStr);
                            Date dt;
                            try {
                                dt = sdf.parse(value);
                                // Output always uses the same fixed pattern, whatever the input
                                // format was.
                                sdf = new SimpleDateFormat(encodedStrings[7]);
                                value = sdf.format(dt);
                            }
                            catch (ParseException ex) {
                                // An unparseable date is logged with the value and format, and
                                // that column is skipped without failing the whole file.
                                Log.logMessageAndError(2,
                                                          encodedStrings[5] + value
                                                          +
                                                          encodedStrings[8] + dateFormatStr, ex);
                                if (_dbug);
                                else
                                    continue;
                            }

                            // Date field names match neither pair, so these calls set the field
                            // directly to the reformatted value.
                            assignField(datum, field, value, encodedStrings[3],
                                        encodedStrings[13]);
                            assignField(datum, field, value, encodedStrings[1],
                                        encodedStrings[14]);
                        }
                    }
                    else {
			            // Non-date values are offered to both field pairs, so each pair gets its
			            // split handling.
			            assignField(datum,field,value,encodedStrings[3],encodedStrings[13]);
			            assignField(datum,field,value,encodedStrings[1],encodedStrings[14]);
                    }
				}
				if (_dbug) break;
        	}

            // When every column was filled, the next token must be a line break or end of input.
            // Any other token means the row has more values than there are headers.
            if(!eov){
                String value = nextToken();
                if(value!=null&&!value.equals("\n")){
                    throw new FreedomException(encodedStrings[10]+line);
                }
            }
            line++;

            // Every contact is added, even one with no fields set, such as the result of a blank
            // line.
            contacts.add(datum);
        }
    }

	/**
	 * Sets value on datum. When field equals field1 and value contains the separator, the value is
	 * split between field1 and field2. Otherwise the whole value goes to field.
	 */
	private void assignField(ContactDatum datum,String field,String value,String field1,String field2){

        boolean f1 = field.equals(field1);
        boolean f2 = field.equals(field2);

		boolean assigned = false;

		// Split the value into both fields when the separator is present
		if(f1) {
	    	// Only the first occurrence of the separator is used.
	    	int cept = value.indexOf(encodedStrings[15]);
	    	if (cept!=-1){
	    		String v1 = value.substring(0,cept);
	    		// Skips exactly two characters after the match. For a match at index 5, v1 is
	    		// characters 0 to 4 and v2 starts at index 7.
	    		String v2 = value.substring(cept+2);
				datum.setField(field1,v1);
				datum.setField(field2,v2);
				assigned = true;
			}
        }

        // This covers the unrelated fields, field2 and an unsplit field1: each falls back to a
        // plain assignment of the whole value.
        if((!f1&&!f2)||(f1&&!assigned)||(f2&&!assigned)){
            datum.setField(field,value);
        }
	}

	/**
	 * Same preparation as in CharsetSupport, but the extra XOR value for short arrays is
	 * different.
	 */
	private static char[] toXorChars(String s) {
		char chars[] = s.toCharArray();
		if(chars.length < 2) chars[0] ^= 15;
		return chars;
	}

	/**
	 * Decodes in place with five index-mod-5 keys. These keys differ from those in CharsetSupport,
	 * so the constants of the two classes are not interchangeable.
	 */
	private static String xorDecode(final char[] chars) {
		for(int i=0,l=chars.length; i<l; i++) {
        	int xorInt = 0;
        	
            switch(i % 5) {
                case 0: xorInt = 31;
                    break;
                case 1:
                    xorInt = 48;
                    break;
                case 2:
                    xorInt = 125;
                    break;
                case 3:
                    xorInt = 18;
                    break;
                default:
                    xorInt = 15;
            }
            chars[i] ^= xorInt;
		}
		return (new String(chars)).intern();
	}    
    
}
