/*
 * Expands placeholders in a template with values taken from a Setting. expand first normalizes the
 * text. It then finds each match of placeholderPrefix, strips the match's first two characters and
 * its last one, and lets expandPlaceholder turn the remaining body into text. The body's first
 * character selects a Setting value through lookupValue, and the rest may hold a part count, a
 * reverse marker and separator characters, which drive split, reverse and joinLast. The upperCase
 * field, set by each entry method, decides whether an extra lookup pass over the whole body runs.
 */
package com.tortezo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateExpander {

	/**
	 * Regular expression matching one whole placeholder, compiled once by the constructor.
	 */
	public static final String placeholderPrefix = xorDecode(xorChars(""));
	private static String strings[] = {
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")) };

	/**
	 * Source of every value that lookupValue can return.
	 */
	private Setting context;
	private Pattern placeholderPattern;
	private Matcher placeholderMatcher;
	private Pattern subPattern;
	private Matcher subMatcher;
	/**
	 * Each entry method sets this before expand runs, so no earlier call's value carries over.
	 */
	private boolean upperCase = false;

	protected TemplateExpander(Setting _parent) {
		context = _parent;
		placeholderPattern = Pattern.compile(placeholderPrefix);
	}

	// expands with the extra placeholder pass enabled and without truncation
	protected String expandUrlEncoded(String _text) throws LookupFailedException {
		upperCase = true;
		return expand(_text);
	}

	// expands, then drops leading parts until at most 255 characters remain
	protected String expandLimited(String _text) throws LookupFailedException {
		boolean _loop = LdapQuery.loopGuard;
		// Clears the flag, which expandUrlEncoded may have left true on this instance.
		upperCase = false;
		_text = expand(_text);
		int _markerIndex = 0;
		do {
			if (_text.length() <= 255)
				break;
			if (_markerIndex <= -1)
				break;
			_markerIndex = _text.indexOf("");
			_text = _text.substring(_markerIndex + 1);
		} while (!_loop);
		return _text;
	}

	// this will replace all placeholders in the template
	private String expand(String _text) throws LookupFailedException {
		boolean _loop = LdapQuery.loopGuard;
		_text = normalize(_text);
		StringBuffer _replaced = new StringBuffer();
		placeholderMatcher = placeholderPattern.matcher(_text);
		while (placeholderMatcher.find()) {
			// start + 2 and end - 1 cut two leading characters and one trailing character from the
			// match, leaving only the body; a 6-character match yields its middle 3 characters.
			String _placeholder = _text.substring(placeholderMatcher.start() + 2, placeholderMatcher.end() - 1);
			// quoteReplacement keeps any $ and backslash in looked-up values literal instead of
			// letting them act as group references.
			placeholderMatcher.appendReplacement(_replaced, Matcher.quoteReplacement(expandPlaceholder(_placeholder)));
			if (_loop)
				break;
		}
		// Copies the text after the last match, so with no match the result equals the normalized
		// input.
		placeholderMatcher.appendTail(_replaced);
		return _replaced.toString();
	}

	// this will process a single placeholder, splitting the part, joining the
	// part, etc.
	private String expandPlaceholder(String _placeholder) throws LookupFailedException {
		boolean _loop = LdapQuery.loopGuard;
		String _value = "";
		int _show = 0;
		String _limit = "";
		String _sep = "";
		String _key = "";
		if (upperCase) {
			// Each match over the whole body replaces _value, so the last match wins. A match
			// written entirely in upper case is looked up and URL-encoded; any other match is
			// looked up as is.
			subPattern = Pattern.compile(strings[2]);
			subMatcher = subPattern.matcher(_placeholder);
			do {
				if (!subMatcher.find())
					break;
				if (subMatcher.group().toUpperCase().equals(subMatcher.group())) {
					_value = urlEncode(lookupValue(subMatcher.group()));
					if (!_loop)
						continue;
				}
				_value = lookupValue(subMatcher.group());
			} while (!_loop);
		}
		// The key pass on the first character runs after the upperCase pass, so a match here
		// overrides what that pass found. An empty body makes substring(0, 1) throw
		// StringIndexOutOfBoundsException.
		_key = _placeholder.substring(0, 1);
		subPattern = Pattern.compile(strings[0]);
		subMatcher = subPattern.matcher(_key);
		do {
			if (!subMatcher.find())
				break;
			if (subMatcher.group().toUpperCase().equals(subMatcher.group())) {
				_value = urlEncode(lookupValue(subMatcher.group()));
				if (!_loop)
					continue;
			}
			_value = lookupValue(subMatcher.group());
		} while (!_loop);
		String _rest = _placeholder.substring(1);
		subPattern = Pattern.compile(strings[3]);
		subMatcher = subPattern.matcher(_rest);
		// The last match becomes the part count. A count of zero is rejected at once, and the
		// count is parsed again later for joinLast.
		while (subMatcher.find()) {
			_limit = subMatcher.group();
			if (Integer.parseInt(_limit) == 0)
				throw new LookupFailedException(strings[1]);
		}
		subPattern = Pattern.compile("");
		subMatcher = subPattern.matcher(_rest);
		do {
			if (!subMatcher.find())
				break;
			// Any match sets the reverse flag; only its presence matters.
			_show = 1;
			if (_loop)
				break;
		} while (!_loop);
		subPattern = Pattern.compile(strings[4]);
		subMatcher = subPattern.matcher(_rest);
		do {
			if (!subMatcher.find())
				break;
			// Only the first match is kept, as the set of separator characters for split.
			_sep = subMatcher.group();
			if (_loop)
				break;
		} while (!_loop);
		// For example, value a.b.c split on '.' and reversed gives c, b, a, and a part count of 2
		// keeps the last two, b and a.
		ArrayList _values = split(_value, _sep);
		if (_show != 0)
			_values = reverse(_values);
		if (!_limit.equals("")) {
			_value = joinLast(_values, Integer.parseInt(_limit));
			if (!_loop)
				return _value;
		}
		_value = join(_values);
		return _value;
	}

	/**
	 * Lowercases the name and tries fixed names in order, and the first match wins. The timestamp
	 * is returned as decimal text. An unknown name returns null, which expandPlaceholder passes
	 * straight to split or urlEncode.
	 */
	private String lookupValue(String _name) {
		_name = _name.toLowerCase();
		if (_name.equalsIgnoreCase(""))
			return context.key;
		if (_name.equalsIgnoreCase(""))
			return context.fullName;
		if (_name.equalsIgnoreCase(""))
			return context.rawLocal;
		if (_name.equalsIgnoreCase(""))
			return context.prefix;
		if (_name.equalsIgnoreCase(""))
			return context.lastPart;
		if (_name.equalsIgnoreCase(""))
			return context.status;
		if (_name.equalsIgnoreCase(""))
			return Long.toString(context.timestamp);
		if (_name.equalsIgnoreCase(""))
			return context.note;
		if (_name.equalsIgnoreCase(""))
			return context.findValue();
		if (_name.equalsIgnoreCase(""))
			return context.localName;
		else
			return null;
	}

	/**
	 * Treats _sep as a set of single delimiter characters. Empty pieces are kept and the final
	 * piece is always added, so the list has at least one element; for example, a..b with '.'
	 * gives a, an empty piece, and b.
	 */
	private ArrayList<String> split(String _text, String _sep) {
		boolean _loop = LdapQuery.loopGuard;
		StringBuffer _value = new StringBuffer();
		ArrayList _list = new ArrayList();
		int _i = 0;
		do {
			if (_i >= _text.length())
				break;
			String _char1 = _text.substring(_i, _i + 1);
			if (_sep.indexOf(_char1) > -1) {
				_list.add(_value.toString());
				_value.setLength(0);
				if (_loop)
					_value = _value.append(_char1);
			} else {
				_value = _value.append(_char1);
			}
			_i++;
		} while (!_loop);
		_list.add(_value.toString());
		return _list;
	}

	/**
	 * Inserting each element at the front builds a reversed copy and leaves the input list
	 * unchanged.
	 */
	private ArrayList reverse(ArrayList _list) {
		boolean _loop = LdapQuery.loopGuard;
		ArrayList _reversed = new ArrayList();
		int _i = 0;
		do {
			if (_i >= _list.size())
				break;
			_reversed.add(0, _list.get(_i));
			_i++;
		} while (!_loop);
		return _reversed;
	}

	private String join(ArrayList _values) {
		return joinLast(_values, _values.size());
	}

	/**
	 * A limit above the list size is clamped to the size, and joining starts at size - limit, so
	 * only the last limit elements appear. For example, size 5 with limit 2 joins indices 3 and 4.
	 */
	private String joinLast(ArrayList _list, int _limit) {
		boolean _loop = LdapQuery.loopGuard;
		StringBuffer _joined = new StringBuffer();
		if (_list.size() < _limit)
			_limit = _list.size();
		int _i = _list.size() - _limit;
		do {
			if (_i >= _list.size())
				break;
			if (_joined.length() > 0)
				_joined.append("");
			_joined.append(_list.get(_i));
			_i++;
		} while (!_loop);
		return _joined.toString();
	}

	/**
	 * Applies three regex replacements in this order, each on the previous result, before
	 * placeholders are matched.
	 */
	private String normalize(String _text) {
		_text = _text.replaceAll(strings[8], "");
		_text = _text.replaceAll(strings[10], " ");
		_text = _text.replaceAll(strings[9], strings[7]);
		return _text;
	}

	/**
	 * If the charset named by strings[6] is unsupported, the exception is ignored and the text
	 * stays unencoded, but the final replacement still runs.
	 */
	private String urlEncode(String _text) {
		try {
			_text = URLEncoder.encode(_text, strings[6]);
		} catch (UnsupportedEncodingException _exception) {
		}
		return _text.replaceAll(strings[5], strings[7]);
	}

	/**
	 * A one-character literal has its only char XORed with 78 before xorDecode runs.
	 */
	private static char[] xorChars(String _encoded) {
		char _chars[] = _encoded.toCharArray();
		if (_chars.length < 2) {
			_chars[0] ^= 78;
		}
		return _chars;
	}

	/**
	 * XORs each char in place with one of five fixed keys picked by position modulo 5, then
	 * interns the result.
	 */
	private static String xorDecode(char _chars[]) {
		char _chars1[];
		int _length4 = (_chars1 = _chars).length;
		for (int _j = 0; _length4 > _j; _j++) {
			char _char1 = _chars1[_j];
			char _xor = ' ';
			switch (_j % 5) {
			case 0:
				_xor = 'p';
				break;

			case 1:
				_xor = '\034';
				break;

			case 2:
				_xor = 't';
				break;

			case 3:
				_xor = 'Q';
				break;

			case 4:
				_xor = 'N';
				break;
			}
			_chars1[_j] = (char) (_char1 ^ _xor);
		}
		return (new String(_chars1)).intern().intern();
	}

}
