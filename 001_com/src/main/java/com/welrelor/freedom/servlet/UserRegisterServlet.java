/*
 * HTTP servlet that registers a user from a POST form, and can either join an existing community
 * or create one and make the user its manager. doPost validates username, password and disclaimer,
 * and finds or creates the community in the current user domain. It then creates the account with
 * the configured quotas. For a new community it also sets up a shared board, calendar, contacts
 * folder and documents folder through named services. The reply is rendered from one of four
 * templates, chosen by success or failure and by single or community mode, with user-supplied
 * values escaped. init must run after the main servlet, because it needs the registry's logger.
 */
package com.welrelor.freedom.servlet;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.ClientException;
import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.FileNode;
import com.welrelor.freedom.model.FormattedError;
import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.model.ShareEntry;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.FileConfig;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ResourceProperties;
import com.welrelor.util.Substitutor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is for registering a new user. It requires the following parameters to be provided
 * by the http post request:
 * username The desired user name
 * password The desired password
 * disclaimer Must be specified to acknowledge that the user accepted the disclaimer
 * communityName Optional community to join, or to create when createCommunity is set
 * <p/>
 * If the disclaimer was not acknowledged the sign up will fail. An error message explaining what happened will be displayed
 * If everything was provided correctly and there was no error the corresponding output is displayed
 */
public class UserRegisterServlet extends HttpServlet {
    private LeveledLogger logger;
    private ConfigProperties config;
    /**
     * Soft and hard disk quotas for created communities, passed to createCommunity; the two fields
     * below are per-user quotas passed to createUser.
     */
    private long communityDiskQuotaSoft;
    private long communityDiskQuota;
    private long diskQuotaSoft;
    private long diskQuota;
    private String serverUrl;
    private String wwwUrl;
    /**
     * Four raw templates, one for each combination of success or error and single user or
     * community.
     */
    private String communityErrorTemplate;
    private String singleErrorTemplate;
    private String communityTemplate;
    private String singleTemplate;

