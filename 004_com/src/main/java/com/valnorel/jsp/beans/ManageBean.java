/*
 * canLink allows linking only when the cluster DirectoryConfig reports itself as not enabled.
 */
package com.valnorel.jsp.beans;

import com.welrelor.cluster.DirectoryConfig;

public class ManageBean
{
	public boolean canLink()
	{
		return !DirectoryConfig.getInstance().isEnabled();
	}
}
