/*
 * Holds one named property line of a versit object: its parameters in insertion order and one or
 * more values, each a String or a byte array. Values are kept as null, a single object or an
 * ArrayList, and addValue promotes from one form to the next as more values arrive; every reader
 * handles all three forms. writeTo serialises the name, the parameters, an ENCODING parameter when
 * one is needed, a colon and then the values to a VersitWriter.
 */
package com.welrelor.versit;

import com.welrelor.util.SingleIterator;
import com.welrelor.util.EmptyIterator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

public class Property implements Serializable {

	private boolean needsEncoding(String value) {
		int len = value.length();
		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);
			// Anything below 0x1f or above 0x7f counts; in "café" the é (0xE9) is above 0x7f, so
			// that value goes out quoted-printable.
			if (c < 0x1f || c > 0x7f) {
				return true;
			}
		}
		return false;
	}
				
	
	void writeTo(VersitWriter out) throws IOException, VersitException {
		out.writeText(getName());
		for (Iterator params = getParameters(); params.hasNext();) {
			Parameter param = (Parameter)params.next();
			out.writeChar(';');
			String name = param.getName();
			if (name != null) {
				out.writeText(name);
				out.writeChar('=');
			}
			out.writeText(param.getValue());
		}

		String encoding = null;

		OutputStream realOut = out;
		// The encoding must be chosen before the colon, because it is written as a parameter; the
		// scan stops at the first value that needs one, and a non-String value gives base64.
		for (Iterator vals = getValues(); vals.hasNext();) {
			Object val = vals.next();
			if (!(val instanceof String)) {
				encoding = Parameter.ENCODING_BASE64;
				try {
					realOut = MimeUtility.encode(out, "base64");
					break;
				} catch (MessagingException ex) {
					throw new VersitException("Error encoding the object");					
				}
			}
			if (needsEncoding(
							(String)val)) {
				encoding = Parameter.ENCODING_QUOTED_PRINTABLE;
				realOut = new QuotedPrintableOutputStream(out);
				break;
			}
		}

		if (encoding != null) {
			out.writeText(";ENCODING=");
			out.writeText(encoding);
		}

		out.writeChar(':');

		boolean first = true;
		for (Iterator vals = getValues(); vals.hasNext();) {
			Object val = vals.next();
			if (first) {
				first = false;
			} else {
				// Separators go straight to out, bypassing the encoder stream.
				out.writeChar(';');
			}
			if (val instanceof String) {
				// getBytes with no charset uses the platform default encoding.
				realOut.write(((String)val).getBytes());
				realOut.flush();
			} else if (val instanceof byte[]) {
				// Binary values sit on their own lines between line breaks.
				out.newLine();
				realOut.write((byte[])val);
				realOut.flush();
				out.newLine();
			}
		}
		out.newLine();
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getName());
		buf.append('(');
		boolean first = true;
		for (Iterator params = getParameters(); params.hasNext();) {
			if (first) {
				first = false;
			} else {
				buf.append(',');
			}
			Parameter param = (Parameter)params.next();
			buf.append(param.toString());
		}
		buf.append(')');
		return buf.toString();
	}

	// a single value, or an ArrayList when there are several
	Object value;
	ArrayList parameters;
	String name;

	public Object getValue(int index) {
		if (value == null) {
			return null;
		}
		if (value instanceof ArrayList) {
			ArrayList list = (ArrayList)value;
			// An index past the end gives null, while a single stored value is returned for every
			// index.
			if (list.size() > index) return list.get(index);
			return null;
		} else {
			return value;
		}
	}
	public Object getFirstValue() {
		return getValue(0);
	}
	public Iterator getValues() {
		if (value == null) return EmptyIterator.getInstance();
		if (value instanceof ArrayList) {
			return ((ArrayList)value).iterator();
		} else {
			return new SingleIterator(value);
		}
	}

	void addValue(Object val) {
		if (value == null) {
			value = val;
		} else if (value instanceof ArrayList) {
			((ArrayList)value).add(val);
		} else {
			// A second value turns the single stored object into a list holding both, in the order
			// they were added.
			ArrayList list = new ArrayList();
			list.add(value);
			list.add(val);
			value = list;
		}
	}

	public void clearValue() {
	
		// getValues then yields an empty iterator, and addValue starts over from a single value.
		value = null;
	}

	public void addBytes(byte[] bytes) {
		addValue(bytes);
	}
	public void addString(String string) {
		addValue(string);
	}
	/** Adds the text as a further value, as addString does. */
	public void setValue(String string) {
		addValue(string);
	}
	public String getStringValue() {
		return (String)getFirstValue();
	}

	public Parameter getParameter(String param) {
		if (parameters == null) return null;
		for (Iterator params = getParameters(); params.hasNext();) {
			Parameter p = (Parameter)params.next();
			String name = p.getName();
			// Only named parameters match; bare ones are skipped.
			if (name != null && name.equals(param)) {
				return p;
			}
		}
		return null;
	}

	public String getParameterValue(String name) {
		Parameter p = getParameter(name);
		if (p == null)
			return null;
		return p.getValue();
	}

	public boolean hasParameterValue(String value) {
		for (Iterator params = getParameters(); params.hasNext();) {
			Parameter p = (Parameter)params.next();
			// Compares the values of named and bare parameters alike, so every parameter value
			// must be non-null here.
			if (p.value.equals(value)) {
				return true;
			}
		}
		return false;
	}

	public Iterator getParameters() {
		if (parameters == null) return EmptyIterator.getInstance();
		return parameters.iterator();
	}
	
	public void addParameter(String name, String value) {
		addParameter(new Parameter(name, value));
	}
	
	public void addBareParameter(String value) {
		addParameter(new Parameter(value));
	}
	
	public void addParameter(Parameter p) {
		ensureParameters();
		parameters.add(p);
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public void clearParameters() {
		// getParameters then yields an empty iterator, and the next addParameter makes a new list.
		parameters = null;
	}

	private void ensureParameters() {
		if (parameters == null) {
			parameters = new ArrayList();
		}
	}

	public Property(String name) {
		this.name = name;
	}
}
