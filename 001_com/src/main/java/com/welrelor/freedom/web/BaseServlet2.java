/*
 * Servlet entry point for the manage pages. It hands requests to a new ManageAction and publishes
 * the names that ManageAction and the pages share: request parameters, action names and
 * request-attribute keys. init records the configured servlet name in a static field, so the
 * instance initialised last sets the value every caller sees. groupParams and requiredParams are
 * read by fixed index, for example groupParams[1] as the share owner, so reordering them changes
 * which parameter each caller reads.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.EmbeddedDatabase;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class BaseServlet2 extends BaseServlet {
	/**
	 * ManageAction reads these by position: [0] names the group, [1] the share owner, and [2] the
	 * destination parent folder.
	 */
	public final static String[] groupParams = { "GroupName", "shareowner",
			"IDFolderDest" };

	/**
	 * ManageAction reads only [1] (IDFolder), as the folder id that every folder and share action
	 * requires.
	 */
	public final static String[] requiredParams = { "GroupName", "IDFolder",
			"IDShare", "IDFolderDest" };
	/**
	 * Kept in redirect URLs by ManageAction, so a chosen custom page survives the forward to the
	 * group servlet.
	 */
	private static String[] customPageParams = { "CustomPage" };
	public static String servletName;
	public static final String BASE_FOLDER_ATTR = "Base_Folder";

	public static final String MANAGE_SHAREOWNER_ATTR = "Manage_shareowner";

	public static final String MANAGE_GROUPTITLE_ATTR = "Manage_grouptitle";

	public static final String MANAGE_GROUPNAME_ATTR = "Manage_GroupName";

	public static final String MANAGE_GROUP_ATTR = "Manage_Group";

	public static final String NEW_LINK_NAME_PARAM = "newlinkname";

	public final static String SHARE_NAME_PARAM = "sharename";
	public final static String SHARE_OWNER_PARAM = "shareowner";
	public final static String USERS_PARAM = "users";
	public final static String PASSWORD_PARAM = "password";

	public final static String ACCESS_SELECTED = "aselected";
	public final static String ACCESS_PASSWORD = "apassword";
	public final static String ACCESS_PUBLIC = "apublic";
	public final static String ACCESS_ALL = "aall";
	public final static String ACCESS_PARAM = "access";
	public final static String PERMISSION_PARAM_PREFIX = "permission_";

	public final static String NAME_PARAM = "name";

	public final static String ID_SHARE_PARAM = "IDShare";

	public static final String ACTION_UPDATE_SHARE = "UpdateShare";
	public static final String ACTION_VIEW_SHARE = "ViewShare";
	public static final String ACTION_DELETE_SHARE = "DeleteShare";
	public static final String ACTION_NEW_SHARE = "NewShare";
	public static final String ACTION_DELETE = "Delete";
	public static final String ACTION_UPDATE = "Update";
	public static final String ACTION_CREATE_LINK2 = "CreateLink2";
	public static final String ACTION_CREATE_LINK1 = "CreateLink1";
	public static final String ACTION_LINK_WIZARD = "LinkWizard";

	/**
	 * Returns the shared array itself, so a caller that writes into it changes it for every later
	 * request.
	 */
	static String[] getCustomPageParams() {
		return customPageParams;
	}

	private static DomainDao service = EmbeddedDatabase.getSessionManager();

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// super.init runs first so the base class holds the config; the name then goes into a
		// static field shared by all instances.
		servletName = config.getServletName();
	}

	/**
	 * Each call builds a new ManageAction, whose fields hold one request's state: the group, the
	 * current folder and the ids.
	 */
	protected BasePage getHandler() {
		return new ManageAction(this);
	}

}
