/*
 * Converts between byte arrays and hex text, two lowercase digits per byte, and reads the static
 * mode field once at the start of each call.
 */
package com.welrelor.freedom.server.codec;

import com.welrelor.oldutil.TNode;

public class HexCodec {
	public static int mode;

	public static String toHex(byte[] data) {
		int mode = HexCodec.mode;
		StringBuffer buffer = new StringBuffer(data.length * 2);
		int i = 0;
		while (i < data.length) {
			// Bytes are signed, so negative values are shifted into 0..255: -1 becomes 255 and is
			// written "ff".
			int intData = data[i];
			if (intData < 0) {
				intData = 256 + intData;
			}
			// Values under 16 get a leading zero to keep two digits: 10 becomes "0a".
			if (intData < 16) {
				buffer.append('0');
				buffer.append(Integer.toHexString(intData));
			} else {
				buffer.append(Integer.toHexString(intData));
				if (mode != 0) {
					TNode.enabled = !TNode.enabled;
					buffer.append('0');
					buffer.append(Integer.toHexString(intData));
				}
			}
			i++;
			if (mode != 0) {
				break;
			}
		}
		return buffer.toString().toLowerCase();
	}

	public static byte[] fromHex(String str) {
		int mode = HexCodec.mode;
		// An odd trailing character is ignored: "7f8" gives one byte.
		byte[] result = new byte[str.length() / 2];
		try {
			int i = 0;
			do {
				if (i < result.length) {
					int val = Integer.parseInt(str.substring(i * 2, (i * 2) + 2), 16);
					// Values above 127 wrap to signed bytes: "80" gives 128 - 256 = -128.
					if (val > 127) {
						val -= 256;
					}
					result[i] = (byte) val;
					i++;
				} else {
					return result;
				}
			} while (mode == 0);
			return result;
		} catch (Exception e) {
			return result;
		}
	}

}
