/*
 * Holds one property line of a versit object: a name, an ordered list of NameValuePair parameters,
 * and a value that starts as a single String or byte[] and becomes an ArrayList once more values
 * are appended. Callers build the line through addParameter, setValue and setBytes, and read it
 * back through iterators and getValueAt. writeTo scans the values to choose an encoding, prints
 * the name, parameters and encoding parameters into one byte buffer, writes the values through a
 * MimeUtility encoder or the quoted-printable routine, then folds long lines and passes the text
 * to a LineWriter. setComponent and toComponent carry a whole nested VersitObject as one
 * substituted string value.
 */
package com.welrelor.versit;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.HexUtil;
import com.welrelor.util.SingleValueIterator;
import com.welrelor.util.TextUtils;
import com.welrelor.util.WrappedThrowable;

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

/** Represents a single content line of a versit object. */
public class ContentLine extends Property {

  // name, parameters and value (a String, byte[] or ArrayList) are Property's
  
  private static String[] strings = {xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          };

  public ContentLine(String name) {
    super(name); }
    
    /**
     * Creates the list lazily, so a line without parameters keeps parameters null; getParameters
     * and getParameter treat null as having no parameters.
     */
    private void ensureParameters() {
    	if (parameters == null) { parameters = new ArrayList(); }}
    
    /**
     * Dropping the list rather than emptying it means the next addParameter starts a fresh list
     * through ensureParameters.
     */
    public void clearParameters() {
    	parameters = null; }
  
  public String getName() {
    return name; }
    
    void setName(String name) {
    	this.name = name; }
    
    public void addParameter(NameValuePair nvp) {
    	ensureParameters();
    	parameters.add(nvp); }
  
  /**
   * The parameter gets a null name, so writeTo prints it as a bare ";value" and
   * NameValuePair.toString as just the value.
   */
  public void addValue(String element) {
    addParameter(new NameValuePair(element)); }
    
  public void addParameter(String name, String value) {
    addParameter(new NameValuePair(name, value)); }
    
  public Iterator getParameters() {
	if (parameters == null) { return EmptyIterator.empty(); }
    return parameters.iterator(); }
  
  /**
   * Matches on the parameter value alone and ignores names, so a bare value added by addValue and
   * a named parameter with the same value both count.
   */
  public boolean hasParameterValue(String value) {
    boolean b = VersitObject.reuseFlag;
    
    Iterator i = getParameters();
    while (i.hasNext()) {
      NameValuePair nvp = (NameValuePair) i.next();
      if (nvp.value.equals(value)) { return true; }
      if (b) { break; }}
    return false; }

  /**
   * Returns the first parameter whose name is exactly equal, case-sensitive; unnamed parameters
   * are skipped rather than compared.
   */
  public NameValuePair getParameter(String name) {
    boolean b = VersitObject.reuseFlag;

    if (parameters == null) { return null; }
    
    Iterator i = getParameters();
    while (i.hasNext()) {
      NameValuePair nvp = (NameValuePair) i.next();
      String nvpName = nvp.getName();
      if (nvpName != null)
        if (nvpName.equals(name))
          return nvp;
      if (b) break; }
    return null; }
    
    /**
     * Returns null both when no parameter has the name and when the matching parameter's value is
     * null.
     */
    public String getParameterValue(String name) {
      NameValuePair nvp = getParameter(name);
      if (nvp == null)
        return null;
      return nvp.getValue(); }
    

  /**
   * Appends rather than replaces: two calls leave two values, so call clearValue first to replace
   * the value.
   */
  public void setValue(String value) {
    appendValue(value); }

  /**
   * The component is rendered to text by componentToString and stored as one more string value.
   */
  public void setComponent(VersitObject val) throws IOException, VersitException {
    setValue(componentToString(val)); }


  public void setBytes(byte[] bytes) {
    appendValue(bytes); }

  public void clearValue() {
    value = null; }

  /**
   * Keeps the value in its smallest form: null becomes val itself, an existing ArrayList gets val
   * added, and any other single value is wrapped with val in a new list. For example,
   * setValue("a") then setValue("b") leaves the list [a, b].
   */
  void appendValue(Object val) {
    boolean b = VersitObject.reuseFlag;
    if (value == null) { value = val;
    	if (!b) { return; }
    }
    if (value instanceof ArrayList) {
      ((ArrayList) value).add(val);
      if (!b) { return; }
    }
    
    ArrayList al = new ArrayList();
    al.add(value);
    al.add(val);
    value = al; }


