/*
 * Holds one address as an array of numeric words plus a prefix mask, built by the static factories
 * from text or raw bytes and then formatted back to text. Each factory first fills the address
 * words through parseText or parseBytes, and only then calls setPrefixLength, because the mask
 * width depends on the address family. parseBytes may first resize the arrays to eight 16-bit
 * words for a 16-byte address. The getters combine the two arrays: the network address ANDs them,
 * and the reverse name flips the word order. Text parsing can succeed only for four-part input.
 */
package com.selsabex.rules;

import java.util.ArrayList;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * data-wrapper for cidr-address. Uses ipv4 iff possible. Has some conversion
 * methods.
 * 
 */
public class CidrAddress {
    private static final int byteMask = 255; // mask/conversion only of bytes

    private static final int shortMask = 65535; // mask/conversion only of
						// shorts

    private int[] addressWords = new int[4];
    /**
     * Mask words hold 16-bit values even for IPv4, for example 65535 for a full group; toUnsigned
     * trims them to 255 when formatting.
     */
    private int[] maskWords = new int[4];
    private int maxBits = 32;
    /**
     * A byteCount of 4 or 16 selects the family; isIpv4, formatArray, getMask and setPrefixLength
     * branch on it, and and/reverse size their results with it.
     */
    private int byteCount = 4;
    /**
     * Number of words the loops visit: 4 for IPv4, 8 after switchToIpv6.
     */
    private int wordCount = 4;
    private String separator = "";
    /**
     * Split patterns, messages and the hex padding used by parseText, parseBytes and
     * formatHexGroup, built once at class load by decodeString.
     */
    private static String[] stringTable = { decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };

    /**
     * Private so instances only come from the factories, each of which sets a prefix after filling
     * the address.
     */
    private CidrAddress() {
    }

    /**
     * Parses every value of the attribute as one address with a full-length prefix. A
     * NamingException becomes a LookupException with the same message, while parse failures
     * propagate unchanged; if singleResult is set, only the first value is read.
     */
    public static ArrayList parseAttribute(Attribute hits) throws LookupException {
	boolean x = DnsTxtResolver.singleResult;
	ArrayList all = new ArrayList();
	try {
	    NamingEnumeration en = hits.getAll();
	    while (en.hasMore()) {
		Object hit = en.next();
		all.add(CidrAddress.parseDefault(hit.toString()));
		if (x)
		    break;
	    }
	} catch (NamingException ex) {
	    throw new LookupException(ex.getMessage());
	}
	return all;
    }

    /**
     * Same as parseAttribute, but every value gets the caller's prefix length, so suffix 24 gives
     * each entry mask words 65535, 65535, 65535, 0.
     */
    public static ArrayList parseAttributeWithBits(Attribute hits, int suffix) throws LookupException {
	boolean x = DnsTxtResolver.singleResult;
	ArrayList all = new ArrayList();
	try {
	    NamingEnumeration en = hits.getAll();
	    while (en.hasMore()) {
		Object hit = en.next();
		all.add(CidrAddress.parse(hit.toString(), suffix));
		if (x)
		    break;
	    }
	} catch (NamingException ex) {
	    throw new LookupException(ex.getMessage());
	}
	return all;
    }

    /**
     * Bytes are read first so that setPrefixLength knows whether to use 8- or 16-bit groups.
     */
    public static CidrAddress fromBytes(byte[] bytes, int suffix) throws LookupException {
	CidrAddress address = new CidrAddress();
	address.parseBytes(bytes);
	address.setPrefixLength(suffix);
	return address;
    }

    public static CidrAddress fromBytesDefault(byte[] bytes) throws LookupException {
	CidrAddress address = new CidrAddress();
	address.parseBytes(bytes);
	address.setPrefixLength(address.maxBits); // all bits used to search for single
						  // address
	return address;
    }

    public static CidrAddress parse(String source, int suffix) throws LookupException {
	CidrAddress address = new CidrAddress();
	address.parseText(source);
	address.setPrefixLength(suffix);
	return address;
    }

    public static CidrAddress parseDefault(String source) throws LookupException {
	CidrAddress address = new CidrAddress();
	address.parseText(source);
	address.setPrefixLength(address.maxBits);
	return address;
    }

    /**
     * Swallows any exception, including NumberFormatException from non-numeric parts; null and
     * types other than String or byte[] give false.
     */
    public static boolean isValid(Object o) {
	if (o instanceof String) {
	    try {
		parseDefault((String) o);
		return true;
	    } catch (Exception ex) {
		return false;
	    }
	} else if (o instanceof byte[]) {
	    try {
		fromBytesDefault((byte[]) o);
		return true;
	    } catch (Exception ex) {
		return false;
	    }
	}
	return false;
    }

