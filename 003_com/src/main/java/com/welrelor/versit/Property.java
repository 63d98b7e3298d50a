package com.welrelor.versit;

import com.welrelor.freedom.element.FreedomDataStore;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.HexCodec;
import com.welrelor.util.SingleValueIterator;
import com.welrelor.util.StringUtils;
import com.welrelor.util.ThreadLocalMap;
import com.welrelor.util.WrappedException2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * The Class Property. Represents a field within a VersitComponent. Fields are represented as
 * RFC822 format field Content Lines
 * and can have one or many parameters (either named or unnamed) and one or many values (either
 * binary or text).
 */
public class Property implements Serializable {

	/** The name. */
	String name;
	
	/** The params. */
	ArrayList params;			//NameValuePair(s)
	
	/** The values. */
	Object values; 			//String or byte[] or ArrayList of them
	
	/** Thread-local key checked by isFoldingRequired(). */
	public static final String MARKER_D = fromMaskedChars(toMaskedChars(""));
	
	/** Thread-local key that, when set, turns off folding of long lines. */
	public static final String MARKER_E = fromMaskedChars(toMaskedChars(""));

	private static String[] strings = {
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
		fromMaskedChars(toMaskedChars("")),
	};
	
	/**
	 * Class: ScanResult
	 * This class only exists to hold the result of scanning a Property value for invalid characters.
	 */
	private class ScanResult {
		/** The needs quoted printable. */
		boolean needsQuotedPrintable;
		
		/** The needs encoding. */
		boolean needsEncoding;
	};
	
	/**
	 * Instantiates a new property.
	 *
	 * @param nam the nam
	 */
	public Property(String nam) {
		name = nam;
	}
	
	/**
	 * Ensure params.
	 */
	private void ensureParams() {
		if(params== null)
			params = new ArrayList();
	}
	
	/**
	 * Clear params.
	 */
	public void clearParams() {
		params = null;
	}
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name.
	 *
	 * @param nam the new name
	 */
	void setName(String nam) {
		name = nam;
	}
	
	/**
	 * Adds the param.
	 *
	 * @param pair the pair
	 */
	public void addParam(NameValuePair pair) {
		ensureParams();
		params.add(pair);
	}
	
	/**
	 * Adds the value.
	 *
	 * @param val the val
	 */
	public void addValue(String val) {
		addParam(new NameValuePair(val));
	}
	
	/**
	 * Adds the named value.
	 *
	 * @param nam the nam
	 * @param val the val
	 */
	public void addNamedValue(String nam, String val) {
		addParam(new NameValuePair(nam, val));
	}

	/**
	 * Gets the params.
	 *
	 * @return the params
	 */
	public Iterator getParams() {
		if(params == null)
			return EmptyIterator.get();
		return params.iterator();
	}
	
	/**
	 * Checks for param value.
	 *
	 * @param val the val
	 * @return true, if successful
	 */
	public boolean hasParamValue(String val) {
		Iterator it = getParams();
		while(it.hasNext()) {
			if(((NameValuePair)it.next()).value.equals(val))
				return true;
		}
		return false;
	}
	
	/**
	 * Gets the param.
	 *
	 * @param nam the nam
	 * @return the param
	 */
	public NameValuePair getParam(String nam) {
		if(params == null)
			return null;
		Iterator it = getParams();
		while(it.hasNext()) {
			NameValuePair pair = (NameValuePair)it.next();
			String name = pair.getName();
			if (name != null && name.equals(nam))
				return pair;
		}
		return null;
	}
	
	/**
	 * Gets the param value.
	 *
	 * @param nam the nam
	 * @return the param value
	 */
	public String getParamValue(String nam) {
		NameValuePair pair = getParam(nam);
		if (pair == null)
			return null;
		return pair.getValue();
	}

	/**
	 * Sets the value.
	 *
	 * @param val the new value
	 */
	public void setValue(String val) {
		appendValue(val);
	}

	/**
	 * Sets the component.
	 *
	 * @param component the new component
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws VersitException the versit exception
	 */
	public void setComponent(VersitComponent component) throws IOException, VersitException {
		setValue(toText(component));
	}
	
	/**
	 * Sets the binary value.
	 *
	 * @param val the new binary value
	 */
	public void setBinaryValue(byte[] val) {
		appendValue(val);
	}
	
	/**
	 * Clear values.
	 */
	public void clearValues() {
		values = null;
	}
	
	/**
	 * Append value.
	 *
	 * @param val the val
	 */
	void appendValue(Object val) {
		if (values == null) {
			values = val;
			return;
		}
		if (values instanceof ArrayList) {
			((ArrayList)values).add(val);
			return;
		}
		ArrayList list = new ArrayList();
		list.add(values);
		list.add(val);
		values = list;
	}
	
	/**
	 * Gets the value count.
	 *
	 * @return the value count
	 */
	public int getValueCount() {
		if (values == null)
			return 0;
		if (values instanceof ArrayList)
			return ((ArrayList)values).size();
		return 1;
	}
	