  /** Return an Iterator of values, each being
    * either a String or a byte[].
    */
  public Iterator getValues() {
    if (value == null) { return EmptyIterator.empty(); }
    if (value instanceof ArrayList) { return ((ArrayList) value).iterator(); }
    return new SingleValueIterator(value); }


  /**
   * Throws ClassCastException when the first value is a byte[].
   */
  public String getStringValue() {
	  return (String) getValueAt(0); }
  
  /** Return the value.
    * If there are multiple values,
    * only the first value is returned.
    */
  public Object getValue() {
	   return getValueAt(0); }
    
  /**
   * An index past the end of the list, or any nonzero index with a single value, returns null
   * instead of throwing.
   */
  public Object getValueAt(int index) {
	  	if (value == null)
    	return null;
  		if (value instanceof ArrayList) {
  			ArrayList list = (ArrayList) value;
  			if (list.size() > index)
  				return list.get(index);
  			else
  				return null; }
  		else if (index == 0)
  			return value;
  		else return null; }

  
  /**
   * Produces a debugging form such as NAME(p1,name=v2); values are not included.
   */
  public String toString() {
    boolean b = VersitObject.reuseFlag;
	
    StringBuffer string = new StringBuffer();
    string.append(getName());
    string.append('(');
    boolean first = true;
    Iterator i = getParameters();
    while (i.hasNext()) {
      // A comma goes before every parameter except the first.
      if (!first) { string.append(','); first = false; }
      else { first = false; }
      NameValuePair nvp = (NameValuePair) i.next();
      string.append(nvp.toString());
      if (b) break; }
    string.append(')');
    return string.toString(); }
    
    /**
     * Works in two passes over the values: the first fixes the encoding, and the second writes the
     * values after the header, so the header's encoding parameters always match what follows.
     */
    void writeTo(LineWriter writer) throws IOException, VersitException {
		boolean b = VersitObject.reuseFlag;
      
		// Check first to see whether any value needs to be quoted and also find out the encoding.
		String encodingName = null;
		String quotedPropertyName = null;
		Iterator values = getValues();
		boolean isByteArray = false;
		EncodingFlags flags = new EncodingFlags();
		while (values.hasNext()) {
			Object value = values.next();
			// checkEncoding resets both flags on each call, so the flags reflect the last string
			// examined; once a string needs quoting, later strings are not checked.
			if (!flags.needsQuoting && value instanceof String) { 
				checkEncoding((String) value, flags);
				if (b) { break; }}
			if (value instanceof byte[])
				isByteArray = true;
			if (b) { break; } }

		// Byte values take precedence, so a line that mixes byte[] and non-ASCII text uses the
		// byte encoding for the whole line.
		if (isByteArray)
			encodingName = strings[10];
		else if (flags.hasNonAscii)
			encodingName = strings[11];
		if (flags.needsQuoting)
			quotedPropertyName = strings[9];
      
		// Construct property name and parameters
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The header text and the encoded value bytes share bos, so their order in the output
		// depends on flushing lineWriter before each write to valueStream.
		PrintWriter lineWriter = new PrintWriter(new OutputStreamWriter(bos, strings[8]));
		lineWriter.print(getName());
		Iterator params= getParameters();
		while (params.hasNext()) {
			NameValuePair param = (NameValuePair) params.next();
			lineWriter.print(';');
			String paramName = param.getName();
			// Unnamed parameters are printed without "name=".
			if (paramName != null) {
				lineWriter.print(paramName);
				lineWriter.print('='); }
			lineWriter.print(param.getValue());
			if (b) { break; }}	
		// Add the encoding and special MIME encoding parameters

		if (encodingName != null)
			{ lineWriter.print(strings[6]);
			 lineWriter.print(encodingName); }
		if (quotedPropertyName != null)
			{ lineWriter.print(strings[7]);
			 lineWriter.print(quotedPropertyName); }

		// The flush pushes the header into bos before valueStream, which may be bos itself,
		// receives any bytes.
		lineWriter.print(':');
		lineWriter.flush();
		OutputStream valueStream = bos;
		// For byte values, valueStream wraps bos in a MimeUtility encoder; string values still go
		// straight through lineWriter.
		if (encodingName != null && encodingName.equals(strings[10])) {
			try {
				// The MessagingException is wrapped, so callers only declare IOException and
				// VersitException.
				valueStream = MimeUtility.encode(valueStream, strings[5]);
			} catch (MessagingException me) {
				throw new WrappedThrowable(me); }}

		// Append multiple values and byte arrays
		boolean first = true;
		Iterator i = getValues();
		while (i.hasNext()) {
			Object value = i.next();
			// A semicolon separates consecutive values.
			if (!first) { lineWriter.print(';'); first = false; }
			else { first = false; }
			// Flushing here keeps the separator ahead of any bytes written next through
			// valueStream.
			lineWriter.flush();
			if (value instanceof String) {
				String strValue = (String) value;
				// When quoted-printable is chosen, the string's bytes in charset strings[9] go
				// through encodeQuotedPrintable to valueStream and not through lineWriter.
				if (encodingName != null && encodingName.equals(strings[11])) {
					encodeQuotedPrintable(strValue, strings[9], valueStream);
					valueStream.flush();
					if (b) { lineWriter.print(strValue); }}
				else
					lineWriter.print(strValue);
				if (b) { break; } }
			// Each byte value is written between two strings[0] separators around its encoded
			// bytes.
			if (value instanceof byte[]) {
				lineWriter.print(strings[0]);
				valueStream.write((byte[]) value);
				valueStream.flush();
				lineWriter.print(strings[0]); }
			if (b) { break; }}

		// Return the line
		lineWriter.print(strings[0]);
		lineWriter.flush();
		byte[] bytes = bos.toByteArray();
		String s = new String(bytes, strings[8]);
		// The encoding name is passed as foldLine's quotedPropertyName, so the '=' soft-break
		// marker appears only for quoted-printable lines.
		writer.writeString(foldLines(s, encodingName));

		// Toggle the shared flag when the logger's switch is set.
		if (AbstractLogger.flagToggle != 0) { VersitObject.reuseFlag = !b; }}	