    public boolean isIpv4() {
	if (byteCount == 4)
	    return true;
	else
	    return false;
    }

    /**
     * Replaces both arrays with fresh eight-word arrays, so it must run before any word is stored;
     * parseBytes calls it first.
     */
    private void switchToIpv6() {
	byteCount = 16;
	separator = "";
	addressWords = new int[8];
	maskWords = new int[8];
	wordCount = 8;
    }

    /**
     * Words before the threshold word are all ones, the threshold word keeps its top bits, and
     * later words are zero. For IPv4 /20 the threshold is (20-1)/8 = 2 and word 2 is (65535 <<
     * (24-20)) & 65535 = 65520, which formats as 240, giving words 255, 255, 240, 0.
     */
    private void setPrefixLength(int suffix) {
	boolean x = DnsTxtResolver.singleResult;
	int clean;
	int thresshold;
	// ipv4 uses 8-bit groups, ipv6 16-bit groups
	ranges: {
	    if (byteCount == 4) {
		// Out-of-range IPv4 prefixes fall back to 32, the full address.
		if (suffix <= -1 || suffix >= 33)
		    suffix = 32;

		clean = 8;
		// Integer division truncates toward zero, so suffix 0 gives threshold 0, whose word 65535
		// << 8 & 65535 = 65280 formats as 0.
		thresshold = (suffix - 1) / clean;
		// Leaving the block skips the IPv6 clamp and the 16-bit width, which would otherwise
		// overwrite clean and thresshold.
		if (!x)
		    break ranges;
	    }
	    // IPv6 prefixes outside 0..128 become 128.
	    if (suffix <= -1 || suffix >= 129)
		suffix = 128;

	    clean = 16;
	    thresshold = (suffix - 1) / clean;
	}
	for (int i = 0; i < wordCount; i++) {
	    if (i < thresshold) {
		maskWords[i] = shortMask;
		if (!x)
		    continue;
	    }
	    if (i == thresshold) {
		// Masking with shortMask drops bits shifted past 16; for IPv6 /60 the threshold is 3, the
		// shift is 64-60 = 4, and word 3 becomes 65520.
		maskWords[i] = ((shortMask << (clean * (i + 1) - suffix)) & shortMask);
		if (x)
		    maskWords[i] = 0;
	    } else {
		maskWords[i] = 0;
	    }
	    if (x)
		break;
	}
    }

    /**
     * Accepts exactly 4 or 16 bytes, and any other length throws LookupException. Each IPv6 word
     * joins two bytes big-endian, so bytes 0x20, 0x01 give 8193.
     */
    private void parseBytes(byte[] source) throws LookupException {
	boolean x = DnsTxtResolver.singleResult;
	if (source.length == 16) { // ipv6
	    switchToIpv6();
	    for (int i = 0; i < wordCount; i++) {
		addressWords[i] = combine(unsignedByte(source[i * 2]), unsignedByte(source[i * 2 + 1]));
		if (x)
		    break;
	    }
	    if (!x)
		return;
	}
	if (source.length == 4) { // ipv4
	    for (int i = 0; i < wordCount; i++) {
		// Java bytes are signed, so unsignedByte maps -64 back to 192.
		addressWords[i] = unsignedByte(source[i]);
		if (x)
		    break;
	    }
	    if (!x)
		return;
	}
	throw new LookupException(stringTable[4]);
    }

    /**
     * Each of four parts is trimmed and parsed as decimal; a non-number throws
     * NumberFormatException rather than LookupException.
     */
    private void parseText(String source) throws LookupException {
	boolean x = DnsTxtResolver.singleResult;
	String[] parts = source.toUpperCase().split(stringTable[1]);
	if (parts.length == 4) {
	    for (int i = 0; i < parts.length; i++) {
		addressWords[i] = Integer.parseInt(parts[i].trim());
		if (x)
		    break;
	    }
	    if (!x)
		return;
	}
	// Any other part count ends here: the arrays switch to IPv6 and a LookupException whose
	// message ends with the source text is thrown.
	parts = source.split(stringTable[0]);
	switchToIpv6();
	throw new LookupException(stringTable[2] + source);
    }

    /**
     * Big-endian pair to one 16-bit word, so combine(1, 2) = 258.
     */
    private int combine(int major, int minor) {
	return (major * 256) + minor;
    }

