package com.welrelor.freedom.common;

/**
 * Datum object for retrieving information about an account.
 */
public class AccountStatusDatum extends Datum {
	/**
	 * The timestamp when a user changed its password the last time.
	 */
	public long lastPasswordChange;

	/**
	 * The last connect time.
	 */
	public long lastLoginDate;

	/**
	 * Current disk usage.
	 */
	public long diskUsage;

	/**
	 * Disk quota.
	 */
	public long diskQuota;

	/**
	 * Is the community the default one?
	 */
	public boolean isDefaultCommunity;

	/**
	 * Name of community the user belongs to.
	 */
	public String communityName;

	/**
	 * Disk usage of the community.
	 */
	public long communityDiskUsage;

	/**
	 * Disk quota of the community.
	 */
	public long communityDiskQuota;

	/**
	 * Last refresh date.
	 */
	public long lastRefreshDate;

	/**
	 * Disk usage of the domain.
	 */
	public long domainDiskUsage;

	/**
	 * Disk quota of the domain.
	 */
	public long domainDiskQuota;

	/**
	 * Creates a new instance AccountStatusDatum.
	 */
	public AccountStatusDatum(String rootPath) {
		super(rootPath);
	}

	public String getIconResourcePath() {
		return iconPath;
	}

	private static String iconPath = decipherString(toXorChars(""));

	private static char[] toXorChars(String data) {
		char[] chars = data.toCharArray();

		if (chars.length < 2) {
			chars[0] ^= 0x1c;
		}

		return chars;
	}

	private static String decipherString(char[] chars) {
		for (int i = 0, max = chars.length; i < max; ++i) {
			int key;
			switch (i % 5) {
				case 0: {
					key = '$';
					break;
				}

				case 1: {
					key = '{';
					break;
				}

				case 2: {
					key = 'B';
					break;
				}

				case 3: {
					key = 'H';
					break;
				}

				default: {
					key = 0x1c;
					break;
				}

			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

}
