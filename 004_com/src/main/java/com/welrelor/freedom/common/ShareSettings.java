package com.welrelor.freedom.common;

import java.io.Serializable;

/**
 * Information for both manipulating and displaying ACLs.
 * 
 */
public class ShareSettings implements Serializable {

	/** All access flags set. */
	public static boolean[] ACCESS_FLAGS_ALL = new boolean[8];

	static {
		for (int i = 0; i < 8; i++) {
			ACCESS_FLAGS_ALL[i] = true;
		}
	}

	/**
	 * The permissions held on this object by the current user.
	 */
	public boolean[] accessFlags = new boolean[8];
	/**
	 * The current shares for this object.
	 */
	public ShareData[] shareData;

	/**
	 * The link associated with this share.
	 */
	public LinkData linkData;

	/**
	 * Says whether this object has any shares.
	 * @return true if there are shares
	 */
	public boolean isShared() {
		return shareData != null && shareData.length > 0;
	}

	/**
	 * Says whether this object is part of a link.
	 * 
	 * @return true if linked
	 */
	public boolean isLinked() {
		return linkData != null;
	}
}
