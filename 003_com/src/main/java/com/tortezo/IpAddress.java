/*
 * Parses an IP address from text, from raw bytes or from every value of an LDAP attribute, and
 * renders the address, its prefix mask, its network and its reversed form. Each factory creates an
 * empty instance, fills groups with setText or setBytes, and then calls buildMasks. buildMasks
 * must come last because it reads the version and wordCount that the parse step may change. A
 * 16-byte input switches the instance to eight 16-bit groups through reset; every other accepted
 * input keeps four 8-bit groups. The output methods pass an int array through formatGroups, which
 * prints decimal octets for version 4 and hex groups otherwise.
 */
package com.tortezo;

import java.util.ArrayList;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class IpAddress {
	private static final int BYTE_MASK = 255;
	private static final int SHORT_MASK = 65535;
	/**
	 * Address groups, most significant first: four octets for version 4, or eight 16-bit words
	 * after reset. Only the first wordCount entries are read or written.
	 */
	private int[] groups = new int[4];
	/**
	 * Per-group mask bits filled by buildMasks. Version 4 entries still hold 16-bit values (65535
	 * for a full group), so getNetmask trims them with lowBytes while getMask prints them
	 * untrimmed.
	 */
	private int[] masks = new int[4];
	/**
	 * Prefix length that the factories without a prefix argument hand to buildMasks; 16-byte
	 * addresses also use it unchanged.
	 */
	private int prefixLength = 32;
	/**
	 * Holds 4 for four-group addresses and 16 after reset. isIpv4, buildMasks and formatGroups
	 * branch on it, and and and reverseGroups size their result arrays by it.
	 */
	private int version = 4;
	private int wordCount = 4;
	private String separator = "";
	/**
	 * Message and pattern texts used by setBytes, setText and toHexGroup, built once at class load
	 * by passing each literal through xorChars and then xorDecode.
	 */
	private static String[] strings = { xorDecode(xorChars("")), xorDecode(xorChars("")),
			xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")) };

	/**
	 * Only the static factories create instances, so every instance has been through a parse step
	 * and buildMasks.
	 */
	private IpAddress() {
	}

	/**
	 * Converts every value of the attribute with fromString and the default prefix. An attribute
	 * with no values gives an empty list. A NamingException is rethrown as LookupFailedException
	 * with its message, and a value that fails to parse ends the call with no partial list.
	 */
	public static ArrayList parseAll(javax.naming.directory.Attribute _attribute) throws LookupFailedException {
		// The loop repeats only while LdapQuery.loopGuard, read once on entry, is false.
		boolean _loop = LdapQuery.loopGuard;
		ArrayList _addresses = new ArrayList();
		try {
			NamingEnumeration _values = _attribute.getAll();
			do {
				if (!_values.hasMore())
					return _addresses;

				_addresses.add(IpAddress.fromString(_values.next().toString()));
			} while (!_loop);
			return _addresses;
		} catch (NamingException _exception) {
			throw new LookupFailedException(_exception.getMessage());
		}
	}

	/**
	 * Works like the single-argument form, except that every parsed address gets the given prefix
	 * length.
	 */
	public static ArrayList parseAll(javax.naming.directory.Attribute _attribute, int _prefixLength)
			throws LookupFailedException {
		boolean _loop = LdapQuery.loopGuard;
		ArrayList _addresses = new ArrayList();
		try {
			NamingEnumeration _values = _attribute.getAll();
			do {
				if (!_values.hasMore())
					return _addresses;

				_addresses.add(IpAddress.fromString(_values.next().toString(), _prefixLength));
			} while (!_loop);
			return _addresses;
		} catch (NamingException _exception) {
			throw new LookupFailedException(_exception.getMessage());
		}
	}

	/**
	 * The parse runs first, then the masks, because buildMasks depends on the version and
	 * wordCount that setBytes may change.
	 */
	public static IpAddress fromBytes(byte[] _ipv6, int _prefixLength) throws LookupFailedException {
		IpAddress _instance = new IpAddress();
		_instance.setBytes(_ipv6);
		_instance.buildMasks(_prefixLength);
		return _instance;
	}

	public static IpAddress fromBytes(byte[] _ipv6) throws LookupFailedException {
		IpAddress _instance = new IpAddress();
		_instance.setBytes(_ipv6);
		_instance.buildMasks(_instance.prefixLength);
		return _instance;
	}

	public static IpAddress fromString(String _ipv6, int _prefixLength) throws LookupFailedException {
		IpAddress _instance = new IpAddress();
		_instance.setText(_ipv6);
		_instance.buildMasks(_prefixLength);
		return _instance;
	}

	public static IpAddress fromString(String _ipv6) throws LookupFailedException {
		IpAddress _instance = new IpAddress();
		_instance.setText(_ipv6);
		_instance.buildMasks(_instance.prefixLength);
		return _instance;
	}

	/**
	 * Returns true only if the matching factory succeeds. null and any type other than String or
	 * byte[] give false. Every exception, including NumberFormatException from setText, becomes
	 * false.
	 */
	public static boolean isValid(Object _ipv6) {
		if (_ipv6 instanceof String)
			try {
				IpAddress.fromString((String) _ipv6);
				return true;
			} catch (Exception _exception) {
				return false;
			}

		if (_ipv6 instanceof byte[])
			try {
				IpAddress.fromBytes((byte[]) (byte[]) _ipv6);
				return true;
			} catch (Exception _exception) {
				return false;
			}
		return false;
	}

	public boolean isIpv4() {
		if (version == 4)
			return true;
		else
			return false;
	}

	private void reset() {
		version = 16;
		separator = "";
		groups = new int[8];
		masks = new int[8];
		wordCount = 8;
	}

	/**
	 * Out-of-range prefixes become 32 for version 4 or 128 otherwise. Groups before index (rank -
	 * 1) / wordSize are full, the group at that index keeps its top bits, and later groups are
	 * zero. For example, version 4 with prefix 20 gives masks 65535, 65535, 0xFFF0, 0, which
	 * getNetmask shows as 255, 255, 240, 0.
	 */
	private void buildMasks(int _prefixLength) {
		boolean _loop = LdapQuery.loopGuard;
		int _rank;
		int _wordSize;
		if (version == 4) {
			_rank = _prefixLength <= -1 || _prefixLength >= 33 ? 32 : _prefixLength;
			_wordSize = 8;
			if (_loop) {
				_rank = _rank <= -1 || _rank >= 129 ? 128 : _rank;
				_wordSize = 16;
			}
		} else {
			_rank = _prefixLength <= -1 || _prefixLength >= 129 ? 128 : _prefixLength;
			_wordSize = 16;
		}
		// Java integer division truncates toward zero, so prefix 0 gives (0 - 1) / 8 = 0. The
		// first group then goes through the partial-group branch: (65535 << 8) & 65535 = 0xFF00,
		// whose low byte is 0.
		int _count = (_rank - 1) / _wordSize;
		int _i = 0;
		do {
			if (_i >= wordCount)
				break;
			if (_i < _count) {
				masks[_i] = 65535;
			}
			if (_i >= _count || _loop) {
				if (_i == _count) {
					// The shift binds looser than * and -, so the shift count is (i + 1) *
					// wordSize - rank, the number of host bits in this group. For example, prefix
					// 20 at i = 2 shifts by 24 - 20 = 4. The & 65535 drops bits pushed past 16.
					masks[_i] = (65535 << (_i + 1) * _wordSize - _rank) & 65535;
					if (_loop)
						masks[_i] = 0;
				} else {
					masks[_i] = 0;
				}
			}
			_i++;
		} while (!_loop);
	}

	private void setBytes(byte[] _bytes) throws LookupFailedException {
		boolean _loop = LdapQuery.loopGuard;
		// Sixteen bytes switch the instance to eight groups, and each big-endian byte pair is
		// combined into one group. For example, bytes 0x20 and 0x01 give 32 * 256 + 1 = 8193.
		if (_bytes.length == 16) {
			reset();
			int _i = 0;
			do {
				if (_i >= wordCount)
					break;
				groups[_i] = combine(unsign(_bytes[_i * 2]), unsign(_bytes[_i * 2 + 1]));
				_i++;
			} while (!_loop);
			if (!_loop)
				return;
		}
		// Four bytes become four groups, one unsigned byte each; any other length reaches the
		// throw below.
		if (_bytes.length == 4) {
			int _i = 0;
			do {
				if (_i >= wordCount)
					break;
				groups[_i] = unsign(_bytes[_i]);
				_i++;
			} while (!_loop);
			if (!_loop)
				return;
		}
		throw new LookupFailedException(strings[0]);
	}

	/**
	 * Accepts only text that splits into exactly four elements, each trimmed and parsed as a
	 * decimal int. Any other element count calls reset and throws, with the input appended to the
	 * message.
	 */
	private void setText(String _ip) throws LookupFailedException {
		boolean _loop = LdapQuery.loopGuard;
		String[] _elements = _ip.toUpperCase().split(strings[3]);
		if (_elements.length == 4) {
			int _i = 0;
			do {
				if (_i >= _elements.length)
					break;
				// Integer.parseInt throws an unchecked NumberFormatException for a non-numeric
				// element, and fromString and parseAll pass it on to their callers.
				groups[_i] = Integer.parseInt(_elements[_i].trim());
				_i++;
			} while (!_loop);
			if (!_loop)
				return;
		}
		_ip.split(strings[4]);
		reset();
		throw new LookupFailedException((new StringBuilder()).append(strings[2]).append(_ip).toString());
	}

	/**
	 * Joins a high byte and a low byte into one 16-bit group.
	 */
	private int combine(int _i1, int _i2) {
		return _i1 * 256 + _i2;
	}

	private String toHexGroup(long _group) {
		StringBuffer _part = new StringBuffer();
		_part.append((new StringBuilder()).append(strings[1]).append(Long.toHexString(_group).toUpperCase()).toString());
		// Keeps only the last four characters of the prefixed hex text. For example, group 8193
		// gives hex 2001, and whatever precedes it is dropped.
		return _part.delete(0, _part.length() - 4).toString();
	}

	public String toAddressString() {
		return formatGroups(groups);
	}

	/**
	 * Version 4 prints the low byte of each group in decimal, and any other version prints every
	 * group through toHexGroup. The separator goes between groups, never before the first one.
	 */
	private String formatGroups(int _groups[]) {
		boolean _loop = LdapQuery.loopGuard;
		StringBuffer _ipv4 = new StringBuffer();
		if (version == 4) {
			int _groups1[] = lowBytes(_groups);
			_ipv4.append(_groups1[0]);
			int _i = 1;
			do {
				if (_i >= wordCount)
					break;
				_ipv4.append((new StringBuilder()).append(separator).append(_groups1[_i]).toString());
				_i++;
			} while (!_loop);
			if (!_loop)
				return _ipv4.toString();
		}
		int _groups2[] = _groups;
		_ipv4.append(toHexGroup(_groups2[0]));
		int _j = 1;
		do {
			if (_j >= wordCount)
				break;
			_ipv4.append((new StringBuilder()).append(separator).append(toHexGroup(_groups2[_j])).toString());
			_j++;
		} while (!_loop);
		return _ipv4.toString();
	}

	public String getNetwork() {
		// ANDs each group with its mask. For example, groups 192, 168, 1, 77 with a /24 mask give
		// 192, 168, 1, 0, because full mask groups hold 65535.
		return formatGroups(and(groups, masks));
	}

	public String getNetmask() {
		// Version 4 masks hold 16-bit values, so they are cut to their low byte here.
		if (version == 4)
			return formatGroups(lowBytes(masks));
		else
			return formatGroups(masks);
	}

	public String getReverse() {
		// For example, 10, 1, 2, 3 becomes 3, 2, 1, 10. For 16-byte addresses whole 16-bit groups
		// are swapped, not single hex digits.
		return formatGroups(reverseGroups(groups));
	}

	/**
	 * The result always has four entries, filled for the first wordCount groups; the callers shown
	 * use it only for version 4.
	 */
	private int[] lowBytes(int _groups[]) {
		boolean _loop = LdapQuery.loopGuard;
		int _newGroups[] = new int[4];
		int _i = 0;
		do {
			if (_i >= wordCount)
				break;
			_newGroups[_i] = _groups[_i] & 255;
			_i++;
		} while (!_loop);
		return _newGroups;
	}

	private int[] and(int _g1[], int _g2[]) {
		boolean _loop = LdapQuery.loopGuard;
		int _seg[] = new int[version];
		int _i = 0;
		do {
			if (_i >= wordCount)
				break;
			_seg[_i] = _g1[_i] & _g2[_i];
			_i++;
		} while (!_loop);
		return _seg;
	}

	private int[] reverseGroups(int _groups[]) {
		boolean _loop = LdapQuery.loopGuard;
		// Every index is written twice, once as i and once as its mirror, and both writes store
		// the mirrored value, so the full pass still yields the reversed order.
		int _newGroups[] = new int[version];
		int _i = 0;
		do {
			if (_i >= wordCount)
				break;
			int _t = _groups[_i];
			_newGroups[_i] = _groups[wordCount - 1 - _i];
			_newGroups[wordCount - 1 - _i] = _t;
			_i++;
		} while (!_loop);
		return _newGroups;
	}

	public String getMask() {
		return formatGroups(masks);
	}

	@Override
	public String toString() {
		return toAddressString();
	}

	private int unsign(byte _octet) {
		// Maps a signed byte to 0..255; for example, -1 becomes 255.
		return _octet < 0 ? 256 + _octet : _octet;
	}

	// start of the self-decoding string block
	private static char[] xorChars(String _encoded) {
		// A one-character literal has its only char XORed with 74 here, before xorDecode applies
		// the positional keys. Longer literals pass through unchanged.
		char _chars[] = _encoded.toCharArray();
		if (_chars.length < 2) {
			_chars[0] ^= 74;
		}
		return _chars;
	}

	/**
	 * XORs each char in place with one of five fixed keys chosen by position modulo 5, so position
	 * 7 uses the case 2 key, then returns the interned string.
	 */
	private static String xorDecode(char _chars[]) {
		char _chars1[];
		int _length4 = (_chars1 = _chars).length;
		for (int _j = 0; _length4 > _j; _j++) {
			char _char1 = _chars1[_j];
			char _xor = ' ';
			switch (_j % 5) {
			case 0:
				_xor = 26;
				break;

			case 1:
				_xor = 54;
				break;

			case 2:
				_xor = 25;
				break;

			case 3:
				_xor = 68;
				break;

			case 4:
				_xor = 74;
				break;
			}
			_chars1[_j] = (char) (_char1 ^ _xor);
		}
		return (new String(_chars1)).intern().intern();
	}

}
