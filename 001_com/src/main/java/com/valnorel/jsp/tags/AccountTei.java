/*
 * Declares to the JSP translator the 31 scripting variables that AccountTag publishes. Each is a
 * newly declared NESTED variable, so it is visible only between the tag's start and end.
 * getVariableInfo ignores its TagData and returns the same static array every time. The string
 * constants give other tag classes in this package the same names, but the array spells the names
 * out literally, so a rename must change the array, the constants and AccountTag together.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class AccountTei extends TagExtraInfo implements TeiClasses {

	/**
	 * Each class name must match the object AccountTag stores: Date for the three timestamps,
	 * Boolean for the flags, Long for the quota figures and String for names and links. A mismatch
	 * makes the cast in the generated page code fail.
	 */
	private static VariableInfo vinfo[] = {
			new VariableInfo("account_username", "java.lang.String", true,
					VariableInfo.NESTED),
			new VariableInfo("account_communityname", "java.lang.String", true,
					VariableInfo.NESTED),
			new VariableInfo("account_domainname", "java.lang.String", true,
					VariableInfo.NESTED),
			new VariableInfo("account_fullname", "java.lang.String", true,
					VariableInfo.NESTED),
			new VariableInfo("account_logindate", "java.util.Date", true,
					VariableInfo.NESTED),
			new VariableInfo("account_previouslogindate", "java.util.Date",
					true, VariableInfo.NESTED),
			new VariableInfo("account_lastpasswordchangedate",
					"java.util.Date", true, VariableInfo.NESTED),
			new VariableInfo("account_isadmin", "java.lang.Boolean", true,
					VariableInfo.NESTED),
			new VariableInfo("account_issuperadmin", "java.lang.Boolean", true,
					VariableInfo.NESTED),
			new VariableInfo("account_ismanager", "java.lang.Boolean", true,
					VariableInfo.NESTED),
			new VariableInfo("account_isdefaultcommunity", "java.lang.Boolean",
					true, VariableInfo.NESTED),
			new VariableInfo("account_isfirstlogin", "java.lang.Boolean", true,
					VariableInfo.NESTED),
			new VariableInfo("account_usexmppapplet", "java.lang.Boolean",
					true, VariableInfo.NESTED),
			new VariableInfo("account_linkreload", "java.lang.String", true,
					VariableInfo.NESTED),
			new VariableInfo("account_linkhome", "java.lang.String", true,
					VariableInfo.NESTED),
			new VariableInfo("account_diskusage", "java.lang.Long", true,
					VariableInfo.NESTED),
			new VariableInfo("account_diskquota", "java.lang.Long", true,
					VariableInfo.NESTED),
			new VariableInfo("account_communitydiskusage", "java.lang.Long",
					true, VariableInfo.NESTED),
			new VariableInfo("account_communitydiskquota", "java.lang.Long",
					true, VariableInfo.NESTED),
			new VariableInfo("account_isunlimiteddiskquota", "java.lang.Boolean",
					true, VariableInfo.NESTED),
			new VariableInfo("account_isunlimitedcommunitydiskquota",
					"java.lang.Boolean", true, VariableInfo.NESTED),
			new VariableInfo("account_linkupdatepreferences", "java.lang.String",
					true, VariableInfo.NESTED),
			new VariableInfo("account_linkeditpreferences", "java.lang.String",
					true, VariableInfo.NESTED),
			new VariableInfo("account_linklogout", "java.lang.String", true,
					VariableInfo.NESTED),
			new VariableInfo("account_linkupdatepassword", "java.lang.String",
					true, VariableInfo.NESTED),
			new VariableInfo("account_linkgetnotifications",
					"java.lang.String", true, VariableInfo.NESTED),
			new VariableInfo("account_linkeditpersonalinfo",
					"java.lang.String", true, VariableInfo.NESTED),
			new VariableInfo("account_linkviewlicense", "java.lang.String",
					true, VariableInfo.NESTED),
			new VariableInfo("account_linkviewnextstartuptip",
					"java.lang.String", true, VariableInfo.NESTED),
			new VariableInfo("account_linkviewxmppappletpage",
					"java.lang.String", true, VariableInfo.NESTED),
			new VariableInfo("account_linkviewannouncements",
					"java.lang.String", true, VariableInfo.NESTED)

	};

	/**
	 * AccountTag writes this prefix as the literal "account_" rather than using this field, so the
	 * two must be kept in step by hand.
	 */
	private static final String nameBase = "account" + "_";

	/**
	 * These constants are package-private, so only classes in this package can read them; for
	 * example, DISK_QUOTA resolves to "account_diskquota".
	 */
	static final String DOMAINNAME = nameBase + "domainname",
			LINK_VIEW_ANNOUNCEMENTS = nameBase + "linkviewannouncements",
			LINK_VIEW_XMPP_APPLET_PAGE = nameBase + "linkviewxmppappletpage",
			LINK_VIEW_NEXT_STARTUP_TIP = nameBase + "linkviewnextstartuptip",
			LINK_VIEW_LICENSE = nameBase + "linkviewlicense",
			LINK_GET_NOTIFICATIONS = nameBase + "linkgetnotifications",
			LINK_UPDATE_PASSWORD = nameBase + "linkupdatepassword",
			LINK_LOGOUT = nameBase + "linklogout",
			LINK_UPDATE_PREFS = nameBase + "linkupdatepreferences",
			LINK_EDIT_PREFS = nameBase + "linkeditpreferences",
			LINK_EDIT_PERSONAL_INFO = nameBase + "linkeditpersonalinfo",
			IS_UNLIMITED_COMMUNITY_DISK_QUOTA = nameBase
					+ "isunlimitedcommunitydiskquota",
			COMMUNITY_DISK_QUOTA = nameBase + "communitydiskquota",
			COMMUNITY_DISK_USAGE = nameBase + "communitydiskusage",
			IS_UNLIMITED_DISK_QUOTA = nameBase + "isunlimiteddiskquota",
			USE_XMPP_APPLET = nameBase + "usexmppapplet",
			DISK_QUOTA = nameBase + "diskquota",
			DISK_USAGE = nameBase + "diskusage",
			LINK_HOME = nameBase + "linkhome",
			LINK_RELOAD = nameBase + "linkreload",
			PASSWORD_CHANGED = nameBase + "lastpasswordchangedate", //This is set to LAST PASSWORD CHANGEDATE!
			PREVIOUSLY_LOGGED_IN = nameBase + "previouslogindate",
			CURRENTLY_LOGGED_IN = nameBase + "logindate",
			IS_FIRST_LOGIN = nameBase + "isfirstlogin",
			IS_DEFAULT_COMMUNITY = nameBase + "isdefaultcommunity",
			IS_MANAGER = nameBase + "ismanager",
			IS_SUPERADMIN = nameBase + "issuperadmin",
			IS_ADMIN = nameBase + "isadmin",
			NAME = nameBase + "fullname",
			COMMUNITYNAME = nameBase + "communityname",
			USERNAME = nameBase + "username";

	/**
	 * The TagData argument is never consulted, so every use of the tag declares the same variables
	 * whatever its attributes are.
	 */
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
}
