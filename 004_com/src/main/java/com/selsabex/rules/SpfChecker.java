/*
 * Decides whether a sender IP appears among the addresses published under a name built from
 * another address, and keeps an explanation text when it does. checkSender stores the sender and
 * calls matchRecord. matchRecord reverses the parsed address, joins the suffix, resolves the name
 * via DnsTxtResolver.queryTxt, and on an exact text match fills explanation from queryRecords.
 */
package com.selsabex.rules;

import java.util.ArrayList;

public class SpfChecker {

    private static String defaultSenderIp = decodeString(decodeChars(""));

    private String senderIp = defaultSenderIp;
    private CidrAddress cidr;
    private String explanation = "";

    /** Start lookup with cidr */
    public boolean checkSender(String dotted, String suffix, String ip) throws Exception {
	// Kept in the instance, so a later direct matchRecord call compares against this sender.
	this.senderIp = ip;

	return matchRecord(dotted, suffix);
    }

    /** checks whether any address found for the reversed name matches the sender */
    public boolean matchRecord(String dotted, String suffix) {
	boolean x = DnsTxtResolver.singleResult;
	try {
	    this.cidr = CidrAddress.parseDefault(dotted);
	} catch (Exception ex) {
	    return false;
	}
	// Words 10, 1, 2, 3 become 3, 2, 1, 10 before suffix is joined on.
	String domain = cidr.getReverseName() + "" + suffix;

	ArrayList addresses;

	try {
	    // Prefix 32 makes each returned address a single host, and any lookup failure counts as no
	    // match.
	    addresses = DnsTxtResolver.queryTxt(domain, 32);
	} catch (Exception ex2) {
	    return false;
	}
	for (int i = 0; i < addresses.size(); i++) {
	    CidrAddress address = (CidrAddress) addresses.get(i);
	    // Plain string equality, so senderIp must be written exactly as getAddress formats it.
	    if (address.getAddress().equals(senderIp)) {
		// also collect explanation value.
		collectExplanation(domain);
		return true;
	    }

	    if (x)
		break;
	}
	return false;
    }

    private void collectExplanation(String domain) {
	boolean x = DnsTxtResolver.singleResult;
	// Reset first, but a failure partway keeps the text already appended; a false result from
	// matchRecord leaves the previous explanation untouched.
	explanation = "";
	try {
	    ArrayList attributes = DnsTxtResolver.queryRecords(domain);
	    for (int i = 0; i < attributes.size(); i++) {
		AttributeValues values = (AttributeValues) attributes.get(i);
		explanation += values.toString();
		if (x)
		    break;
	    }
	} catch (Exception ex) {
	}

    }

    public String getExplanation() {
	return explanation;
    }

    private static char[] decodeChars(String source) {
	char[] encoded = source.toCharArray();
	if (encoded.length < 2)
	    encoded[0] ^= 99;
	return encoded;
    }

    private static String decodeString(char[] encoded) {
	char[] decoded = encoded;

	for (int i = 0; i < decoded.length; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 61;
		break;

	    case 1:
		key = 46;
		break;

	    case 2:
		key = 60;
		break;

	    case 3:
		key = 20;
		break;

	    default:
		key = 99;
		break;
	    }

	    decoded[i] ^= key;
	}
	return new String(decoded).intern();
    }
}
