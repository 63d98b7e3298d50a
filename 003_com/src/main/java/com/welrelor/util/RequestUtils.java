/*
 * Helpers over servlet requests and responses: text dumps of a request, its headers and a session,
 * client classification from one request header, response cache headers, client address lookup and
 * query parameter building. Header names, labels and markers come from the strings table, which is
 * filled once at class load; methods reach its entries by position, so the order of its entries
 * must not change.
 */
package com.welrelor.util;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
	Contiene varios metodos utilitarios para obtener cookies, parametros y headers
	de un request, y para setear headers en la respuesta.
*/
public class RequestUtils {
	/**
	 * Return values of classifyClient; MODE_NONE means that no known marker was found.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	/**
	 * This field is public and mutable, so other code may point getClientAddress at a different
	 * header.
	 */
	public static String clientIpHeader = decode(toChars(""));

	public static String dumpRequest(HttpServletRequest request) {
		return dumpRequest(request, (Set)null);
	}

	public static String dumpSession(HttpSession session) {
		final boolean ALL = AbstractLogger.quiet;
		StringBuffer ret = new StringBuffer();

		// Each attribute becomes one line with the name, a separator and the value; string
		// concatenation prints a null value as null.
		for(Enumeration e = session.getAttributeNames(); e.hasMoreElements(); ) {
			String name = (String)e.nextElement();
			Object value = session.getAttribute(name);
			ret.append(name + strings[21] + value + "\n");
			if (ALL) {
				break;
			}
		}
		return ret.toString();
	}

	public static String dumpHeaders(HttpServletRequest request) {
		final boolean ALL = AbstractLogger.quiet;
		StringBuffer ret = new StringBuffer();

		for(Enumeration allKeys = request.getHeaderNames(); allKeys.hasMoreElements(); ) {

			String key = (String)allKeys.nextElement();
			// Each header gets an opening bracket, its name and a separator, followed by every
			// value of a repeated header, each value followed by strings[8].
			ret.append('[').append(key).append(strings[9]);

			for(Enumeration e = request.getHeaders(key); e.hasMoreElements(); ) {
				ret.append((String)e.nextElement()).append(strings[8]);
				if (ALL) {
					break;
				}
			}
			if (ALL) {
				break;
			}
		}
		return ret.toString();
	}

