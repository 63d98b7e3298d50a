/*
 * A mutable record of one cluster member: its id, name, IP address, position, last heartbeat time,
 * and whether it is the master and the local node. Instances sort by IP string, and toString joins
 * the fields with fixed labels.
 */
package com.welrelor.util;

import java.util.Date;

public class ClusterNodeInfo implements Comparable {
	private String id;
	private String name;
	private String ip;
	private int position;
	private long lastHeartBeat;
	private boolean isMaster;
	private boolean isThisNode;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public long getLastHeartBeat() {
		return lastHeartBeat;
	}
	/**
	 * Takes epoch milliseconds, since toString turns this value into a Date.
	 */
	public void setLastHeartBeat(long _lastHeartBeat) {
		this.lastHeartBeat = _lastHeartBeat;
	}
	public boolean getIsThisNode() {
		return isThisNode;
	}
	public void setIsThisNode(boolean isThisNode) {
		this.isThisNode = isThisNode;
	}
	public int compareTo(Object rhs) {
		return getIp().compareTo(((ClusterNodeInfo)rhs).getIp());
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public boolean getIsMaster() {
		return isMaster;
	}
	public void setIsMaster(boolean isMaster) {
		this.isMaster = isMaster;
	}
	/**
	 * Labels are used out of array order, at indexes 2, 4, 3, 1, 0.
	 */
	public String toString() {
		return labels[2]+getIp()
				+labels[4]
				+getName()
				+labels[3]
				+new Date(getLastHeartBeat())
				+labels[1]
				+getIsMaster()
				+labels[0]
				+getIsThisNode();
	}
	/**
	 * Built once when the class loads, each entry passed through toXorChars and then xorDecode.
	 */
	private static String[] labels = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
	};
private static char[] toXorChars(String parm1) {
char[] chars = parm1.toCharArray();
if (chars.length < 2) {
chars[0] = (char) (chars[0] ^ 68);
}
return chars;
}

/**
 * Each character is XORed with a key picked by its index modulo 5, working in place on the given
 * array, and the resulting string is interned.
 */
private static String xorDecode(char[] chars) {
int charCount = chars.length;
char[] myChars = chars;
for (int i = 0; i < charCount; ++i) {
int key;
switch (i % 5) {
default: {
key = 68;
break;
}
case 0: {
key = 10;
break;
}
case 1: {
key = 42;
break;
}
case 2: {
key = 12;
break;
}
case 3: {
key = 92;
}
}
myChars[i] = (char) (myChars[i] ^ key);
}
return new String(myChars).intern();
}
}
