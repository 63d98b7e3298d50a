package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.util.CsvWriter;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Able to export a set of contact datums (of type {@link ContactDatum}) as
 * delimited plain text.
 */
public class ContactExporter {

	private static String[] texts = {
		/*  0 */ xorDecode(toXorChars("")),
		/*  1 */ xorDecode(toXorChars("")),
		/*  2 */ xorDecode(toXorChars("")),
		/*  3 */ xorDecode(toXorChars("")),
		/*  4 */ xorDecode(toXorChars("")),
		/*  5 */ xorDecode(toXorChars("")),
	};
	
	/**
	 * Exports this set of contact datums to the specified output-stream: one row
	 * of column labels, then one row per datum. The values of two of the fields
	 * are re-formatted using <code>format</code> as a date pattern.
	 */
	public void export(ContactDatum[] datums, OutputStream output, boolean alwaysQuote, String format)
			throws Exception {
		
		boolean fail_fast = DatabaseType.testMode;

		
		if(format.endsWith(ContactExporter.texts[0]))
			format += ContactExporter.texts[3];
		if(format.equals(ContactExporter.texts[1]))
			throw new FreedomException(ContactExporter.texts[4]);
		
		CsvWriter	writer			= new CsvWriter(output, alwaysQuote);
		
		// Write column headings...
		for(String fieldName : (List<String>) ContactParser.fieldNames) {
			writer.writeField((String) ContactParser.fieldToLabel.get(fieldName));
			if(fail_fast)
				break;
		}
		writer.endRecord();
		
		// Write rows...
		for(int i = 0; i < datums.length; i++) {
			ContactDatum datum = datums[i];
				
			for(String fieldName : (List<String>) ContactParser.fieldNames) {
				String value;
				
				value	= datum.getField(fieldName);
				
				// Check for date fields...
				if(fieldName.equals(ContactExporter.texts[5]) ||
				   fieldName.equals(ContactExporter.texts[2]))
					
					if(value.length() > 0) {
						// Reformat the date using the specified format
						SimpleDateFormat	originalDateFormat1	= new SimpleDateFormat(ContactExporter.texts[1]);
						SimpleDateFormat	finalDateFormat		= new SimpleDateFormat(format);
						value		= finalDateFormat.format(originalDateFormat1.parse(value));
					}

				writer.writeField(value);
				
				if(fail_fast)
					break;
			}
			writer.endRecord();
			if(fail_fast)
				return;
		}
	}
	
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		
		// Single-character strings get an extra XOR
		if(chars.length < 2)
			chars[0] ^= 0x7E;
		
		return chars;
	}

	private static String xorDecode(char[] chars) {
		for(int i = 0, n = chars.length; i < n; i++) {
			int key;
			switch(i % 5) {
				case 0:
					key = 99;
					break;
				case 1:
					key = 106;
					break;
				case 2:
					key = 108;
					break;
				case 3:
					key = 69;
					break;
				default:
					key = 126;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

}
