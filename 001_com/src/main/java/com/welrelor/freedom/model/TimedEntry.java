/*
 * Leaf node that carries a serial number and is named after its creation time.
 */
package com.welrelor.freedom.model;

public class TimedEntry extends TreeNode {
	
	private long serial;
	
	 public void setSerial(long serial1) {
			this.serial = serial1;
		}

		public long getSerial() {
			return serial;
		}

	
    public boolean isExpandable()
    {
        return false;
    }

    public TimedEntry(long serial)
    {
        // The node name is the current millis in hexadecimal, so two entries made in the same
        // millisecond get the same name.
        super(Long.toHexString(System.currentTimeMillis()));
        this.serial = serial;
    }


}
