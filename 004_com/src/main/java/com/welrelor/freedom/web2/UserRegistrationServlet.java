/*
 * Handles self registration. init chooses a settings source: the servlet configuration when a
 * marker parameter is present, otherwise a properties file named by another init parameter. It
 * then loads four resources, the limits, a role and an email address. doPost checks the posted
 * fields, creates a community in the default domain and an account in it, links the two, builds
 * the shares in createUserShares and fills the success template. Any exception stops the engine
 * and fills the error template instead, and the finally block writes whichever page was produced.
 */
package com.welrelor.freedom.web2;

import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserRegistrationException;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.util.FileProperties;
import com.welrelor.util.ServletResourceProperties;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TagSubstitutor;
import com.welrelor.util.TypedProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Self registration: creates a community and a user account from the
 * posted form, sets up the user's shares and answers with the filled-in
 * success or error template.</p>
 */

public class UserRegistrationServlet extends HttpServlet {

    private String fileServerPath;
    /**
     * Resource texts loaded in init from names held in the settings; doPost hands the templates to
     * TagSubstitutor.
     */
    private String successTemplate;
    private String errorTemplate;
    private String redirectPath;

    private String adminEmail;
    private String defaultRole;

    /**
     * The quota and storage limits go to the account, and the document and folder limits go to the
     * community.
     */
    private long defaultQuota;
    private long maxStorage;
    private long maxDocuments;
    private long maxFolders;

    /**
     * Set once in init, either from the servlet configuration or from a properties file.
     */
    private TypedProperties settingsStore;
    private AbstractLogger logger;