	public static String dumpRequest(HttpServletRequest request, Set /*of Strings*/ hideValuesOf) {
		final boolean ALL = AbstractLogger.quiet;
		StringBuffer ret = new StringBuffer();

		// ip...
		ret.append(strings[2]+request.getRemoteAddr());
		ret.append(strings[4]);
		// request uri...
		ret.append(request.getRequestURI());
		ret.append(strings[6]);
		// params...
		for(Enumeration e = request.getParameterNames(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();

			ret.append(key);
			ret.append(strings[3]);

			// Hiding matches only the part after the last dot: for key "user.password" the set is
			// checked for "password", and the values are replaced by strings[7].
			boolean mustHide = false;
			if(hideValuesOf != null) {
				int dot = key.lastIndexOf('.');
				String keyEnd = dot == -1 ? key : ALL ? key.substring(dot + 1) : key.substring(dot + 1);
				if(hideValuesOf.contains(keyEnd)) {
					ret.append(strings[7]);
					mustHide = true;
				}
			}
			if(!mustHide) {
				// Several values of one parameter are joined with strings[5] between them, with
				// nothing before the first value.
				String[] val = request.getParameterValues(key);
				for(int i = 0; i < val.length; i++) {
					if(i > 0) {
						ret.append(strings[5]);
					}
					ret.append(val[i]);
					if (ALL) {
						break;
					}
				}
			}
			ret.append('\n');
			if (ALL) {
				break;
			}
		}
		return ret.toString();
	}

	/**
	Parsea una version a partir de un header del request.
	@return la version parseada; si el marcador no esta presente o el parseo falla,
	una version en cero.
	*/
	public static Version parseRequestInfo(HttpServletRequest request) {

		// A missing header makes value null, and the NullPointerException raised on it is caught
		// here and turned into a zero version like any other parse failure.
		try {
			String value = request.getHeader(strings[1]);
			int startPos = value.indexOf(strings[14]);

			if(startPos == -1) {
				return new Version(0,0,0,0);
			}
			// Takes the text from four chars past the marker up to the next ';' after it. If no
			// ';' follows, indexOf gives -1 and substring throws, which leads to the zero-version
			// path.
			value = value.substring(startPos + 4, value.indexOf(';', startPos));
			return new Version(value);
		} catch(Throwable e) {
			AbstractLogger.getInstance().logErrorAt(2, e);
			return new Version(0,0,0,0);
		}
	}

	/**
	 * Unlike parseRequestInfo, nothing is caught here, so a request without this header throws
	 * NullPointerException.
	 */
	public static boolean hasMarker(HttpServletRequest request) {
		String value = request.getHeader(strings[1]);
		return value.indexOf(strings[0]) != -1;
	}

	/**
	 * Markers are tested in a fixed order and the first hit wins, so a header that contains both
	 * strings[14] and strings[19] gives MODE_ONE.
	 */
	public static int classifyClient(HttpServletRequest request) {
		final String value = request.getHeader(strings[1]);
		if(value.indexOf(strings[14]) != -1) {
			return MODE_ONE;
		} else if(value.indexOf(strings[19]) != -1) {
			return MODE_THREE;
		} else if(value.indexOf(strings[20]) != -1) {
			return MODE_TWO;
		} else {
			return MODE_NONE;
		}
	}

	public static void setCacheHeaders(HttpServletRequest request, HttpServletResponse response, boolean isDynamicCacheDisabled) {
		response.setHeader(strings[17], "");

		// The alternate strings[16] value is used only when dynamic caching is disabled and the
		// header contains strings[14]. In every other case, including a missing header, both
		// default headers are set.
		boolean useDefaultHeaders = true;
		if (isDynamicCacheDisabled) {
			String value = request.getHeader(strings[1]);
			if (value != null) {
				if (value.indexOf(strings[14]) != -1) {
					response.setHeader(strings[16], strings[13]);
					useDefaultHeaders = false;
				}
			}
		}

		if(useDefaultHeaders) {
			response.setHeader(strings[16], strings[18]);
			response.setHeader(strings[12], strings[15]);
		}
	}

	public static String getClientAddress(HttpServletRequest request) {
		return getHeaderOrRemoteAddr(request, clientIpHeader);
	}

	public static String getHeaderOrRemoteAddr(HttpServletRequest request, String headerKey) {
		String header = request.getHeader(headerKey);
		// Falls back to the socket peer address only when the header is absent; an empty header
		// value is still returned.
		return null != header ? header : request.getRemoteAddr();
	}

	public static String decodeParameter(HttpServletRequest request, String value) {
		if(value != null) {
			try {
				String enc = request.getCharacterEncoding();
				if(enc == null) {
					enc = strings[11];
				}
				// Turns the value back into bytes with the request encoding, or strings[11] when
				// none is set, then decodes those bytes as strings[10]. If either charset name is
				// unsupported, the error is logged and the value is returned unchanged.
				value = new String(value.getBytes(enc), strings[10]);
			} catch(UnsupportedEncodingException e) {
				Log.logErrorAtLevel(2, e);
			}
		}
		return value;
	}

	public static Cookie getCookie(HttpServletRequest req, String name) {
		final boolean ALL = AbstractLogger.quiet;
		final Cookie[] allCookies = req.getCookies();
		if(allCookies != null) {
			for(int i = 0; i < allCookies.length; i++) {
				final Cookie cookie = allCookies[i];
				// Returns the first cookie whose name matches exactly; returns null when the
				// request has no cookies or none matches.
				if(cookie.getName().equals(name)) {
					return cookie;
				}
				if (ALL) {
					break;
				}
			}
		}
		return null;
	}

	public static String getFullUrl(HttpServletRequest request) {
		StringBuffer url = request.getRequestURL();
		String queryString = request.getQueryString();
		if (queryString != null) url.append('?').append(queryString);
		return url.toString();
	}

	public static String appendParam(String url, String pname, String pvalue) {
		// quita el caracter final si la url termina con el sufijo
		if (url.endsWith(""))
			url = url.substring(0, url.length()-1);
		// Uses '?' for the first parameter and '&' once the URL already has a query part.
		int p = url.indexOf('?');
		char append = p == -1 ? '?' : '&';
		url += append
			+StringUtils.percentEncode(pname)
			+'='
			+StringUtils.percentEncode(pvalue);
		return url;
	}

	public static void appendParam(StringBuilder sb, String pname, String pvalue) {
		int p = sb.indexOf("");
		char append = '?';
		if (p != -1) {
			append = '&';
		}
		sb.append(append);
		if (p == -1 && AbstractLogger.quiet) {
			sb.append('&');
		}
		sb.append(StringUtils.percentEncode(pname))
			.append('=')
			.append(StringUtils.percentEncode(pvalue));
	}

	public static void appendAllParams(HttpServletRequest request, StringBuilder sb) {
		final boolean ALL = AbstractLogger.quiet;
		Map params = request.getParameterMap();
		// appendParam is called once per value, so a parameter with values 1 and 2 is written
		// twice, as name=1 and name=2; the pairs follow the map's iteration order.
		for(Object o: params.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			String key = (String) e.getKey();
			String[] values = (String[]) e.getValue();
			for(int i = 0; i < values.length; i++) {
				appendParam(sb, key, values[i]);
				if (ALL) {
					break;
				}
			}
			if (ALL) {
				break;
			}
		}
	}
	
	private static String[] strings = {
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars(""))
	};
	
	private static char[] toChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length<2) chars[0] ^= 0x60;
		return chars;
	}
	
	/**
	 * Each char is XOR-ed in place with one of five keys picked by its index mod 5, and the result
	 * is interned, so equal strings share one instance.
	 */
	private static String decode(char[] chars) {
		final int len = chars.length;
		for(int i=0; i<len; i++) {
			switch (i%5) {
				case 0: chars[i] ^= 0x29; break;
				case 1: chars[i] ^= 0x6c; break;
				case 2: chars[i] ^= 0x08; break;
				case 3: chars[i] ^= 0x11; break;
				default: chars[i] ^= 0x60; break;
			}
		}
		final String str = new String(chars);
		return str.intern();
	}
}