	/**
	 * Gets the values.
	 *
	 * @return the values
	 */
	public Iterator getValues() {
		if (values == null)
			return EmptyIterator.get();
		if (values instanceof ArrayList)
			return ((ArrayList)values).iterator();
		return new SingleValueIterator(values);
	}
	
	/**
	 * Gets the string value.
	 *
	 * @return the string value
	 */
	public String getStringValue() {
		return (String)getValueAt(0);
	}
	
	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public Object getValue() {
		return getValueAt(0);
	}
	
	/**
	 * Gets the value at. This treats the property as a multi-valued property
	 * and provides a list view of the underlying values.
	 *
	 * @param i the i
	 * @return the value at
	 */
	public Object getValueAt(int i) {
		if (values == null)
			return null;
		if (values instanceof ArrayList) {
			ArrayList list = (ArrayList)values;
			if (list.size() > i)
				return list.get(i);
			return null;
		}
		if (i == 0)
			return values;
		return null;
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getName());
		buffer.append('(');
		boolean first = true;
		Iterator it = getParams();
		while (it.hasNext()) {
			if (first)
				first = false;
			else
				buffer.append(',');
			NameValuePair pair = (NameValuePair)it.next();
			buffer.append(pair.toString());
		}
		buffer.append(')');
		return buffer.toString();
	}

	private boolean isFoldingRequired() {
		return ThreadLocalMap.lookup(MARKER_D) != null;
	}
	
	/**
	 * Write to.
	 *
	 * @param writer the writer
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws VersitException the versit exception
	 */
	void writeTo(ComponentWriter writer) throws IOException, VersitException {
		//Scan the values to decide whether the content line needs an encoding and a charset parameter.
		Iterator it = getValues();
		String encoding = null;
		String charset = null;
		boolean containsBinary = false;
		ScanResult scan = new ScanResult();
		while (it.hasNext()) {
			Object val = it.next();
			if (!scan.needsQuotedPrintable && val instanceof String) {
				scanContent((String)val, scan);
			}
			if (val instanceof byte[])
				containsBinary = true;
		}
		if (containsBinary)
			encoding = strings[12]; 
		else if (scan.needsEncoding)
			encoding = strings[1];
		if (scan.needsQuotedPrintable)
			charset = strings[7];
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		String pCharset = isFoldingRequired() ? strings[7] : strings[14];
		PrintWriter propertyWriter = new PrintWriter(new OutputStreamWriter(bout, pCharset));
		propertyWriter.print(getName());
		Iterator it2 = getParams();
		while (it2.hasNext()) {
			NameValuePair nvp = (NameValuePair)it2.next();
			propertyWriter.print(';');
			String name = nvp.getName();
			if (name != null) {
				propertyWriter.print(name);
				propertyWriter.print('=');
			}
			propertyWriter.print(nvp.getValue());
		}
		if (encoding != null) {
			propertyWriter.print(strings[9]);
			propertyWriter.print(encoding);
		}
		if (charset != null) {
			propertyWriter.print(strings[10]);
			propertyWriter.print(charset);
		}
		propertyWriter.print(':');
		propertyWriter.flush();
		
		OutputStream out = bout;
		if (encoding != null && encoding.equals(strings[12])) {
			try {
				out = MimeUtility.encode(out, strings[13]);
			} catch (MessagingException e) {
				throw new WrappedException2(e);
			}
		}

		boolean first = true;
		it = getValues();
		int count = getValueCount();
		while (it.hasNext()) {
			Object val = it.next();
			if (first) {
				first = false;
			} else {
				propertyWriter.print(';');
			}
			propertyWriter.flush();
			if (val instanceof String) {
				String str = (String)val;
				if (encoding != null && encoding.equals(strings[1])) {
					writeQuotedPrintable(str, strings[7], out);
					out.flush();
				} else {
					if (count > 1)
						str = StringUtils.replaceAll2(str, "", strings[5]);
					if(isFoldingRequired())
					str = StringUtils.replaceAll2(StringUtils.replaceAll2(StringUtils.replaceAll2(
                str, "", strings[4]), "\r", ""), "\n", strings[6]);
					if (FreedomDataStore.isMobileClient()) {
						str = StringUtils.replaceAll2(str, "", strings[8]);
                    }
					propertyWriter.print(str);
				}
			}
			if (val instanceof byte[]) {
				propertyWriter.print(strings[2]);
				out.write((byte[])val);
				out.flush();
				propertyWriter.print(strings[2]);
			}
		}
		propertyWriter.print(strings[2]);
		propertyWriter.flush();
		byte[] bstr = bout.toByteArray();
		
		//At this point, the entire line is contained within bstr. Fold it
		//as necessary before writing it out.
		
		String str = foldLines(new String(bstr, pCharset), encoding);
		if (encoding != null && encoding.equals(strings[1]) && str.endsWith(strings[11])) {
			str += strings[2];
		}
		writer.write(str);
	}

	/**
	 * Scan content.
	 *
	 * @param str the str
	 * @param result the result
	 */
	private void scanContent(String str, ScanResult result) {
		if (!isFoldingRequired()) {
			int len = str.length();
			result.needsQuotedPrintable = false;
			result.needsEncoding = false;
			for (int i = 0; i < len && !result.needsQuotedPrintable; i++) {
				char ch = str.charAt(i);
				if (!result.needsQuotedPrintable) {
					if ((ch < (char)31
						&& ch != (char)13
						&& ch != (char)10
						&& ch != (char)32)
							|| ch > (char)127)
						result.needsQuotedPrintable = true;
				}
				if (!result.needsEncoding) {
					if (ch < (char)31
						|| ch > (char)127)
						result.needsEncoding = true;
				}
			}
			if (result.needsQuotedPrintable)
				result.needsEncoding = true;
		}
	}
	
	/**
	 * Fold lines.
	 *
	 * @param lines the lines
	 * @param encoding the encoding
	 * @return the string
	 */
	private String foldLines(String lines, String encoding) {
		String str = lines;
		if(lines.length()>72 && ThreadLocalMap.lookup(MARKER_E)==null){ //if its shorter than 72 chars, don't bother.
			str = "";
			for(StringTokenizer st = new StringTokenizer(lines, strings[2], false); st.hasMoreTokens(); ) {
				String line = foldLine(st.nextToken(), encoding);
				str += line + strings[2];
			}
		}
		return str;
	}

	/**
	 * Fold line.
	 *
	 * @param line the line
	 * @param encoding the encoding
	 * @return the string
	 */
	public static String foldLine(String line, String encoding) {
		String result = null;
		while (line.length() > 72) {
			int index = 72;
			boolean found = false;
			while (index > 0 && !found) {
				found = line.charAt(index) == ' ';
				if (!found)
					index--;
			}
			if (!found) {
				index = line.indexOf(' ', 72);
				if (index != -1)
					found = true;
			}
			if (!found)
				break;
			if (result == null) {
				result = line.substring(0, index);
			} else {
				result += line.substring(0, index);
			}
			if (encoding != null && encoding.equals(strings[1]))
				result += '=';
			result += strings[0];
			line = line.substring(index + 1);
		}
		if (result == null)
			result = line;
		else
			result += line;
		return result;
	}
	
	/**
	 * Write quoted printable.
	 *
	 * @param line the line
	 * @param charset the charset
	 * @param out the out
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void writeQuotedPrintable(String line, String charset, OutputStream out) throws IOException {
		byte[] bstr = line.getBytes(charset);
		for (int i = 0; i < bstr.length; i++) {
			byte b = bstr[i];
			if (b < 32 || b > 127 || b == 9 || b == '=') {
				out.write('=');
				HexCodec.writeHexByte(b, out);
			} else {
				out.write(b);
			}
			if (b == '\n') {
				out.write('=');
				out.write('\r');
				out.write('\n');
			}
		}
	}

	/**
	 * To text.
	 *
	 * @param component the component
	 * @return the string
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws VersitException the versit exception
	 */
	private static String toText(VersitComponent component) throws IOException, VersitException {
		StringWriter sw = new StringWriter();
		ComponentWriter componentWriter = new ComponentWriter(sw);
		componentWriter.writeComponent(component);
		componentWriter.finish();
		String s = sw.toString();
		s = StringUtils.replaceAll2(s, strings[2], strings[6]);
		s = StringUtils.replaceAll2(s, "", strings[4]);
		s = StringUtils.replaceAll2(s, "", strings[5]);
		s = StringUtils.replaceAll2(s, "", strings[3]);
		return s;
	}
	
	/**
	 * Parse.
	 *
	 * @return the versit component
	 * @throws Exception the exception
	 */
	public VersitComponent parse() throws Exception {
		String s = getStringValue();
		s = StringUtils.replaceAll2(s, strings[6], strings[2]);
		s = StringUtils.replaceAll2(s, strings[4], "");
		s = StringUtils.replaceAll2(s, strings[5], "");
		s = StringUtils.replaceAll2(s, strings[3], "");
		StringReader sr = new StringReader(s);
		VersitReader reader = new VersitReader(sr);
		return reader.readRootComponent();
	}

	/**
	 * To masked chars.
	 * @param str the str
	 * @return the char[]
	 */
	private static char[] toMaskedChars(String str){
		char[] chars = str.toCharArray();
		if(chars.length<2){
			chars[0]^=109;
		}
		return chars;
	}

	/**
	 * From masked chars.
	 * @param chars the chars
	 * @return the string
	 */
	private static String fromMaskedChars(char[] chars){
		int length = chars.length;
		char[] str=chars;
		for(int x=0;x<length;x++){
			str[x]=(char)(str[x]^(x%5==0?100:x%5==1?104:x%5==2?57:x%5==3?124:109));
			length=length;
		}
		return new String(str).intern();
	}
	
}
