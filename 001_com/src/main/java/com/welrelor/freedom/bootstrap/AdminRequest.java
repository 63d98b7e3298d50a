/*
 * Handles one administrative HTTP request entirely inside its constructor. It sets no-cache
 * headers, buffers an HTML page in memory, loads the admin account with the "pwd" parameter, then
 * dispatches on the lower-cased "action" parameter to one private handler that appends a result
 * paragraph. Handlers read parameters through getParameter2 and resolve the target domain and user
 * with resolveDomain, resolveDomainId and resolveUserContext, and most of them call named services
 * through the servlet's service container. On success the buffered page is copied to the response;
 * on any Throwable an HTTP 500 page with the escaped message is written instead, and the service
 * container is shut down afterwards in both cases.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.LicensedUserQuery;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.datum.DatumFactory;
import com.welrelor.freedom.model.CalendarEvent;
import com.welrelor.freedom.model.CommunityFolder;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.Contact2;
import com.welrelor.freedom.model.FolderDescriptor;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.MailFilterGroup;
import com.welrelor.freedom.model.MessageBoard;
import com.welrelor.freedom.model.NamedObjectNotFoundException;
import com.welrelor.freedom.model.RuleMatcher;
import com.welrelor.freedom.model.Session2;
import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.services.AntiSpamService;
import com.welrelor.freedom.services.VirusScanner;
import com.welrelor.freedom.support.VCardConverter;
import com.welrelor.mail.daemon.MailServer;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.util.StreamCopier;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class AdminRequest
{
	/**
	 * Writes into an in-memory StringWriter, not the response, so nothing reaches the client until
	 * the success path copies it out.
	 */
	PrintWriter out;
	HttpServletResponse response;
	HttpServletRequest request;
	private final AdminServlet servlet;
	/**
	 * Admin account loaded in the constructor; createUser uses its domain id for the user class
	 * lookup.
	 */
	UserAccount session;
	/**
	 * Holds whatever Messages.getUserLanguage returned for the admin entry; createUser passes it
	 * as the first argument of lookupOrFallback.
	 */
	String domainPath;
	/**
	 * Admin UserEntry, passed as the caller to domain-wide services such as addDomain, addUser and
	 * the XMPP calls.
	 */
	UserEntry context;
	
	AdminRequest(AdminServlet adminServlet, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{		
		super();
		servlet=adminServlet;
		this.request=req;
		this.response=resp;
        // Headers are set before the try block, so the success page and the error page both carry
        // them.
        resp.setContentType("text/html; charset=UTF-8");
        resp.setHeader("Expires", "0");
        resp.setHeader("Cache-Control", "no-cache, no-store, private, must-revalidate, proxy-revalidate");        
        resp.setHeader("Pragma", "no-cache");
        
        // Buffering lets the catch block still set status 500 and write a fresh page, because the
        // response writer is untouched until the copy step.
        StringWriter sw=new StringWriter();
        out=new PrintWriter(sw);
		out.write("<html><head><title>ValnoRel Administration</title></head>"+"<body><h2>ValnoRel Administration</h2>["+new java.util.Date()+"]<br>");
		try
		{
			// Both parameters are required; a missing or empty one throws "Missing parameter: ..."
			// and ends in the 500 page below.
			String pwd=this.getParameter2("pwd",true);
			// Lower-casing makes the match case-insensitive, e.g. "MAIN_GC" runs
			// runGarbageCollection.
			String action=this.getParameter2("action",true).toLowerCase();
	        // While VirusScanner.scanAllowed is false, only these four actions pass; any other
	        // calls VCardConverter.fail with 19 before the admin account is loaded.
	        if(!VirusScanner.scanAllowed && !action.equals("main_i18nreload")
	        			&& !action.equals("main_test")&& !action.equals("main_el")&& !action.equals("user_recreateuserdirectory"))
	        	VCardConverter.fail( 19);
			// This has to precede dispatch, because context and domainPath are derived from the
			// loaded account.
			session=servlet.getUserManager().loadUser(new UserEntry(UserAccount.getAdminLogin(),pwd,UserDomain.getCurrentId()));
			context=session.getUserEntry();
			domainPath=Messages.getUserLanguage(context);
			if (action.equals("main_gc"))
			{
				runGarbageCollection();
			}
			else if (action.equals("main_i18nreload"))
			{
				reloadI18n();
			}
			else if (action.equals("user_createuser"))
			{
				createUser();
			}
			else if (action.equals("user_deleteuser"))
			{
				deleteUser();
			}
			else if (action.equals("user_deletedomain"))
			{
				deleteDomain();
			}
			else if (action.equals("user_createcommunity"))
			{
				createCommunity();
			}
			else if (action.equals("user_createdomain"))
			{
				createDomain();
			}
			else if (action.equals("user_authenticate"))
			{
				authenticateUser();
			}
			else if (action.equals("im_sendbroadcast"))
			{
				sendBroadcast();
			}
			else if (action.equals("im_sendalert"))
			{
				sendAlert();
			}
			else if (action.equals("mboard_post"))
			{
				postToMessageBoard();
			}
			else if (action.equals("calendar_createcalendar"))
			{
				createCalendar();
			}
			else if (action.equals("file_createfolder"))
			{
				createFileFolder();
			}
			else if (action.equals("mail_createfilter"))
			{
				createMailFilter();
			}
			else if (action.equals("mail_addfilteraction"))
			{
				addMailFilterAction();
			}
			else if (action.equals("mail_addfiltermatch"))
			{
				addMailFilterMatch();
			}
			else if (action.equals("mail_createfolder"))
			{
				createMailFolder();
			}
			else if (action.equals("calendar_createevent"))
			{
				createCalendarEvent();
			}
			else if (action.equals("calendar_createtask"))
			{
				createCalendarTask();
			}
			else if (action.equals("main_test"))
			{
				runMailTest();
			}
			else if (action.equals("main_el"))
			{
				resetLimits();
			}
			else if (action.equals("user_recreateuserdirectory"))
			{
				recreateUserDirectory();
			}
			else
			{
				// An unrecognised action becomes an exception, so the client sees "Unknown action:
				// xyz" on the 500 page.
				throw new Exception("Unknown action: "+action);
			}
			// Finish html
			out.write("</body></html>");
			// Flushing and closing the PrintWriter first ensures every buffered write is in sw
			// before it is read.
			out.flush();
			out.close();
			StringReader input=new StringReader(sw.toString());
			StreamCopier copier=StreamCopier.getInstance(); 
			copier.copy(input,resp.getWriter());
		}
		catch (Throwable t)
		{
			try
			{
				// Re-initialisation failures are only logged at level 0, so the original error is
				// still logged and reported.
				servlet.getServiceContainer().initialize();
			}
			catch (Throwable ignore) 
			{
				servlet.getLogger().log(0,ignore);
			}
			servlet.getServiceContainer().logError(t);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// Now returning a readable error to the client
			PrintWriter original=new PrintWriter(resp.getWriter());
			original.println("<html><head><title>ValnoRel Administration - Error</title></head><body>");
			original.println("<h2>ValnoRel Administration</h2>"+"["+new java.util.Date().toString()+"]<br>"+ " The following error has occurred while processing your request:<br>");
			// escapeHtml returns null for a null message, and string concatenation then shows the
			// text "null".
			original.println("<p align=center><font color=#FF0000>"+escapeHtml(t.getMessage())+"</font></p>");
			original.println("</body></html>");
			// The return still runs the finally block, so shutdown happens on the error path too.
			return;
		}
		finally
		{
			try
			{
				// Runs after both the success copy and the error page; a failing shutdown is
				// logged and swallowed so it cannot mask the response.
				servlet.getServiceContainer().shutdown();
			}
			catch (Throwable ignore)
			{
				servlet.getLogger().log(0,ignore);
			}
		}
	}
	private void recreateUserDirectory() throws Exception
	{
		// user_recreateuserdirectory
		long domainId=resolveDomainId();
		// The domain id comes from the "domain" parameter, or the current domain when that is
		// absent, and is boxed as a Long for the service call.
		servlet.getServiceContainer().invokeService("ContactsService","recreateUserDirectoryForDomain",context,new Long(domainId));
	}
	/**
	 * These are static fields, so the values set here stay in effect for every later request in
	 * the same class loader, including the scanAllowed check in the constructor.
	 */
	private void resetLimits() throws Exception
	{
		VirusScanner.scanAllowed=false;
		AntiSpamService.unlimitedAccess=false;
		AntiSpamService.deadline=1000;
		LicensedUserQuery.licenseChecked=true;
		DatumFactory.maxValue=1000;
	}
	private void runMailTest() throws Exception
	{
		// The result is discarded; only an exception from the lookup changes the outcome, turning
		// it into the 500 page.
		MailServer.getInstance().database.getMailExchangers("testdomain.example");
	}
	/**
	 * Builds a CalendarEvent from "title", optional "notes", "location" and "due" for the user
	 * named by "username" and saves it into the named calendar.
	 */
	private void createCalendarTask() throws Exception
	{
		String calendarName=this.getRequiredParameter("calendarname");
		UserEntry user=this.resolveUserContext();
		CalendarEvent task=new CalendarEvent(this.getRequiredParameter("title"));
		task.description=this.getParameter2("notes",false);
		task.location=this.getParameter2("location",false);
		String dueTime=this.getParameter2("due",false);
		// "due" is read once to test for presence and again through parseDateParam; when it is
		// set, endTime gets the due time and the deleted flag is raised, and that flag later
		// decides whether the due time is printed.
		if (dueTime!=null && dueTime.length()>0)
		{
			task.endTime=this.parseDateParam("due");
			task.deleted=true;
		}
		// Tasks always get priority 2, whereas createCalendarEvent sets 1 only for full-day events
		// and otherwise leaves it unchanged.
		task.priority=2;
		
		// The calendar is looked up by name, and its getContent value is used as the calendar id
		// passed to saveEvent.
		TreeNode calEntry=(SharedCalendar)servlet.getServiceContainer().invokeService("CalendarService","getCalendarByName",user,calendarName);

		servlet.getServiceContainer().invokeService("CalendarService","saveEvent",user,new Long(calEntry.getContent()),task);
		String output="<p>Event saved in calendar "+escapeHtml(calendarName)+".";
		if (task.deleted)
		{
			output+="Due time:"+new java.util.Date(task.endTime)+'.';
		}
		output+="</p>";
		out.write(output);
	}
	/**
	 * Both "start" and "stop" are required and parsed with the same yyyyMMdd_HHmm pattern.
	 */
	private void createCalendarEvent() throws Exception
	{
		String calendarName=this.getRequiredParameter("calendarname");
		String eventName=this.getRequiredParameter("title");
		String location=this.getParameter2("location",false);
		String notes=this.getParameter2("notes",false);
		long startTime=this.parseDateParam("start");
		long stopTime=this.parseDateParam("stop");
		String fullDay=this.getParameter2("fullday",false);
		UserEntry user=this.resolveUserContext();
		CalendarEvent event=new CalendarEvent(eventName);
		event.startTime=startTime;
		event.endTime=stopTime;
		event.description=notes;
		event.location=location;
		// The full-day flag is matched case-insensitively, so "TRUE" and "true" both set priority
		// 1 and any other value leaves it unchanged.
		if (fullDay!=null && fullDay.toLowerCase().equals("true"))
		{
			event.priority=1;
		}
		TreeNode calEntry=(SharedCalendar)servlet.getServiceContainer().invokeService("CalendarService","getCalendarByName",user,calendarName);

		servlet.getServiceContainer().invokeService("CalendarService","saveEvent",user,new Long(calEntry.getContent()),event);
		out.write("<p>Event saved in calendar "+escapeHtml(calendarName)+". Start time="+new java.util.Date(startTime)+" - Stop time="+new java.util.Date(stopTime)+".</p>");
	}
	/**
	 * SimpleDateFormat uses the default time zone and is lenient by default, so out-of-range
	 * fields roll over (month 13 becomes January of the following year), while text that does not
	 * fit the pattern throws ParseException.
	 */
	private long parseDateParam(String param) throws Exception
	{
		String parameter=this.getRequiredParameter(param);
		java.text.SimpleDateFormat formatter=new java.text.SimpleDateFormat("yyyyMMdd_HHmm");
		java.util.Date parsingDate=formatter.parse(parameter);
		return parsingDate.getTime();
	}
	/**
	 * Maps the "filteraction" keyword to a numeric action type, e.g. "MoveToBoard" lower-cases to
	 * "movetoboard" and gives 5, which then requires "destination".
	 */
	private void addMailFilterAction() throws Exception
	{
		String mailFilterName=this.getRequiredParameter("filtername");
		UserEntry user=this.resolveUserContext();
		String actionType=this.getRequiredParameter("filteraction").toLowerCase();
		// Only delete and markread clear this flag; every other recognised action needs the
		// "destination" parameter, stored as the descriptor's title.
		boolean needsDestination=true;
		int actionTypeId=0;
		if (actionType.equals("delete"))
		{
			actionTypeId=4;
			needsDestination=false;
		}		
		else if (actionType.equals("markread"))
		{
			actionTypeId=3;
			needsDestination=false;
		}
		else if (actionType.equals("copy"))
		{
			actionTypeId=2;
		}
		else if (actionType.equals("move"))
		{
			actionTypeId=1;
		}
		else if (actionType.equals("copytoboard"))
		{
			actionTypeId=6;
		}
		else if (actionType.equals("movetoboard"))
		{
			actionTypeId=5;
		}
		else if (actionType.equals("copytofiles"))
		{
			actionTypeId=8;
		}
		else if (actionType.equals("movetofiles"))
		{
			actionTypeId=7;
		}
		else if (actionType.equals("forward"))
		{
			actionTypeId=9;
		}
		else
		{
			throw new LocalizedException("Invalid parameter: "+actionType);
		}
		FolderDescriptor addedAction=new FolderDescriptor(actionTypeId);
		if (needsDestination)
		{
			String destinationPath=this.getRequiredParameter("destination");
			addedAction.setTitle(destinationPath);
		}
		// The filter is found by name, and its getContent value identifies it to
		// saveMailFilterAction.
		MailFilterGroup groupEntry=(MailFilterGroup)servlet.getServiceContainer().invokeService("MailService","getMailFilterbyName",user,mailFilterName);
		servlet.getServiceContainer().invokeService("MailService","saveMailFilterAction",user,new Long(groupEntry.getContent()),addedAction);
		out.write("<p>Mail filter action added to filter "+escapeHtml(mailFilterName)+"</p>");
	}
	/**
	 * Field keywords map to ids as follows: from 0, tocc 1, subject 2, body 3; anything else
	 * throws LocalizedException before "pattern" is read.
	 */
	private void addMailFilterMatch() throws Exception
	{
		String mailFilterName=this.getRequiredParameter("filtername");
		UserEntry user=this.resolveUserContext();
		String matchField=this.getRequiredParameter("field").toLowerCase();
		int fieldId=0;
		if (matchField.equals("tocc"))
		{
			fieldId=1;
		}
		else if (matchField.equals("from"))
		{
			fieldId=0;
		}
		else if (matchField.equals("body"))
		{
			fieldId=3;
		}
		else if (matchField.equals("subject"))
		{
			fieldId=2;
		}
		else
		{
			throw new LocalizedException("Invalid parameter: "+matchField);
		}

		String pattern=this.getRequiredParameter("pattern");
		// The pattern text is handed to RuleMatcher as received, without escaping or validation
		// here.
		RuleMatcher addedMatch=new RuleMatcher(pattern,fieldId);

		MailFilterGroup groupEntry=(MailFilterGroup)servlet.getServiceContainer().invokeService("MailService","getMailFilterbyName",user,mailFilterName);

		servlet.getServiceContainer().invokeService("MailService","saveMailFilterMatch",user,new Long(groupEntry.getContent()),addedMatch);
		out.write("<p>Mail filter match added to filter "+escapeHtml(mailFilterName)+"</p>");
	}
	private void createMailFilter() throws Exception
	{
		String name=this.getRequiredParameter("name");
		UserEntry user=this.resolveUserContext();
		MailFilterGroup group=new MailFilterGroup(name);
		servlet.getServiceContainer().invokeService("MailService","saveMailFilter",user,group);
		out.write("<p>Mail filter "+escapeHtml(name)+" created</p>");

	
	}
	private void createFileFolder() throws Exception
	{
		String path=this.getRequiredParameter("path");
		UserEntry user=this.resolveUserContext();
			// Prefixes the localised "filefolder" label, or "Files" when there is none, so path
			// "a/b" becomes "Files/a/b" before it is converted to a virtual path.
			String translated=Messages.lookupOrDefault(Messages.getUserLanguage(user),"filefolder","Files")+'/'+path;
			// Convert into virtual
			String vpath=(String)servlet.getServiceContainer().invokeService("FileSystemService","convertNamedPathToVpath",user,translated);
			// A null conversion result means the named path could not be resolved, and it is
			// reported with the caller's path rather than the prefixed one.
			if (vpath==null)
			{
				throw new NamedObjectNotFoundException(path);
			}
			// The folder is created directly in the resource store on behalf of the account found
			// for the resolved user.
			UserAccount domainUser=servlet.getUserManager().findUserByInfo(user);
			servlet.getServiceContainer().getResourceStore().createFolder(domainUser,vpath);
			out.write("<p>File folder "+escapeHtml(path)+" created</p>");

	}
	private void createMailFolder() throws Exception
	{
		String path=this.getRequiredParameter("path");
		UserEntry user=this.resolveUserContext();
		servlet.getServiceContainer().invokeService("MailService","makeNewFolder",user,path,Boolean.FALSE);			
		out.write("<p>Mail folder "+escapeHtml(path)+" created</p>");

	}
	private void createCalendar() throws Exception
	{
		String name=this.getRequiredParameter("name");
		UserEntry user=this.resolveUserContext();
			SharedCalendar shared=new SharedCalendar(name);
			servlet.getServiceContainer().invokeService("CalendarService","createCalendar",user,shared);
			out.write("<p>Calendar "+escapeHtml(name)+" created</p>");
	}
	private void postToMessageBoard() throws Exception
	{
		String messageboard=this.getRequiredParameter("messageboardname");
		String subject=this.getRequiredParameter("subject");
		String body=this.getRequiredParameter("body");
		UserEntry user=this.resolveUserContext();
			// Get id
			Long id=(Long)servlet.getServiceContainer().invokeService("MessageBoardService","getMessageBoardId",user,messageboard);
			// Post
			MessageBoard message=new MessageBoard();
			message.body=body;
			// The "subject" parameter is stored in the message's sender field, and "body" goes
			// into body.
			message.sender=subject;
			servlet.getServiceContainer().invokeService("MessageBoardService","postMessage",user,id,message);
			out.write("<p>Message posted to message board "+escapeHtml(messageboard)+"</p>");
	}
	private void createDomain() throws Exception
	{
		String domain=this.getRequiredParameter("domain");
		String pwd=this.getRequiredParameter("adminpassword");
		Session2 se=new Session2();
		// The disk quota (-1 when the parameter is absent) is stored through setEndTime, and the
		// domain name through setName.
		se.setEndTime(this.parseDiskQuota());
		se.setName(domain);
		// Create domain and account
		servlet.getServiceContainer().invokeService("CommunityManagerService","addDomain",context,se,pwd);
		out.write("<p>Domain "+escapeHtml(domain)+" created with admin account</p>");
	}
	private void sendAlert() throws Exception
	{
		String message=this.getRequiredParameter("message");
		String username=this.getRequiredParameter("username");
		String domain=this.resolveDomain();
		String code=this.getParameter2("alertcode",false);
			// The XMPP service returns a Boolean; false is turned into an exception so the client
			// gets the 500 page. "alertcode" may be null when it is absent.
			boolean sent=((Boolean)servlet.getServiceContainer().invokeService("XMPP","sendSystemMessage",context,username,domain,message,code)).booleanValue();
			if (sent)
			{
				out.write("<p>Alert sent to "+escapeHtml(username)+'@'+escapeHtml(domain)+"</p>");
			}
			else
			{
				throw new Exception("Could not deliver alert to "+username+'@'+domain);
			}

	}
	private void sendBroadcast() throws Exception
	{
		String message=this.getRequiredParameter("message");
		String domain=this.getParameter2("domain",false);

		// With a non-empty "domain", the domain id is used to look up the sending user via
		// findUserById; otherwise the message goes to all domains as the admin context.
		if (domain!=null && domain.length()>0)
		{		
			// Send to one domain
			long domainId=servlet.getUserManager().getIdByName(domain);
			UserEntry user=servlet.getUserManager().findUserById(domainId).getUserEntry();
			servlet.getServiceContainer().invokeService("XMPP","sendMessageToDomain",user,message);
			out.write("<p>Message sent to all online users in domain "+escapeHtml(domain)+"</p>");
		}
		else
		{
			// Send to all domains
			servlet.getServiceContainer().invokeService("XMPP","sendMessageToAllDomains",context,message);
			out.write("<p>Message sent to all online users in all domains</p>");
		}
	}
	private void createCommunity() throws Exception
	{
		String managerUsername=this.getRequiredParameter("managerusername");
		String domain=this.resolveDomain();
		// resolveDomain and resolveDomainId both read the same "domain" parameter, so the printed
		// name and the stored id refer to the same domain.
		long domainId=this.resolveDomainId();

		String communityName=this.getRequiredParameter("communityname");
			// Create community
			CommunityFolder community=new CommunityFolder();
			community.setName(communityName);
			// The domain id is stored via setExpires, the quota via setJoined and the manager
			// username via setDescription.
			community.setExpires(domainId);
			community.setJoined(this.parseDiskQuota());
			community.setDescription(managerUsername);
			community=(CommunityFolder)servlet.getServiceContainer().invokeService("CommunityManagerService","addCommunity",context,community);
			// Return
			out.write("<p>Community "+escapeHtml(communityName)+" created in domain "+escapeHtml(domain)+"</p>");

	}
	/**
	 * Absent "diskquota" yields -1; "diskquota=500" yields 500, and an empty value is passed as ""
	 * to Long.parseLong, which throws and becomes the invalid-format error.
	 */
	private long parseDiskQuota() throws Exception
	{
		String diskQuota=this.getParameter2("diskquota",false);
		long diskQuotaLong=-1;
		if (diskQuota!=null)
		{
			try
			{
				diskQuotaLong=Long.parseLong(diskQuota);
			}
			catch (NumberFormatException nfe)
			{
				throw new Exception ("Invalid number format for parameter diskquota: "+diskQuota);
			}
		}

		return diskQuotaLong;
	}
	private void authenticateUser() throws Exception
	{
		String username=this.getRequiredParameter("username");
		String password=this.getRequiredParameter("password");
		String domain=this.resolveDomain();

		// Any failure from updateDomain is caught here, so the request still completes normally,
		// but with status 403 and a failure paragraph instead of the 500 page.
		try
		{
			servlet.getUserManager().updateDomain(username,password,domain,request.getRemoteAddr());
			out.write("<p>User "+escapeHtml(username)+'@'+escapeHtml(domain)+" authenticated</p>");
		}
		catch (Exception e)
		{
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			out.write("<p>User "+escapeHtml(username)+'@'+escapeHtml(domain)+" AUTHENTICATION FAILED</p>");
		}
	}
	private void createUser() throws Exception
	{
		String username=this.getRequiredParameter("username");
		String password=this.getRequiredParameter("password");
		String domain=this.resolveDomain();
		long domainId=this.resolveDomainId();

		String communityName=this.getRequiredParameter("communityname");
			// Check if a translation is available
			communityName=Messages.lookupOrFallback(domainPath,"community",communityName);

			// Get other parameters
			String firstName=this.getParameter2("firstname",false);
			String middleName=this.getParameter2("middlename",false);
			String lastName=this.getParameter2("lastname",false);
			// An empty "firstname" is replaced by the username, whereas an absent one stays null
			// and is saved as null below.
			if (firstName!=null && firstName.length()==0)
			{	
				firstName=username;		
			}
			// Create user
			Contact2 contact=new Contact2();
			// The quota goes in via setLastContact, the password via setEmail, the username via
			// setName and the domain id via setLastSeen.
			contact.setLastContact(this.parseDiskQuota());
			contact.setEmail(password);
			contact.setName(username);
			contact.setLastSeen(domainId);
			// Get class
			String userClassStr=this.getParameter2("userclass",false);
			long classKey=0;
			// With no "userclass" the class key defaults to 89; otherwise the localised class name
			// is looked up in the admin session's domain, not the target domain.
			if (userClassStr==null)
			{
				classKey=89;
			}
			else
			{
					// Look up the user class by its name
					userClassStr=Messages.lookupOrFallback(Messages.getUserLanguage(context),"userclass",userClassStr);
					TreeNode classEntry=servlet.getUserManager().findByCommunityAndName(session.getDomainId(),userClassStr);
					if (classEntry==null)
					{
						throw new NamedObjectNotFoundException(userClassStr);
					}
					classKey=classEntry.getContent();
			}
			contact.setRecordType(classKey);

			// Search community
			PersistentObject communityEntry=servlet.getUserManager().findCommunityByName(communityName,domainId);
			// Create user
			TreeNode userEntry=(Contact2)servlet.getServiceContainer().invokeService("CommunityManagerService","addUser",context,contact,new Long(communityEntry.getId()));
			// Reload AC
			servlet.getServiceContainer().reload();
			UserEntry user=servlet.getUserManager().findUserByKey(userEntry.getContent()).getUserEntry();
			Contact personal=(Contact)servlet.getServiceContainer().invokeService("ContactsService","getPersonalContact",user);
			// Name
			personal.setAttribute("first",firstName);
			personal.setAttribute("middle",middleName);
			personal.setAttribute("last",lastName);
			servlet.getServiceContainer().invokeService("ContactsService","savePersonalContact",user,personal);
			// Return
			out.write("<p>User "+escapeHtml(username)+'@'+escapeHtml(domain)+" created</p>");

	}
	private void deleteDomain() throws Exception
	{
		// user_deletedomain
		long domainId=this.resolveDomainId();

			UserDomain del=servlet.getUserManager().findUserDomainByKey(domainId);
			// The name is read before saveUserDomain is called so that the confirmation can show
			// it.
			String domainname=del.getName();
			servlet.getUserManager().saveUserDomain(del);
			// Return
			out.write("<p>Domain "+escapeHtml(domainname)+" removed</p>");
	}
	private void deleteUser() throws Exception
	{
		String username=this.getRequiredParameter("username");
		String domain=this.resolveDomain();
		long domainId=this.resolveDomainId();

			// The account is found by login within the domain given by the "domain" parameter or
			// by the current domain.
			UserAccount del=servlet.getUserManager().findUserByLogin(username,domainId);
			servlet.getUserManager().saveUser(del);
			// Return
			out.write("<p>User "+escapeHtml(username)+'@'+escapeHtml(domain)+" removed</p>");
	}
	private void reloadI18n() throws Exception
	{
		Messages.initLanguages(ServiceRegistry.getContext().getProperties(),servlet.getServletContext());
		// Return
		out.write("<p>Internationalization key translations re-loaded</p>");		
	}
	private void runGarbageCollection() throws Exception
	{
		// action=main_gc
		out.write("<p>Memory usage before garbage collection:<br>"+memoryUsage()+"</p>");
		// System.gc only requests a collection, and the two-second sleep gives it time to run
		// before the second reading; the request thread is blocked for that time.
		System.gc();
		Thread.sleep(2000);
		// Return
		out.write("<p>Memory usage after garbage collection:<br>"+memoryUsage()+"</p>");

	}
	/**
	 * Values are in bytes; with total 512000000 and free 200000000 the page shows Used= 312000000.
	 */
	private String memoryUsage()
	{
		long total=Runtime.getRuntime().totalMemory();
		long free=Runtime.getRuntime().freeMemory();
		return "Allocated= " + Long.toString(total)+"<br>"+"Free= " + free+"<br>"+"Used= "+(total-free);
	}
	private long resolveDomainId() throws Exception
	{
		String domain=resolveDomain();
		long domainId=servlet.getUserManager().getIdByName(domain);
		return domainId;
	}
	/**
	 * A missing or empty "domain" parameter falls back to the name of the current UserDomain.
	 */
	private String resolveDomain() throws Exception
	{
		String domain=this.getParameter2("domain",false);
		if (domain==null || domain.length()==0)
		{
			domain=UserDomain.getCurrent().getName();
		}
		return domain;
	}
	/**
	 * "username" is required and is looked up by login in the domain chosen by resolveDomain.
	 */
	private UserEntry resolveUserContext() throws Exception
	{
		String username=this.getRequiredParameter("username");
		UserEntry user=servlet.getUserManager().findUserByLogin(username,servlet.getUserManager().getIdByName(this.resolveDomain())).getUserEntry();
		return user;
	}
	/**
	 * When required, empty counts as missing; when optional, an absent parameter returns null and
	 * an empty one returns "".
	 */
	private String getParameter2(String paramname,boolean required) throws Exception
	{
		String value=request.getParameter(paramname);
		if ((value==null||value.length()==0)&&required)
		{
			throw new Exception("Missing parameter: "+paramname);
		}
		// Re-decode the raw request bytes as UTF-8
		if (value!=null)
		{
			try
			{
				String encoding=request.getCharacterEncoding();
				if (encoding==null)
				{
					encoding="8859_1";	
				}
				value=new String(value.getBytes(encoding),"UTF-8");
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				// An unsupported charset name is logged at level 2, and the value is returned as
				// the container decoded it.
				servlet.getLogger().log(2,e);
			}
		}
		return value;
	}
	private String getRequiredParameter(String paramname) throws Exception
	{
		return this.getParameter2(paramname,true);
	}
	/**
	 * Null stays null; each of the five characters is replaced in a single pass, so a<b & "c"
	 * becomes a&lt;b &amp; &quot;c&quot; with no double escaping.
	 */
	private static String escapeHtml(String s)
	{
		if (s==null)
		{
			return null;
		}
		StringBuffer sb=new StringBuffer(s.length());
		for (int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
