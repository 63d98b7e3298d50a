/*
 * Exposes CRC32's byte-array update and value under checksum-specific method names.
 */
package com.welrelor.freedom.calendar.ical;

import java.util.zip.CRC32;

public class Crc32Checksum extends CRC32 {

	public void updateBytes(byte[] b) {
	        super.update(b);
	}

	public long getChecksum() {
	        return super.getValue();
	}

}
