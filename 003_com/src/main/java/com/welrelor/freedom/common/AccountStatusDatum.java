/*
 * Plain holder for an account's status figures, which a Datum subclass exposes with a fixed icon
 * path: password-change, login and refresh times, disk use and quota at account, community and
 * domain level, and the community name.
 */
package com.welrelor.freedom.common;

public class AccountStatusDatum extends Datum {
	
	public long lastPasswordChange;
	public long lastLoginDate;
	public long diskUsage;
	public long diskQuota;
	public long communityDiskUsage;
	public long communityDiskQuota;
	public long domainDiskUsage;
	public long domainDiskQuota;
	public long lastRefreshDate;
	public boolean isDefaultCommunity;
	public String communityName;

	/**
	 * Built once at class load and returned by getIconResourcePath.
	 */
	private static String iconPath = unscrambleString(toScrambledChars(""));

	public AccountStatusDatum(String name) {
		super(name);
	}

	@Override
	public String getIconResourcePath() {
		return iconPath;
	}

	private static char[] toScrambledChars(String chars) {
		char[] ar = chars.toCharArray();
		if (ar.length < 2) {
			ar[0] = (char)(ar[0] ^ 71);
		}
		return ar;
	}

	/**
	 * XORs each char with a mask picked by position modulo 5 (106, 48, 9, 55, 71), then interns
	 * the result; toScrambledChars XORs a one-character input with 71 first.
	 */
	private static String unscrambleString(char[] chars) {
		char[] r = chars;
		char mask;
		int len = r.length;
		for (int i = 0 ; i < len ; i++) {
			char c = r[i];
			switch (i % 5) {
				case 0:
					mask = 106;
					break;
				case 1:
					mask = 48;
					break;
				case 2:
					mask = 9;
					break;
				case 3:
					mask = 55;
					break;
				default:
					mask = 71;
					break;
			}
			c = (char)(c ^ mask);
			r[i] = c;
		}
		return new String(r).intern();
	}

}