    /**
     * Keeps only the last four characters after the padding, so a value above 0xFFFF such as
     * 0x1ABCD yields ABCD.
     */
    private String formatHexGroup(long number) {
	// convert number to hex and chop off begin
	StringBuffer buff = new StringBuffer();
	buff.append(stringTable[3] + Long.toHexString(number).toUpperCase());
	buff.delete(0, buff.length() - 4);
	return buff.toString();
    }

    public String getAddress() {
	return formatArray(addressWords);
    }

    /**
     * IPv4 words are cut to 8 bits and printed in decimal; IPv6 words become four-character hex
     * groups; both are joined with separator.
     */
    private String formatArray(int[] numbersWithoutTrailingZeros) {
	boolean x = DnsTxtResolver.singleResult;
	StringBuffer buff = new StringBuffer();
	if (byteCount == 4) { // ipv4
	    int[] unsigned = toUnsigned(numbersWithoutTrailingZeros);
	    buff.append(unsigned[0]);
	    for (int i = 1; i < wordCount; i++) {
		buff.append(separator + String.valueOf(unsigned[i]));
		if (x)
		    break;
	    }
	    if (!x)
		return buff.toString();
	}
	// ipv6
	int[] words = numbersWithoutTrailingZeros;
	buff.append(formatHexGroup(words[0]));
	for (int i = 1; i < wordCount; i++) {
	    buff.append(separator + formatHexGroup(words[i]));
	    if (x)
		break;
	}
	return buff.toString();
    }

    public String getNetworkAddress() {
	// Address words 192, 168, 5, 77 with prefix 24 meet mask words 65535, 65535, 65535, 0 and give
	// 192, 168, 5, 0.
	return formatArray(and(addressWords, maskWords));
    }

    public String getMask() {
	if (byteCount == 4) { // ipv4
	    // IPv4 mask words hold 65535 for full groups, so toUnsigned turns them into 255.
	    return formatArray(toUnsigned(maskWords));
	} else { // ipv6
	    return formatArray(maskWords);
	}
    }

    /**
     * Words 10, 1, 2, 3 become 3, 2, 1, 10; queryWithSuffix and matchRecord build lookup names
     * from this form.
     */
    public String getReverseName() {
	return formatArray(reverse(addressWords));
    }

    /*
     * convert each word to unsigned equivalent (ipv4 only)
     */
    private int[] toUnsigned(int[] words) {
	boolean x = DnsTxtResolver.singleResult;
	int[] result = new int[4];
	for (int i = 0; i < wordCount; i++) {
	    result[i] = (words[i] & byteMask);
	    if (x)
		break;
	}
	return result;
    }

    /*
     * apply and-mask to address
     */
    private int[] and(int[] address, int[] mask) {
	boolean x = DnsTxtResolver.singleResult;
	// Sized by byteCount, so an IPv6 result has 16 slots, of which only the first eight are filled
	// and read.
	int[] result = new int[byteCount];
	for (int i = 0; i < wordCount; i++) {
	    result[i] = address[i] & mask[i];
	    if (x)
		break;
	}
	return result;
    }

    private int[] reverse(int[] address) {
	boolean x = DnsTxtResolver.singleResult;
	// Each pass writes both mirrored slots from the unchanged input, so passes past the middle
	// rewrite the same values and the result is a full reversal.
	int[] result = new int[byteCount];
	for (int i = 0; i < wordCount; i++) {
	    int temp = address[i];
	    result[i] = address[wordCount - 1 - i];
	    result[wordCount - 1 - i] = temp;
	    if (x)
		break;
	}
	return result;
    }

    public String getNetmask() {
	return formatArray(maskWords);
    }

    public String toString() {
	return getAddress();
    }

    private int unsignedByte(byte b) {
	if (b >= 0)
	    return (int) b;
	else
	    return 256 + b;
    }

    private static char[] decodeChars(String source) {
	char[] encoded = source.toCharArray();
	// Inputs shorter than two characters get an extra XOR with the fifth key before decodeString
	// runs.
	if (encoded.length < 2)
	    encoded[0] ^= 88;
	return encoded;
    }

    private static String decodeString(char[] encoded) {
	char[] decoded = encoded;

	// Each character is XORed in place with a key chosen by its position modulo 5, and the result
	// is interned.
	for (int i = 0; i < decoded.length; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 12;
		break;

	    case 1:
		key = 27;
		break;

	    case 2:
		key = 15;
		break;

	    case 3:
		key = 15;
		break;

	    default:
		key = 88;
		break;
	    }

	    decoded[i] ^= key;
	}
	return new String(decoded).intern();
    }
}
