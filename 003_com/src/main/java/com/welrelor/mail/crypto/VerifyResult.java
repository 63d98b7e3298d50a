/*
 * Holds the outcome of checking S/MIME signatures: one of three status codes plus a list of
 * SMIMESignInfo entries. It round-trips through TaggedListCodec text, with the signature list
 * under fieldNames[0] and the status under fieldNames[1]. It can also fold a second result into
 * itself.
 */
package com.welrelor.mail.crypto;

import com.welrelor.mail.crypto.smime.SMIMESignInfo;
import com.welrelor.util.StringSerializable;
import com.welrelor.util.TaggedListCodec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VerifyResult implements StringSerializable, Serializable {

	public int status;

	public static final int STATUS_NOT_SIGNED = 0;
	public static final int STATUS_SIGNED_OK = 1;
	public static final int STATUS_SIGNED_DATA_ERROR = 2;

	public List signInfos = new ArrayList();

	private static String[] fieldNames = new String[] {
		decodeChars(xorChars("")), decodeChars(xorChars(""))};

	public VerifyResult( int status ) {
		super();
		this.status = status;
	}

	/**
	 * Can only downgrade the status. It becomes STATUS_SIGNED_DATA_ERROR when the statuses differ,
	 * when either list is null, or when this list lacks one of that's entries by equals; that's
	 * entries are never added. Example: this is OK with [A, B] and that is OK with [A], so the
	 * status stays OK; if that holds [C] instead, the status becomes the error code.
	 */
	public void merge( VerifyResult that ) {
		if (that.status != this.status
			|| this.signInfos == null
			|| that.signInfos == null
			|| !this.signInfos.containsAll(that.signInfos)) {
			this.status = STATUS_SIGNED_DATA_ERROR;
		}
	}

	public Object getFirstSignature() {
		if (signInfos == null || signInfos.size() == 0) {
			return null;
		}
		return signInfos.get(0);
	}

	public void readFromString( String data ) throws Exception {
		boolean b = SmimeSetup.stopAfterFirst;

		String signsString = TaggedListCodec.get(data, fieldNames[0]);
		signInfos = new ArrayList();
		// When SmimeSetup.stopAfterFirst is set, only the first signature is kept.
		for (Iterator iter = TaggedListCodec.entries(signsString); iter.hasNext();) {
			String element = (String) iter.next();
			SMIMESignInfo signInfo = new SMIMESignInfo();
			signInfo.readFromString(element);
			signInfos.add(signInfo);
			if (b) {
				break;
			}
		}

		// Integer.parseInt throws NumberFormatException when the status is missing or not a
		// number.
		this.status = Integer.parseInt(TaggedListCodec.get(data, fieldNames[1]));
	}

	public String writeToString() throws Exception {
		String signs = TaggedListCodec.addAll(null, signInfos, true);
		String x = TaggedListCodec.put(null, fieldNames[0], signs);
		x = TaggedListCodec.put(x, fieldNames[1], Integer.toString(status));
		return x;
	}

	private static char[] xorChars( String s ) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 0x1a);
		}
		return cs;
	}

	private static String decodeChars( char[] ca ) {
		char[] t = ca;
		for (int i = 0, l = t.length; i < l; i++) {
			t[i] = (char) (t[i] ^ (i % 5 == 0 ? 0x7a : i % 5 == 1 ? 0x7e
				: i % 5 == 2 ? 0x44 : i % 5 == 3 ? 0x7b : 0x1a));
		}
		return new String(ca).intern();
	}

}