    /**
     * Replaces &, <, >, double and single quotes with entities; e.g. "O'Neil & Co" becomes
     * "O&#39;Neil &amp; Co". Null stays null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder buffer = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buffer.append("&amp;"); break;
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                case '"': buffer.append("&quot;"); break;
                case '\'': buffer.append("&#39;"); break;
                default: buffer.append(c);
            }
        }
        return buffer.toString();
    }



    /**
     * Creates the shared discussion board, calendar, contacts folder and documents folder of a new community.
     */
    private void provisionCommunity(UserAccount manager, Community community) throws Exception {
        UserEntry authenticatedUser = manager.getUserEntry();
        String communityName = community.getName();
        // Every ACL built below lists the community name as its only user class.
        String[] classes = new String[]{communityName};
        ServerContext context = ServiceRegistry.getContext();
        {
            // Each block builds a one-entry ACL whose address equals the resource name, with
            // rights 2 and a state that differs per resource (3, 7, 15 and 7). The ACL is attached
            // to the object before the create call, except for documents.
            MessageBoardCollection collection = new MessageBoardCollection(communityName + " discussion");
            ShareEntry[] acl = new ShareEntry[1];
            acl[0] = new ShareEntry();
            acl[0].address = communityName + " discussion";
            acl[0].state = 3;
            acl[0].rights = 2;
            acl[0].userClasses = classes;
            collection.getSharing().shares = acl;
            // Each service call passes the manager's user entry as its first argument.
            context.invokeService("MessageBoardService", "createMessageBoard", authenticatedUser, collection);
        }
        {
            SharedCalendar task = new SharedCalendar(communityName + " calendar");
            ShareEntry[] acl = new ShareEntry[1];
            acl[0] = new ShareEntry();
            acl[0].address = communityName + " calendar";
            acl[0].state = 7;
            acl[0].rights = 2;
            acl[0].userClasses = classes;
            task.getSharing().shares = acl;
            context.invokeService("CalendarService", "createCalendar", authenticatedUser, task);
        }
        {
            // The contacts folder is inserted under the manager's base folder, addressed by a
            // one-element id path built from its content value.
            TreeNode base = (ContactFolder) context.invokeService("ContactsService", "getBaseFolder", authenticatedUser);
            long communityBaseId = base.getContent();
            ContactFolder folder = new ContactFolder(communityName + " contacts");
            ShareEntry[] acl = new ShareEntry[1];
            acl[0] = new ShareEntry();
            acl[0].address = communityName + " contacts";
            acl[0].state = 15;
            acl[0].rights = 2;
            acl[0].userClasses = classes;
            folder.getSharing().shares = acl;
            context.invokeService("ContactsService", "insertFolder", authenticatedUser, new long[]{communityBaseId}, folder);
        }
        {
            // The documents folder has to exist before it can be shared, so it is created first
            // and the share is then applied to its resolved path.
            FileNode folder = (FileFolder2) context.invokeService("FileSystemService", "createFolderInBase", authenticatedUser, communityName + " documents");
            ShareEntry acl = new ShareEntry();
            acl.address = communityName + " documents";
            acl.state = 7;
            acl.rights = 2;
            acl.userClasses = classes;
            context.invokeService("FileSharingService", "setShare", authenticatedUser, folder.resolvePath(), acl);
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The rendered page; it is set on both the success and error paths and written out in
        // finally.
        String data = null;
        String username = null;
        String communityName = null;
        Community community = null;
        UserAccount manager = null;
        boolean createCommunity = false;
        try {
            response.setContentType("text/html");
            {
                String value = request.getParameter("createCommunity");
                // Any non-empty value turns creation on, e.g. createCommunity=on, while an empty
                // string counts as off.
                createCommunity = value != null && value.length() > 0;
            }
            ServerContext context = ServiceRegistry.getContext();
            if (context == null)
                throw new Exception("MainServlet must be initialized first");
            EmbeddedDatabase.getSessionManager();

            username = request.getParameter("username");
            if (username == null || username.length() == 0)
                throw new ClientException("please specify the username");
            String password = request.getParameter("password");
            if (password == null || password.length() == 0)
                throw new ClientException("please specify the password");
            // Only presence is checked, so any value, even an empty one, acknowledges the
            // disclaimer.
            if (request.getParameter("disclaimer") == null)
                throw new ClientException("registration impossible without accepting the disclaimer");

            // Community handling runs only for a non-empty name; without one, community stays null
            // and the user is created on their own unless creation was requested.
            if ((communityName = request.getParameter("communityName")) != null && communityName.length() >= 1) {
                EmbeddedDatabase.beginTransaction(2);
                UserDomain domain = UserDomain.getCurrent();
                if (createCommunity) {
                    // Example: username "chess" with communityName "chess" is refused in create
                    // mode, while joining a community of that name is allowed.
                    if (username.equals(communityName))
                        throw new ClientException("the community name cannot be the same as the username. Please specify different names");
                    String description = request.getParameter("communityDescription");
                    community = context.getSecurityManager().createCommunity(domain, communityName, description, 0L, communityDiskQuota, communityDiskQuotaSoft);
                } else {
                    community = context.getSecurityManager().findCommunityByNameAndDomain(communityName, domain.getId());
                }
            } else {
                if (createCommunity)
                    throw new ClientException("please specify a name for the new community");
            }

            EmbeddedDatabase.beginTransaction(2);
            // A null community here means a plain single-user registration.
            manager = context.getSecurityManager().createUser(community, username, password, diskQuota,
                    diskQuotaSoft, 89L);

            // Only in create mode does the new user become manager and the shared resources get
            // created; users who join an existing community skip this.
            if (createCommunity) {
                community.setManager(manager);
                provisionCommunity(manager, community);
            }
            // Values that come from the account or community are escaped; the URLs from
            // configuration are inserted as they are.
            Hashtable<String, String> map = new Hashtable<String, String>();
            map.put("valnorel_server", serverUrl);
            map.put("valnorel_www", wwwUrl);
            map.put("username", escapeHtml(manager.getUsername()));
            map.put("email", escapeHtml(manager.getEmail()));
            if (createCommunity) {
                map.put("communityName", escapeHtml(community.getName()));
                data = Substitutor.substitute(communityTemplate, map);
            } else
                data = Substitutor.substitute(singleTemplate, map);

            EmbeddedDatabase.rollbackStore();
        } catch (Exception e) {
            // startStore runs before the error page is built; a failure there is only logged, so
            // the page is still produced.
            try {
                EmbeddedDatabase.startStore();
            } catch (Exception e2) {
                logger.log(0, e2);
            }

            String message;
            // ClientException and FormattedError messages are shown to the user and logged at
            // level 2; other exceptions are logged at level 0 and shown as a generic message.
            if (e instanceof ClientException || e instanceof FormattedError) {
                logger.log(2, e);
                message = e.getMessage();
            } else {
                logger.log(0, e);
                message = "Internal server error";
            }

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("valnorel_server", serverUrl);
            map.put("valnorel_www", wwwUrl);
            map.put("error", escapeHtml(message));
            // username and communityName hold whatever was read before the failure, so either one
            // may be null and is then left out of the map.
            if (username != null)
                map.put("username", escapeHtml(username));
            // The error template follows the requested mode even when the failure happened before
            // any community work.
            if (createCommunity) {
                if (communityName != null)
                    map.put("communityName", escapeHtml(communityName));
                data = Substitutor.substitute(communityErrorTemplate, map);
            } else {
                data = Substitutor.substitute(singleErrorTemplate, map);
            }
        } finally {
            // Written in finally, so a page goes out whether registration succeeded or failed.
            ServletOutputStream stream = response.getOutputStream();
            stream.print(data);
        }
    }

    /**
     * Initialization
     *
     * @param config the servlet configuration
     * @exception ServletException if the configuration or the templates cannot be loaded
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            // CfgRes takes precedence over CfgFile; if neither is given, init fails.
            String path = config.getInitParameter("CfgRes");
            if (path == null) {
                path = config.getInitParameter("CfgFile");
                if (path == null)
                    throw new Exception("Cfg parameter not specified (CfgRes or CfgFile)");
                this.config = new FileConfig(path);
            } else {
                this.config = new ResourceProperties(config);
            }
            this.config.setRequireValues(true);
            // The logger comes from the registry, so the main servlet must have set it up before
            // this servlet starts.
            logger = ServiceRegistry.getLogger();
            if (logger == null)
                throw new Exception("MainServlet must be initialized first");
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e.getMessage());
        }

        // Second stage: a missing template or key here is logged through the logger obtained above
        // and turned into a ServletException.
        try {
            ServletContext context = config.getServletContext();
            singleTemplate = TemplateLoader.loadTemplate(context, this.config.getString("TemplateSuccessSingle"));
            communityTemplate = TemplateLoader.loadTemplate(context, this.config.getString("TemplateSuccessCommunity"));
            singleErrorTemplate = TemplateLoader.loadTemplate(context, this.config.getString("TemplateErrorSingle"));
            communityErrorTemplate = TemplateLoader.loadTemplate(context, this.config.getString("TemplateErrorCommunity"));

            // The first two quotas apply to each new user, and the community pair to each created
            // community.
            diskQuota = this.config.getLong("DiskQuota");
            diskQuotaSoft = this.config.getLong("DiskQuotaSoft");
            communityDiskQuota = this.config.getLong("CommunityDiskQuota");
            communityDiskQuotaSoft = this.config.getLong("CommunityDiskQuotaSoft");

            serverUrl = this.config.getString("Urls.ValnoRelServer");
            wwwUrl = this.config.getString("Urls.ValnoRelWww");

            logger.log(1, "UserRegisterServlet successfully initialized");
        } catch (Exception e) {
            logger.log(0, e);
            throw new ServletException(e.getMessage());
        }
    }
}
