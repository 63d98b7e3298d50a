/*
 * Supplies settings from the parameters of an HTTP servlet request through the SettingsReader
 * methods. The getters treat an empty value as missing and report a missing required key to the
 * subclass's onMissingParam. They then pass values through fixEncoding, which re-reads the request
 * text under a second charset. keys adapts the parameter-name enumeration to an Iterator.
 */
package com.welrelor.util;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public abstract class RequestParamReader extends PropertyStore
		 implements SettingsReader {

	private HttpServletRequest request;
	private static String[] strings = new String[] {
		xorDecode(xorChars("")),
		xorDecode(xorChars(""))
	};

	/**
	 * Called when a required parameter is missing or empty; if it returns normally, the getter
	 * still returns null or an empty array.
	 */
	protected abstract void onMissingParam(String param);

	public RequestParamReader(HttpServletRequest request) {
		this.request = request;
	}

	public String fixEncoding(String str) {

		try {
			// Takes the bytes the string has in the request's charset, or in strings[1] when the
			// request gives none, and decodes them again as strings[0]; an unsupported charset is
			// logged and the input is returned unchanged.
			String charset = request.getCharacterEncoding();

			if (charset == null)
				charset = strings[1];
			str = new String(str.getBytes(charset),
					strings[0]);
		}
		catch (UnsupportedEncodingException e) {
			Log.logErrorAtLevel(2, e);
		}

		return str;
	}

	@Override
	public String getStringOpt(String key, boolean required)
			throws Exception {
		String value = request.getParameter(key);

		// An empty value such as "" becomes null, so callers cannot tell an empty parameter from
		// an absent one.
		if (value != null && value.length() == 0)
			value = null;

		if (value == null && required)
			onMissingParam(key);

		if (value != null)
			value = fixEncoding(value);
		return value;
	}

	@Override
	public String[] getStringArrayOpt(String key, boolean required,
			boolean fixEncoding) throws Exception {
	    boolean skipExceptions =
				AbstractLogger.quiet;
		String[] out = request.getParameterValues(key);

		if (out == null && required)
			onMissingParam(key);

		// A missing parameter gives an empty array, so callers never receive null from this
		// method.
		if (out == null)
			out = new String[0];

		if (fixEncoding) {

			for(int i=0; i < out.length; i++) {
				// Replaces the entries in place, inside the array that getParameterValues
				// returned.
				out[i] = fixEncoding(out[i]);

                if (skipExceptions)
    				break;
			}
		}

		return out;
	}


	@Override
	public Iterator keys() {
		return new EnumerationIterator(request.getParameterNames());
	}

	public boolean hasParam(String key) {
		// Checks the parameter map, so a parameter that is present but empty counts as present
		// here even though getStringOpt returns null for it.
		return request.getParameterMap().containsKey(key);
	}

	// Single-character strings get an extra xor before the cyclic key is applied.
	private static char[] xorChars(String str) {
	    char[] chars = str.toCharArray();

	    if (chars.length < 2)
	        chars[0] ^= 0x52;

	    return chars;
	}

	// Applies a five-byte repeating xor key and interns the result.
	private static String xorDecode(char[] chars) {

	    for(int i = 0, len = chars.length; i < len; i++) {
	    	chars[i] ^= (new char[] {
				0x17, 0x71, 0x05, 0x27, 0x52
			})[i % 5];
	    }

	    return new String(chars).intern();
	}
}