    /**
     * Each call site picks its text by position, so inserting or removing an entry shifts every
     * later reference.
     */
    private static String[] strings = {
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars (""))
    };

    // Implementation of methods

    public void init (ServletConfig config) throws ServletException
    {
        boolean c = RuntimeContext.singlePass;
        super.init (config);
        try {
            // Only the presence of this init parameter matters; its value is never read.
            if (config.getInitParameter (strings [23]) != null) {

                // Take the settings from the servlet configuration.
                settingsStore = new ServletResourceProperties (config);

            } else {

                // Read in the parameters from this file
                String parameterFile = 
                    config.getInitParameter (strings [29]);

                if (parameterFile == null) {
                    // Without a parameter file name there is no settings source, so init fails
                    // through the catch below.
                    throw new Exception (strings [22]);
                }

                settingsStore = new FileProperties (parameterFile);
                // With singlePass set, the logger level is raised by one and the file-based
                // settings are replaced by the servlet configuration.
                if (c) {
                    AbstractLogger.level = 
		        AbstractLogger.level + 1;
                    settingsStore = new ServletResourceProperties (config);
                }
            }
            // Mark the properties as required.
            settingsStore.setRequired (true);

            // For this servlet, logging is required.
            logger = RuntimeContext.getLogger();
            // RuntimeContext must already hold a logger when init runs; otherwise the servlet does
            // not start.
            if (logger == null) {
                throw new Exception (strings [7]);
            }

        } catch (Exception iox) {
            // Any failure here becomes a ServletException that carries only the message, so the
            // container does not put the servlet in service.
            iox.printStackTrace();
            throw new ServletException (iox.getMessage());
        }

        // Load the templates. These will be processed by the
        // TagSubstitutor.
        try {
            ServletContext ctx = config.getServletContext();

            // Each setting names a resource that ResourceLoader reads through the servlet context;
            // the text is kept, not the name.
            String temp = settingsStore.getString (strings [26]);
            fileServerPath = ResourceLoader.readResource (ctx, temp);

            temp = settingsStore.getString (strings [30]);
            successTemplate = ResourceLoader.readResource (ctx, temp);

            temp = settingsStore.getString (strings [28]);
            redirectPath = ResourceLoader.readResource (ctx, temp);

            temp = settingsStore.getString (strings [25]);
            errorTemplate = ResourceLoader.readResource (ctx, temp);

            // The logger exists by this point, so a failure while reading these settings is logged
            // before init fails.
            defaultQuota = settingsStore.getLong (strings [19]);
            maxStorage = settingsStore.getLong (strings [24]);
            maxDocuments = settingsStore.getLong (strings [18]);
            maxFolders = settingsStore.getLong (strings [21]);
            defaultRole = settingsStore.getString (strings [20]);
            adminEmail = settingsStore.getString (strings [17]);

            logger.logMessage (1,
                strings [27]
            );

        } catch (Exception iox) {
            logger.logException (0, iox);
            throw new ServletException (iox.getMessage());
        }
    }

    public void doPost (HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
        Object con = null;
        String www = null;
        String www2 = null;
        String communityName = null;
        Object con2 = null;

        try {

            // The content type is set first so that it applies to both the success page and the
            // error page.
            res.setContentType (strings [16]);
            ServerContext serverContext = RuntimeContext.getContext();
            if (serverContext == null) {
                // A plain Exception is not a user-facing type, so the catch shows the generic text
                // for it.
                throw new Exception (strings [7]);
            }

            ConnectionManager.getHandler();

            // First make sure that login name has been supplied.
            www = req.getParameter (strings [2]);
            // The checks run in a fixed order: login name, password, the field checked only for
            // presence, then community name. A form missing several fields reports only the first
            // failure.
            if (www == null || www.length() == 0) {
                throw new UserRegistrationException (
                strings [11]);
            }
            String password = req.getParameter (strings [4]);
            if (password == null || password.length() == 0) {
                throw new UserRegistrationException (
                strings [14]);
            }

            if (req.getParameter (strings [6]) == null) {
                throw new UserRegistrationException (
                strings [8]);
            }

            communityName = req.getParameter (strings [9]);
            if (communityName == null || communityName.length() < 1) {
                throw new UserRegistrationException (
                strings [13]);
            }

            // The engine is flushed before each creation step. It is restarted only after the
            // whole registration succeeds and is stopped in the catch otherwise.
            ConnectionManager.flushEngine (2);

            // Self registrations go into the default domain.
            UserDomain defaultDomain =
                UserDomain.getDefaultDomain();

            // The comparison is case-sensitive, so a login that differs from the community name
            // only in letter case is accepted.
            if (www.equals (communityName)) {
                throw new UserRegistrationException (
                    strings [3]
                );
            }

            String communityDescription = req.getParameter (strings [1]);
            // The description is null when the parameter is absent. The community gets 0 and the
            // configured document and folder limits.
            CommunityManager community = serverContext
                .getServerConfig().createCommunity (
                    defaultDomain, communityName, communityDescription, 
                    0L, maxDocuments, maxFolders
                );

            ConnectionManager.flushEngine (2);

            // Now we can create the account.
            UserAccount userAccount = serverContext
                .getServerConfig().createUserAccount (
                    community, www, password, 
                    defaultQuota, maxStorage, 
                    89L
                );

            // Attach the account to the community.
            community.linkTo (userAccount);

            // Create the user's shares.
            createUserShares (userAccount, community);

            // Create the message that will be returned to the client.
            Hashtable vars = new Hashtable();
            // Hashtable refuses null values, so a null role, email or name here throws and sends
            // the request down the error path.
            vars.put (strings [12], defaultRole);
            vars.put (strings [0], adminEmail);
            vars.put (strings [2], 
                escapeHtml (userAccount.getLoginName()));
            vars.put (strings [15], 
                escapeHtml (userAccount.getContactEmail()));
            vars.put (strings [9], 
                escapeHtml (community.getName3()));
            www2 = TagSubstitutor.substitute (
                successTemplate, vars
            );

            ConnectionManager.startEngine();

        } catch (Exception sx) {

            try {
                // Stop the engine after the failure.
                ConnectionManager.stopEngine();

            } catch (Exception iox1) {
                logger.logException (0, iox1);
            }

            // Tell the client about the failure.
            String erMessage = null;
            // User-facing errors are logged at level 2 and show their own message. Anything else
            // is logged at level 0 and replaced by a generic text.
            if (sx instanceof UserRegistrationException
                || sx instanceof LogicException) {

                logger.logException (2, sx);
                erMessage = sx.getMessage();
            } else {
                logger.logException (0, sx);
                // A generic message keeps internal details from the client.
                erMessage = strings [5];
                // With singlePass set, the real message of an unexpected failure is also logged at
                // level 2 and shown.
                if (RuntimeContext.singlePass) {
                    logger.logException (2, sx);
                    erMessage = sx.getMessage();
                }
            }

            // HashMap accepts null values, so an exception without a message does not throw here.
            HashMap map = new HashMap();
            map.put (strings [12], defaultRole);
            map.put (strings [0], adminEmail);
            map.put (strings [10], escapeHtml (erMessage));
            // Posted values are echoed back only if they were read before the failure.
            if (www != null) {
                map.put (strings [2], escapeHtml (www));
            }
            if (communityName != null) {
                map.put (strings [9], escapeHtml (communityName));
            }

            www2 = TagSubstitutor.substitute (
                errorTemplate, map
            );

        } finally {

            // Send whichever page was produced.
            res.getOutputStream().print (www2);
        }
    }

    /**
     * Creates four items for the new account in a fixed order, each with one ShareData named after
     * the community plus a stored suffix. The ACLs form a chain: the first allows only the
     * community id, and each later ACLDatum is built from the previous one. The slots set are 1
     * and 2 for the message board; 2, 1 and 4 for the calendar; 2, 1, 4 and 3 for the contacts
     * folder; and 1 and 2 for the file folder. Exceptions reach doPost, and items already created
     * are not removed here.
     */
    private void createUserShares (UserAccount userAccount, CommunityManager community)
	throws Exception
    {
        UserKey ukey = userAccount.getUserKey();

        String communityName = community.getName3();

        String[] roleNames = new String[] { communityName };

        ServerContext context = RuntimeContext.getContext();

        // A message board, a calendar, a contacts folder and a file folder
        // are created, each shared with the community.
        MessageBoardDatum messageBoard = new MessageBoardDatum (communityName + strings [34]);
        ShareData[] shareData = new ShareData [1];
        shareData[0] = new ShareData();
        shareData[0].shareName = communityName + strings [34];
        ACLDatum acl = new ACLDatum();
        acl.setAllowedCommunityIds (new long [] { community.getId() } );

        shareData[0].setACL (1, acl);

        // Each slot gets its own ACLDatum object instead of sharing one instance.
        acl = new ACLDatum (acl);
        shareData[0].setACL (2, acl);
        messageBoard.getShareSettings().shareData = shareData;
        context.invoke7 (strings [33], strings [44], 
            ukey, messageBoard);

        // Calendar share.
        CalendarDatum calendar = new CalendarDatum (
            communityName + strings [35]
        );
        shareData = new ShareData [1];
        shareData[0] = new ShareData();
        shareData[0].shareName = communityName + strings [35];

        acl = new ACLDatum (acl);
        shareData[0].setACL (2, acl);

        acl = new ACLDatum (acl);
        shareData[0].setACL (1, acl);

        acl = new ACLDatum (acl);
        shareData[0].setACL (4, acl);
        calendar.getShareSettings().shareData = shareData;
        context.invoke7 (strings [42], strings [45], ukey, calendar);

        // The new contacts folder is placed below this contacts folder.
        ContactsFolderDatum userContacts = (ContactsFolderDatum) context.invoke8 (
            strings [39], strings [41], ukey
        );

        // The fetched folder's id is the only parent id. The cast fails with ClassCastException if
        // invoke8 returns another type.
        long[] parent_ids = new long[] { userContacts.getId() };
        ContactsFolderDatum systemContacts = new ContactsFolderDatum (communityName + strings [43]);
        shareData = new ShareData [1];
        shareData[0] = new ShareData();
        shareData[0].shareName = communityName + strings [43];

        acl = new ACLDatum (acl);
        shareData[0].setACL (2, acl);

        acl = new ACLDatum (acl);
        shareData[0].setACL (1, acl);

        acl = new ACLDatum (acl);
        shareData[0].setACL (4, acl);

        acl = new ACLDatum (acl);
        shareData[0].setACL (3, acl);
        systemContacts.getShareSettings().shareData = shareData;
        context.invoke6 (strings [39], strings [32], 
            ukey, parent_ids, systemContacts);

        // File folder share.
        FileFolderDatum fileFolder = (FileFolderDatum) context.invoke7 (
                strings [40], strings [37], ukey, 
                communityName + strings [36]
        );

        // invoke7 creates and returns the file folder first; its share is then applied by file
        // path through invoke6 instead of being set on the datum.
        shareData = new ShareData [1];
        shareData[0] = new ShareData();
        shareData[0].shareName = communityName + strings [36];

        acl = new ACLDatum (acl);
        shareData[0].setACL (1, acl);
        // The second slot gets a new ACLDatum built from the one just stored in the first.
        shareData[0].setACL (2, new ACLDatum (acl));
        context.invoke6 (strings [38], strings [31], 
            ukey, fileFolder.getFilePath(), shareData[0]);
    }

    // Encodes plain text for inclusion in an HTML page.
    private static String escapeHtml (String text)
    {
        // A null input comes back as null, so optional values need no check before escaping.
        if (text == null) {
            return null;
        }
        // Sixteen extra characters leave room for a few entities before the builder grows; for
        // example a<b becomes a&lt;b.
        StringBuilder sb = new StringBuilder (text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt (i);
            switch (ch) {
                case '&': sb.append ("&amp;"); break;
                case '<': sb.append ("&lt;"); break;
                case '>': sb.append ("&gt;"); break;
                case '"': sb.append ("&quot;"); break;
                // Single quotes are escaped too, so a value can sit inside an attribute quoted
                // with either mark.
                case '\'': sb.append ("&#39;"); break;
                default: sb.append (ch);
            }
        }
        return sb.toString();
    }

    // First step of decoding the stored strings.
    private static char[] toXorChars (String str)
    {
        char[] ans = str.toCharArray();
        // Only inputs shorter than two characters get this extra XOR on their first character.
        if (ans.length < 2) {
            ans[0] = (char)(ans[0] ^ '>');
        }
        return ans;
    }

    // XORs the characters with a repeating five-character key.
    private static String toStr (char[] chars)
    {
        // Each character is XORed with the key at its index modulo 5, and the result is interned.
        for (int i = 0, inlen = chars.length; i < inlen; i++)
        {
            switch (i % 5) {
                case 0: {
                    chars[i] = (char)(chars[i] ^ 'Z');
                } break;
                case 1: {
                    chars[i] = (char)(chars[i] ^ 'w');
                } break;
                case 2: {
                    chars[i] = (char)(chars[i] ^ 13);
                } break;
                case 3: {
                    chars[i] = (char)(chars[i] ^ 127);
                } break;
                case 4: {
                    chars[i] = (char)(chars[i] ^ '>');
                } break;
            }
        }
        return new String (chars).intern();
    }
}
