/*
 * Mutable record for one cluster member: id, name, IP, position, last heartbeat time, and whether
 * it is the local node or the master. Instances are ordered by IP string, and toString joins the
 * fields with label strings built when the class loads.
 */
package com.welrelor.util;

import java.util.Date;

public class ClusterNodeInfo implements Comparable {
	private String id;
	private String name;
	private String ip;
	private int position;
	private long lastHeartBeat;

	private boolean isThisNode;
	private boolean isMaster;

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

	public void setLastHeartBeat(long lastHeartBeat) {
		this.lastHeartBeat = lastHeartBeat;
	}

	public boolean getIsThisNode() {
		return isThisNode;
	}

	public void setIsThisNode(boolean isThisNode) {
		this.isThisNode = isThisNode;
	}

	public int compareTo(Object o) {
		return getIp().compareTo(((ClusterNodeInfo) o).getIp());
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
	
	public void setIsMaster(boolean value) {
		isMaster = value;
	}
	
	public String toString() {
		// The heartbeat is shown through new Date, so it is read as milliseconds since the epoch.
		return strings[4]+getIp()+strings[1]+getName()+strings[3]+new Date(getLastHeartBeat())
				+strings[0]+getIsMaster()+strings[2]+getIsThisNode();
	}
	
	private static String[] strings = {
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars("")), 
		decode(toChars(""))
	};
	
	private static char[] toChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length<2) chars[0] ^= 0x79;
		return chars;
	}
	
	/**
	 * Each char is XOR-ed in place with one of five keys chosen by its index mod 5, and the
	 * resulting string is interned.
	 */
	private static String decode(char[] chars) {
		final int len = chars.length;
		for(int i=0; i<len; i++) {
			switch (i%5) {
				case 0: chars[i] ^= 0x70; break;
				case 1: chars[i] ^= 0x5c; break;
				case 2: chars[i] ^= 0x2a; break;
				case 3: chars[i] ^= 0x4e; break;
				default: chars[i] ^= 0x79; break;
			}
		}
		final String str = new String(chars);
		return str.intern();
	}
}