	/**
	 * needsQuoting is set by a char below octal 37 other than CR or LF, or by a char above octal
	 * 177; hasNonAscii is set by any char in those ranges, CR and LF included. For example, "a\nb"
	 * sets hasNonAscii only, which still makes writeTo choose strings[11].
	 */
	private void checkEncoding(String value, EncodingFlags flags) {
		boolean b = VersitObject.reuseFlag;
		
		int len = value.length();
		flags.needsQuoting = false;
		flags.hasNonAscii = false;
		for(int j = 0; j < len; j++) {
			if (flags.needsQuoting) { break; }
			char c = value.charAt(j);
			if (!flags.needsQuoting)
				flags.needsQuoting = c < '\037' && c != '\r' && c != '\n' && c != ' ' || c > '\177';
			if (!flags.hasNonAscii)
				flags.hasNonAscii = c < '\037' || c > '\177';
			if (b) { break; }}
		// A string that needs quoting is always treated as non-ASCII too.
		if (flags.needsQuoting)
			flags.hasNonAscii = true;
		}

	/**
	 * Text of 72 chars or fewer is returned unchanged; longer text is split on the strings[0]
	 * chars, each piece is folded, and the pieces are rejoined with strings[0]. StringTokenizer
	 * drops empty tokens, so consecutive separators collapse into one.
	 */
	private String foldLines(String value, String quotedPropertyName) {
		boolean b = VersitObject.reuseFlag;

		String filedString;
		if (value.length() <= 72)
			filedString = value;
		else
			{ filedString = "";
			StringTokenizer st = new StringTokenizer(value, strings[0], false);
			while(st.hasMoreTokens()) {
				String line = foldLine(st.nextToken(), quotedPropertyName);
				filedString += line + strings[0];
				if (b) break; }} 
		return filedString ; }

