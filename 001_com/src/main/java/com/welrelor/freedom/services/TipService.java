/*
 * Hands each user a rotating startup tip number, with one sequence for regular tips and one for
 * admin tips, stored in the "StartupTips" preference group through the UserPref service.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerBootstrap;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.UserEntry;

public class TipService implements ModuleLifecycle {
	public static final String SERVICE_NAME = "TipsService";

	ServerContext serviceContext;

	private int tipCount;

	private int adminTipCount;

	public TipService() {
	}

	public void destroy() throws Exception {
	}

	public void init(ServerContext context) throws Exception {
		this.serviceContext = context;
		serviceContext.setOption(SERVICE_NAME, this);
		// The default counts come from the ServerBootstrap version numbers;
		// Web.NumberOfStartupTips and Web.NumberOfStartupAdminTips replace them when those
		// properties are set.
		tipCount = ServerBootstrap.getMinorVersion();
		tipCount = context.getProperties().getInt("Web.NumberOfStartupTips", tipCount);

		adminTipCount = ServerBootstrap.getMajorVersion();
		adminTipCount = context.getProperties().getInt(
						"Web.NumberOfStartupAdminTips", adminTipCount);
	}

	/**
	 * Returns the stored number and saves the next one, wrapping to 0 at tipCount; a missing value
	 * is read as 0. With tipCount 3, a stored 2 returns 2 and saves 0.
	 */
	private int rotateTipNumber(UserEntry e, String pref, int tipCount) throws Exception {
		String s = (String) serviceContext.invokeService("UserPref", "getUserPreference", e, "StartupTips", pref);
		if (s == null)
			s = "0";
		int tipNumber = Integer.parseInt(s);
		int nextTipNumber = tipNumber + 1;
		if (nextTipNumber >= tipCount)
			nextTipNumber = 0;
		s = Integer.toString(nextTipNumber);
		serviceContext.invokeService("UserPref", "setUserPreference", e, "StartupTips", pref, s);
		return tipNumber;
	}

	public int getNextAdminTipNumber(UserEntry e) throws Exception {
		return rotateTipNumber(e, "NextAdmin", adminTipCount);
	}

	public int getNextTipNumber(UserEntry e) throws Exception {
		return rotateTipNumber(e, "Next", tipCount);
	}
}
