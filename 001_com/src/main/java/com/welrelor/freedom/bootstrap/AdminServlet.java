/*
 * Servlet entry point for administration requests: GET and POST both construct an AdminRequest,
 * whose constructor does all the work and writes the whole response. init takes the server context
 * from ServiceRegistry and derives the security manager and logger from it before calling
 * super.init. AdminRequest reaches all three through the package-private getters.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.LeveledLogger;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminServlet extends HttpServlet
{
	private final static String DATE_FORMAT_PATTERN="yyyyMMdd_HHmm";

	private final static String ACTION_MAIN_GC="main_gc";
	private final static String ACTION_MAIN_I18N_RELOAD="main_i18nreload";
	private final static String ACTION_MAIN_EL="main_el";
	private final static String ACTION_MAIN_TEST="main_test";
	private final static String ACTION_USER_RECREATE_DIRECTORY="user_recreateuserdirectory";
	private final static String ACTION_USER_DELETE_DOMAIN="user_deletedomain";
	private final static String ACTION_USER_CREATE_DOMAIN="user_createdomain";
	private final static String ACTION_USER_CREATE_COMMUNITY="user_createcommunity";
	private final static String ACTION_USER_DELETE="user_deleteuser";
	private final static String ACTION_USER_CREATE="user_createuser";
	private final static String ACTION_USER_AUTHENTICATE="user_authenticate";
	private final static String ACTION_IM_SEND_BROADCAST="im_sendbroadcast";
	private final static String ACTION_IM_SEND_ALERT="im_sendalert";
	private final static String ACTION_MBOARD_POST="mboard_post";
	private final static String ACTION_CALENDAR_CREATE_CALENDAR="calendar_createcalendar";
	private final static String ACTION_CALENDAR_CREATE_EVENT="calendar_createevent";
	private final static String ACTION_CALENDAR_CREATE_TASK="calendar_createtask";
	private final static String ACTION_MAIL_CREATE_FILTER="mail_createfilter";
	private final static String ACTION_MAIL_ADD_FILTER_ACTION="mail_addfilteraction";
	private final static String ACTION_MAIL_ADD_FILTER_MATCH="mail_addfiltermatch";
	private final static String ACTION_MAIL_CREATE_FOLDER="mail_createfolder";
	private final static String ACTION_FILE_CREATE_FOLDER="file_createfolder";
	/**
	 * All three fields are set once in init and are shared by every request thread afterwards.
	 */
	private LeveledLogger logger;
	private DomainDao userManager;
	private ServerContext serviceContainer;

	
	/**
	 * The handler is never used after construction, because the constructor has already written
	 * the response by the time it returns.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
        AdminRequest handler=new AdminRequest(this,req,resp);
	} 
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
        AdminRequest handler=new AdminRequest(this,req,resp);
	}

	/* (non-Javadoc)
		 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
		 */
		public void init(ServletConfig config) throws ServletException
		{
			// The service container must be assigned first, because the user manager and logger
			// are both obtained from it.
			this.serviceContainer=ServiceRegistry.getContext();
			this.userManager=this.serviceContainer.getSecurityManager();
			this.logger=this.serviceContainer.getLogger();
			super.init(config);
		}

	LeveledLogger getLogger()
	{
		return this.logger;
	}

	ServerContext getServiceContainer()
	{
		return serviceContainer;
	}
	/**
	 * Returns the security manager from the service container, which AdminRequest uses for user,
	 * domain and community lookups.
	 */
	DomainDao getUserManager()
	{
		return userManager;
	}
}
