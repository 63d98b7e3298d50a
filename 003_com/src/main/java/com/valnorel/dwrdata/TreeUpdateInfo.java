/*
 * Gathers NodeUpdateInfo entries in a list and holds the shared static toggleFlag.
 */
package com.valnorel.dwrdata;

import java.util.ArrayList;
import java.util.List;

public class TreeUpdateInfo
{
	public void addNodeInfo(NodeUpdateInfo x)
	{
		uinfo.add(x);
	}
	
	public List getUinfo() {
		return uinfo;
	}

	List uinfo = new ArrayList();
	public static boolean toggleFlag;
	
}