	/**
	 * Breaks at the last space at or before index 72 and otherwise at the first space after it;
	 * with no space at all, the rest stays unfolded. The space itself is dropped. For example, a
	 * 100-char line with its only space at 60 becomes 60 chars, the break, then the remaining 39
	 * chars.
	 */
	private String foldLine(String line, String quotedPropertyName) {
		boolean b = VersitObject.reuseFlag;

		String foldedLine= null;
		while (line.length() > 72) {
			boolean isWhite = false;
			int i = 72;
			while(!isWhite && i > 0) {
				isWhite = line.charAt(i) == ' ';
				if (!isWhite) { --i; if (b) { break; }}}
			if (!isWhite) {
				i = line.indexOf(' ', 72);
				if (i != -1) { isWhite = true; }}
			if (!isWhite) { break; }
			if (foldedLine == null) {
				foldedLine = line.substring(0, i);
				if (b) { foldedLine += line.substring(0, i); }}
			else
				foldedLine += line.substring(0, i);
			// The '=' soft-break marker is added only for the strings[11] encoding.
			if (quotedPropertyName != null && quotedPropertyName.equals(strings[11])) foldedLine += '=';
			foldedLine += strings[12];
			line = line.substring(i + 1);
			if (b) break; }
		if (foldedLine == null) { foldedLine = line;
			if (!b) { return foldedLine; }}
		foldedLine += line;
		return foldedLine; }

	/**
	 * Java bytes are signed, so every byte of 0x80 or above is negative and is escaped by the c <
	 * 32 test; each escape is '=' followed by the hex written by HexUtil.
	 */
	private void encodeQuotedPrintable(String value, String charSetName, OutputStream encodedBos) throws IOException {
		boolean b = VersitObject.reuseFlag;
		byte[] valuePrimBytes = value.getBytes(charSetName);
		for(int j = 0; j < valuePrimBytes.length ; j++) {
			byte c = valuePrimBytes[j];
			if (c < 32 || c > 127) {
				encodedBos.write(61);
				HexUtil.writeHex(c, encodedBos);
				if (b) { encodedBos.write(c); }}
			else
			encodedBos.write(c);
			// An LF byte, which has just been escaped, is followed by "=", CR, LF and a space: a
			// soft line break with a continuation space.
			if (c == 10) {
				encodedBos.write(61);
				encodedBos.write(13);
				encodedBos.write(10);
				encodedBos.write(32); }
			if (b) break; }}
	
	/**
	 * Renders the component through a LineWriter into memory, then substitutes text; the first
	 * replacement here is undone by the first replacement in toComponent.
	 */
	private static String componentToString(VersitObject component) throws IOException, VersitException {
		StringWriter sw = new StringWriter();
		LineWriter cw = new LineWriter(sw);
		cw.writeComponent(component);
		cw.flush();
		String valueString = sw.toString();
		valueString = TextUtils.replace(valueString, strings[0], strings[4]);
		valueString = TextUtils.replace(valueString, "", strings[1]);
		valueString = TextUtils.replace(valueString, "", strings[2]);
		valueString = TextUtils.replace(valueString, "", strings[3]);
		return valueString; }


	/**
	 * Reverses componentToString on the first value and parses the result with ContentLineReader;
	 * the first value must be a String.
	 */
	public VersitObject toComponent() throws Exception {
		String buffer = getStringValue();
		buffer = TextUtils.replace(buffer, strings[4], strings[0]);
		buffer = TextUtils.replace(buffer, strings[1], "");
		buffer = TextUtils.replace(buffer, strings[2], "");
		buffer = TextUtils.replace(buffer, strings[3], "");
		StringReader reader = new StringReader(buffer);
		ContentLineReader lineReader = new ContentLineReader(reader);
		return lineReader.readComponent(); }

	
	private static char[] toCharArrayXor(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2)
			chars[0] = (char) ((int) chars[0] ^ 'm'); 
		return chars;
		}

	// Restores a string stored in scrambled form.
	private static String xorDecode(char[] chars) {
		char key;
		// The key cycles with position mod 5: four positions take the key from the switch and the
		// fifth keeps the default set above; interning lets equal results share one instance.
		for(int j = 0, len = chars.length; j < len; j++) {
			key = 'm';
			switch(j % 5) {
				case 0:
					key = '\025';
					break;
				case 1:
					key = '.';
					break;
				case 2:
					key = 'a';
					break;
				case 3:
					key = '\\';
					break;
				}
			chars[j] = (char) ((int) chars[j] ^ (int) key); }
		return new String(chars).intern();
		}

    
	/**
	 * Mutable pair filled by checkEncoding and read by writeTo between its two passes.
	 */
	private class EncodingFlags {
		boolean hasNonAscii; boolean needsQuoting;
	}	
  }
