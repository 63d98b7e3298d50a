/*
 * Handles the home-page actions of the web front end: runAction maps an action name to one private
 * method, which reads request parameters, calls a named back-end service through
 * BaseServlet.serviceLocator, and then forwards to a JSP or rebuilds the session and shows the
 * main page. performLogin and initSession fill the HTTP session with the user key, permissions,
 * folder trees, preference cache and notification check time. Many later actions read that state
 * through getUserKey, requireSessionAttribute and the preference helpers, so a login must have run
 * in the session first. Two multipart actions store an uploaded logo image or license file in the
 * directory that holds the server configuration. The remaining actions cover preferences,
 * configuration, backup, virus-scan settings, XMPP broadcasts, license display, notifications and
 * password changes.
 */
package com.welrelor.freedom.web;

import com.multipart.FilePart;
import com.multipart.MultipartParser;
import com.multipart.Part;
import com.multipart.SizeLimitExceededException;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.bootstrap.ServerServlet;
import com.welrelor.freedom.model.AccountStatus;
import com.welrelor.freedom.model.ConfigNode;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.FileNode;
import com.welrelor.freedom.model.IdRef;
import com.welrelor.freedom.model.ItemEntry;
import com.welrelor.freedom.model.ItemOptions;
import com.welrelor.freedom.model.ItemSet;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.MailFolder;
import com.welrelor.freedom.model.MailFolderNode;
import com.welrelor.freedom.model.MessageBoard;
import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.model.NotAuthorizedException;
import com.welrelor.freedom.model.PathUtils;
import com.welrelor.freedom.model.ShortcutItem;
import com.welrelor.freedom.model.SpecialFolder2;
import com.welrelor.freedom.model.SyncPair;
import com.welrelor.freedom.model.TimeSeries;
import com.welrelor.freedom.model.Transferable;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.UserPermissions;
import com.welrelor.freedom.model.ViewSettings;
import com.welrelor.mail.encoding.Base64Codec;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.RequestDumper;

import org.bouncycastle.crypto.digests.SHA1Digest;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpSession;

/**
 * Sub-servlet for handling one or more actions related to home page.
 */
class HomeHandler extends BasePage
{
    /**
     * Owning servlet; its ServletContext is used whenever a method must forward to a path outside
     * the forward2 base, such as /index.html or the activation and forced-password pages.
     */
    private final HomeServlet controller;

    /**
     * Exact, case-sensitive match of the action name to a handler; each branch calls exactly one
     * method, and any name not listed ends in a ContactException carrying the action text. Note
     * that the action named "username" runs the activation-key check.
     */
    protected void runAction ( String action ) throws Exception
    {
        if ( action.equals ( "ViewLogo" ) )
        {
            viewLogo ();
        }
        else if ( action.equals( "UploadLogo" ) )
        {
            uploadLogo ();
        }
        else if ( action.equals ( "Login" ) )
        {
            login ();
        }
        else if ( action.equals ( "ForceUpdatePassword" ) )
        {
            forceUpdatePassword ();
        }
        else if ( action.equals ( "Logout" ) )
        {
            logout ();
        }
        else if ( action.equals ( "Reload" ) )
        {
            reload ();
        }
        else if ( action.equals ( "Home" ) )
        {
            home ();
        }
        else if ( action.equals ( "EditPrefs" ) )
        {
            editPrefs ();
        }
        else if ( action.equals ( "UpdatePrefs" ) )
        {
            updatePrefs ();
        }
        else if ( action.equals ( "ViewPage" ) )
        {
            viewPage ();
        }
        else if ( action.equals ( "UpdateConfiguration" ) )
        {
            updateConfiguration ();
        }
        else if ( action.equals ( "ManualBackup" ) )
        {
            runBackup ();
        }
        else if ( action.equals ( "UpdatePassword" ) )
        {
            updatePassword ();
        }
        else if ( action.equals ( "GetNotifications" ) )
        {
            getNotifications ();
        }
        else if ( action.equals ( "ViewNextStartupTip" ) )
        {
            viewNextStartupTip ();
        }
        else if ( action.equals ( "ViewXMPPAppletPage" ) )
        {
            viewXmppApplet ();
        }
        else if ( action.equals ( "SendXMPPToDomain" ) )
        {
            sendXmppToDomain ();
        }
        else if ( action.equals ( "SendXMPPToAllDomains" ) )
        {
            sendXmppToAllDomains ();
        }
        else if ( action.equals ( "UpdateScanPrefs" ) )
        {
            updateScanPrefs ();
        }
        else if ( action.equals ( "ViewScanPrefs" ) )
        {
            viewScanPrefs ();
        }
        else if ( action.equals ( "ViewLicense" ) )
        {
            viewLicense();
        }
        else if ( action.equals ( "UploadLicense" ) )
        {
            uploadLicense();
        }
        else if ( action.equals ( "DoUploadLicense" ) )
        {
            doUploadLicense();
        }
        else if ( action.equals ( "username" ) )
        {
            activateKey ();
        }
        else
        {
            // Reached for every unknown action, including an empty name; nothing has been written
            // to the response at this point.
            throw new ContactException ( 1, action ); 
        }
    }

    private void runBackup () throws Exception
    {
        // The generic ItemOptions holder carries the backup settings: locked is the embedded
        // database flag, selected the mail queue flag, readOnly the user folders flag, label the
        // target base path and sortOrder the number of copies to keep.
        ItemOptions item = new ItemOptions ();
        item.locked = getBooleanParam ( "CFG.Backup.EmbeddedDatabase" );
        item.selected = getBooleanParam ( "CFG.Backup.MailQueue" );
        item.readOnly = getBooleanParam ( "CFG.Backup.UserFolders" );
        // Base path and copy count are required, so a missing value fails the request before the
        // Backup service is called; the three boolean flags come from getBooleanParam instead.
        item.label = getRequiredParam ( "CFG.Backup.BasePath" );
        item.sortOrder = getRequiredIntParam ( "CFG.Backup.KeepCopies" );
        item.hidden = true;
    
        // The message shown next promises an e-mail when the backup completes, so the Backup
        // service call is expected to return once the job has started rather than once it has
        // finished.
        BaseServlet.serviceLocator.invoke ( "Backup", "backup", getUserKey (), item );
        showInfo ( "Backup process started. You will be notified by email when the backup is completed" );
    
        forward2 ( "/Admin.jsp" );
    }

    /**
     * Streams the configured login logo file to the client byte for byte, using the path stored
     * under Web.LoginLogo by uploadLogo.
     */
    private void viewLogo () throws Exception
    {
        String logoPath = BaseServlet.serviceLocator.getProperties ().getString ( "Web.LoginLogo" );
        File file = new File ( logoPath );
        
        ServletOutputStream out = response.getOutputStream ();
        // The length is cast to int, so the Content-Length header is only exact for files below 2
        // GB; the content type is a generic octet stream rather than an image type.
        response.setContentLength ( (int) file.length () );
        response.setContentType("application/octet-stream");
        InputStream inputStream = new BufferedInputStream ( new FileInputStream ( file ) );
        // The file stream is closed in finally even when copying to the client fails; the servlet
        // output stream itself is left to the container.
        try
        {
            app.common.StreamCopier.copyBytes ( inputStream, out );
        }
        finally
        {
            inputStream.close ();
        }
    }

    /**
     * Stores virus-scan settings. When ScanEnabled is unchecked the command becomes null and
     * ScanCommand is not required; when it is checked, every %FILE% token is turned into a {0}
     * placeholder, so "scan %FILE%" becomes "scan {0}".
     */
    private void updateScanPrefs () throws Exception
    {
        String cmd = getBooleanParam ( "ScanEnabled" ) ? getRequiredParam ( "ScanCommand" ) : null;
        if ( cmd != null ) cmd = com.welrelor.util.TextUtil.replaceTokens ( cmd, "%FILE%", "{0}" );
        
        int ret = getRequiredIntParam ( "ScanResponse" );
        int success = getRequiredIntParam ( "ScanSuccessCode" );
        int delay = getRequiredIntParam ( "ScanDelay" );
        boolean useQuotes = getBooleanParam ( "ScanUseQuotes" );
        
        // ViewSettings is reused as a carrier: name holds the command, pageIndex the expected
        // response value, total the success code, pageSize the delay and flag the quoting option.
        // viewScanPrefs reads the same object back for the preferences page.
        ViewSettings viewSettings = new ViewSettings ();
        viewSettings.setName ( cmd );
        viewSettings.setPageIndex ( ret );
        viewSettings.setTotal ( success );
        viewSettings.setPageSize ( delay );
        viewSettings.setFlag ( useQuotes );
        
        BaseServlet.serviceLocator.invoke ( "VirusScan", "setScanPreferences", getUserKey (), viewSettings );
        
        showInfo ( "Preferences updated" );
        forward2 ( "/Admin.jsp" );
    }

    /**
     * Loads the stored scan settings from the VirusScan service and exposes them to
     * PreferencesVirusScan.jsp as Home_ScanPreferences.
     */
    private void viewScanPrefs () throws Exception
    {
        ViewSettings viewSettings = (ViewSettings) BaseServlet.serviceLocator.invoke ( "VirusScan", "getScanPreferences", getUserKey () );
        request.setAttribute ( "Home_ScanPreferences", viewSettings );
        forward2 ( "/PreferencesVirusScan.jsp" );
    }

    /**
     * Sends the required Body text through the XMPP service to every domain; who may do so is
     * decided by the service, which receives the caller's user key.
     */
    private void sendXmppToAllDomains () throws Exception
    {
        String body = getRequiredParam ( "Body" );
        
        BaseServlet.serviceLocator.invoke ( "XMPP", "sendMessageToAllDomains", getUserKey (), body );
        
        showInfo ( "Message sent to all users in all domains" );
        forward2 ( "/Admin.jsp" );
    }

    /**
     * Same flow as sendXmppToAllDomains, but the XMPP service is asked to reach only the caller's
     * own domain.
     */
    private void sendXmppToDomain () throws Exception
    {
        String body = getRequiredParam ( "Body" );
        
        BaseServlet.serviceLocator.invoke ( "XMPP", "sendMessageToDomain", getUserKey (), body );
        
        showInfo ( "Message sent to all users in your domain" );
        forward2 ( "/Admin.jsp" );
    }

    /**
     * Collects what the XMPP web client page needs into a SortParams object, whose fields are
     * reused: folder is the domain, blockStart and blockSize the plain and SSL ports, sortDir the
     * fixed value "xmpp", pageText the server address, sortField the user name and itemId a login
     * id from the XMPP service.
     */
    private void viewXmppApplet () throws Exception
    {
        SortParams info = new SortParams ();
        info.folder = getUserAccount ().getDomainName ();
        info.blockStart = ((Integer) BaseServlet.serviceLocator.invoke ( "XMPP", "getPlainPort" )).intValue ();
        info.blockSize = ((Integer) BaseServlet.serviceLocator.invoke ( "XMPP", "getSSLPort" )).intValue ();
        info.sortDir = "xmpp";
        info.pageText = (String) BaseServlet.serviceLocator.invoke ( "XMPP", "getWebclientServerAddress" );
        // When the XMPP service has no configured web client address, the host name of the current
        // HTTP request is used instead.
        if ( info.pageText == null )
        {
            info.pageText = request.getServerName ();
        }
        
        info.sortField = getUserAccount ().getUserName ();
        
        // The login id is requested only after the server address is final, because that address
        // is passed to the service together with the domain.
        info.itemId = (String) BaseServlet.serviceLocator.invoke ( "XMPP", "getOnceOnlyLoginId", getUserKey (), info.folder, info.pageText );
        
        request.setAttribute ( "Home_XMPPAppletInfo", info );
        forward2 ( "/XMPPApplet.jsp" );
    }

    /**
     * Asks TipsService for the next tip number for this user and forwards to the matching numbered
     * JSP; administrators get the tips/tip_admin_N.jsp series, everyone else tips/tip_N.jsp. For
     * example, number 3 for a normal user forwards to /tips/tip_3.jsp.
     */
    private void viewNextStartupTip () throws Exception
    {
        UserEntry ownerEntry = getUserKey ();
        
        if ( getUserAccount ().isAdmin () )
        {
            int tipNbr = ((Integer) BaseServlet.serviceLocator.invoke ( "TipsService", "getNextAdminTipNumber", ownerEntry )).intValue ();
            forward2 ( "/" + "tips/tip_admin_" + tipNbr + ".jsp" );            
        }
        else
        {
            int tipNbr = ((Integer) BaseServlet.serviceLocator.invoke ( "TipsService", "getNextTipNumber", ownerEntry )).intValue ();
            forward2 ( "/" + "tips/tip_" + tipNbr + ".jsp" );
        }
    }

    /**
     * Accepts a seven-character activation key from the password parameter. The character codes of
     * the first six characters are summed and passed to RandomStrings.charFor, and the key is
     * accepted only when the result equals the seventh character. For example, "ABCDEF" gives
     * 65+66+67+68+69+70 = 405 as the seed.
     */
    private void activateKey () throws Exception
    {
        String keyCandidate = getRequiredParam ( "password" );
        
        boolean foundKey = false;
        
        if ( keyCandidate != null )
        {
            // Any other length, including an empty value, leaves foundKey false and ends in the
            // "Activation key incorrect" exception below.
            if ( keyCandidate.length () == 7 )
            {
                int seed = 0;
                for ( int i = 0; i < 6; i++ )
                {
                    seed += keyCandidate.charAt ( i );
                }
                
                char c1 = keyCandidate.charAt ( 6 );
                char c2 = com.welrelor.util.RandomStrings.charFor ( seed );
                
                if ( c1 == c2 )
                {
                    // An accepted key is persisted as the stored property AKEY before the
                    // confirmation page is shown.
                    BaseServlet.serviceLocator.invoke ( "StoredPropertiesService", "setStoredProperty", "AKEY", keyCandidate );
                    foundKey = true;
                }
            }
        }
        
        if ( !foundKey ) throw new Exception ( "Activation key incorrect" );
        
        // Forwards through the servlet context to an absolute path, so the page is not resolved
        // the way forward2 resolves its pages.
        controller.getServletContext ().getRequestDispatcher ( "/jsp/original/Act2.jsp" ).forward ( request, response );
    }

    /**
     * Polled by the client: fetches notifications newer than the session's
     * Home_NotificationCheckTime, which initSession set at login. ItemSet and TimeSeries entries
     * update the cached folder trees in place, and an IdRef entry moves the check time forward so
     * the next poll only sees newer events. The tree is marked changed at most once per call,
     * after all notifications are processed.
     */
    private void getNotifications () throws Exception
    {
        UserEntry user = getUserKey ();
        
        Long lastNotifyCheckTime = (Long) requireSessionAttribute ( "Home_NotificationCheckTime" );
        Transferable[] notifications = (Transferable[]) BaseServlet.serviceLocator.invoke ( "Notification", "getNotifications", user, lastNotifyCheckTime );
        
        boolean treeChanged = false;
        
        for ( int i = 0; i < notifications.length; i++ )
        {
            if ( notifications[ i ] instanceof ItemSet )
            {
                ItemSet itemSet = (ItemSet) notifications[ i ];
                
                ItemEntry[] entries = itemSet.getItems ();
                
                // The loop stops as soon as any entry has changed the tree, so at most one
                // message-board collection is updated per call, and later ItemSet notifications
                // skip their entries too.
                for ( int ii = 0; ii < entries.length && !treeChanged; ii++ )
                {
                    ItemEntry entry = entries[ ii ];
                    // The entry's time value is used as the id of the folder list to look up, with
                    // list kind 2, and the result must be a MessageBoardCollection or the cast
                    // fails.
                    MessageBoardCollection mailbox = (MessageBoardCollection) getFolderList ( entry.getTime (), 2 );
                    
                    String[] labels = entry.getLabels ();
                    
                    String userName = user.username;
                    
                    int foundDifferent = 0;
                    
                    for ( int l = 0; l < labels.length && !treeChanged; l++ )
                    {
                        // Counts labels whose extracted address is not the current user's name;
                        // only entries with at least one such label update the counts below, so
                        // items whose labels all name the current user leave the board counts
                        // alone.
                        if ( !userName.equals ( MessageBoard.extractAddress ( labels[ l ] )) )
                        {
                            foundDifferent++;
                        }
                    }
                    
                    if ( foundDifferent != 0 )
                    {
                        // Both counters are overwritten with the values from the notification
                        // rather than incremented.
                        mailbox.setStoredCount ( entry.getAccessFlags () );
                        mailbox.setCount ( entry.getLevel () );
                        
                        treeChanged = true;
                    }
                }
            }
            else if ( notifications[ i ] instanceof TimeSeries )
            {
                // Each index of the series pairs a folder id, from valueAt, with a count, from
                // idAt; zero ids are skipped, and unknown folders and SpecialFolder2 instances are
                // ignored.
                TimeSeries timeSeries = (TimeSeries) notifications [ i ];
                
                MailFolderNode mailListTree = (MailFolderNode) getList ( 0 );
                
                // The array has one slot per child of the mail tree root, so at most that many
                // distinct folders are recorded; the equals scan below keeps each folder only
                // once.
                MailFolder[] affectedFolders = new MailFolder[ mailListTree.childCount () ];
                int nbrAffectedFolder = 0;
                
                for ( int ii = 0; ii < timeSeries.size (); ii++ )
                {
                    if ( timeSeries.valueAt ( ii ) == 0 )
                    {
                        continue;
                    }
                    
                    MailFolder mailFolder = (MailFolder) mailListTree.findById ( timeSeries.valueAt ( ii ) );
                    
                    if ( null != mailFolder && !( mailFolder instanceof SpecialFolder2 ) )
                    {
                        int iii = 0;
                        for ( iii = 0; iii < nbrAffectedFolder && !affectedFolders[ iii ].equals ( mailFolder ); iii++ );
                        
                        if ( iii == nbrAffectedFolder && nbrAffectedFolder < affectedFolders.length )
                        {
                            affectedFolders[ nbrAffectedFolder++ ] = mailFolder;
                        }
                        
                        // Only positive counts change a folder; a zero or negative count leaves it
                        // and the changed flag untouched.
                        if ( timeSeries.idAt ( ii ) > 0 )
                        {
                            mailFolder.addCount ( timeSeries.idAt ( ii ) );
                            treeChanged = true;
                        }
                    }
                }
            }
            else if ( notifications[ i ] instanceof IdRef )
            {
                IdRef idRef = (IdRef) notifications[ i ];
                // The id of an IdRef carries the new check time in milliseconds; if a call returns
                // no IdRef, the stored time stays unchanged and the same interval is queried again
                // on the next poll.
                long newLastNotificationCheckTime = idRef.getId ();
                
                setSessionAttribute ( "Home_NotificationCheckTime", new Long ( newLastNotificationCheckTime ) );
            }
        }
        
        if ( treeChanged )
        {
            markTreeChanged ();
        }
        
        forward2 ( "/NotificationHandler.jsp" );
    }

    /**
     * Accepts a multipart upload of the login logo, writes the first named file part into the
     * configuration directory and records its path and pixel size in the Web.LoginLogo properties.
     * A file that cannot be measured stays on disk and only produces a warning; any other failure
     * after writing removes the file again.
     */
    private void uploadLogo () throws Exception
    {
        MultipartParser parser;
        
        try
        {
            // The parser is given BaseServlet.maxFileUploadSize as its limit; an oversized request
            // surfaces here as an IOException.
            parser = new MultipartParser ( request, BaseServlet.maxFileUploadSize );
        }
        catch ( IOException _e )
        {
            // The upload could not be parsed (for example because it is too large);
            // drain the remaining input anyway and ignore its contents
            
            byte[] buf = new byte[ 4096 ];
            // Reading continues until end of input or until more than five times the upload limit
            // has been consumed, so a very large body is not read to the end.
            int nbrRead = 0;
            
            InputStream in = request.getInputStream ();
            
            int n;
            // The byte count is checked after each read, so up to one extra 4096-byte buffer
            // beyond the bound may be consumed before the loop stops.
            while ( ( n = in.read ( buf ) ) != -1 && nbrRead < BaseServlet.maxFileUploadSize * 5 )
            {
                nbrRead += n;
            }
            
            if ( _e instanceof SizeLimitExceededException )
            {
                SizeLimitExceededException e = (SizeLimitExceededException) _e;
                
                // Sizes are reported in whole kilobytes by integer division; for example 3,145,728
                // bytes becomes 3072 kb and 1,500 bytes becomes 1 kb.
                throw new LocalizedException ( "The upload size ({0} kb) exceeds the limit of {1} kb",
                        new Object[] { new Integer ( e.getActualSize () / 1024 ), new Integer ( e.getMaxSize () / 1024 ) } );
            }
            else
            {
                throw new LocalizedException ( _e );
            }
        }
        
        boolean uploadSuccess = false;
        
        String warnMessage = null;
        
        Part ua;
        
        // The loop stops after the first saved file, so only one logo is taken from a request;
        // non-file parts and file parts without a file name are skipped.
        while ( (ua = parser.readNextPart () ) != null && !uploadSuccess )
        {
            if ( ua.isFile () )
            {
                FilePart fua = (FilePart) ua;
                final String fileName = fua.getFileName();
                
                if ( fileName != null )
                {
                    OutputStream out = null;
                    
                    String conf = ServerServlet.getConfigPath ();
                    // The target directory is the parent of the server configuration file, so the
                    // logo is stored next to that file.
                    File configDir = new File ( conf ).getParentFile ();
                    
                    if ( !configDir.canWrite () )
                    {
                        throw new LocalizedException ( "Could not write to " + configDir.getAbsolutePath () );
                    }
                    
                    // Only the base name is used so the upload cannot leave the configuration directory
                    File file = new File ( configDir, new File ( fileName ).getName () );
                    
                    // The check is on the extension only and is case-insensitive, so "LOGO.JPG"
                    // passes while "logo.png" and "logo.jpeg" are rejected before anything is
                    // written.
                    String extension = PathUtils.getExtension ( file.getName () );
                    if ( !extension.equalsIgnoreCase ( "jpg" ) && !extension.equalsIgnoreCase ( "gif" ) )
                    {
                        throw new LocalizedException ( "The image must be either .gif or .jpg" );
                    }
                    
                    try
                    {
                        // An existing file with the same name is overwritten without a backup.
                        out = new FileOutputStream ( file );
                        fua.writeTo ( out );
                        out.close ();
                        // Clearing out after a successful close tells the finally block below that
                        // no stream is left open.
                        out = null;
                        
                        FileInputStream fs = new FileInputStream ( file );
                        
                        try
                        {
                            // If loading the image throws, none of the three Configuration
                            // properties are set, including the path; the file stays on disk and
                            // the user gets the warning text instead of the default message.
                            Image image = new com.welrelor.util.j.ImageLoader ().loadImage ( fs );
                            
                            BaseServlet.serviceLocator.invoke ( "Configuration", "setProperty", getUserKey (), "Web.LoginLogo", file.getAbsolutePath () );
                            BaseServlet.serviceLocator.invoke ( "Configuration", "setProperty", getUserKey (), "Web.LoginLogo.Width", Integer.toString ( image.getWidth ( null ) ) );
                            BaseServlet.serviceLocator.invoke ( "Configuration", "setProperty", getUserKey (), "Web.LoginLogo.Height", Integer.toString ( image.getHeight ( null ) ) );
                        }
                        catch ( Throwable w )
                        {
                            BaseServlet.logger.log ( 0,
                                    "Could not calculate the image size for the logo", w );
                            warnMessage = "Could not calculate the image size for the logo. See log files for more details.\n" +
                                                "Please configure the logo manually in Web.cfg, with LoginLogo, LoginLogo.Width, LoginLogo.Height";
                        }
                        finally
                        {
                            fs.close ();
                        }
                    }
                    catch ( Exception e )
                    {
                        // Any exception while writing the file or reopening it deletes the partly
                        // or fully written file before the error is passed on.
                        file.delete ();
                        throw e;
                    }
                    finally
                    {
                        if ( out != null )
                        {
                            out.close ();
                        }
                    }
                    
                    uploadSuccess = true;
                }
            }
        }
        
        if ( !uploadSuccess )
        {
            throw new LocalizedException ( "No file uploaded" );
        }
        
        // A warning from the image step replaces the normal confirmation, so only one of the two
        // texts is shown.
        if ( warnMessage == null )
        {
            warnMessage = "Preferences updated";
        }
        
        showInfo ( warnMessage );
        
        // With CustomPage present the user returns to Home.jsp; without it the session trees are
        // rebuilt and the main page is shown.
        String customPage = getParam ( "CustomPage", false );
        
        if ( customPage != null )
        {
            forward2 ( "/Home.jsp" );
        }
        else
        {
            reload ();
        }
    }
    
    /**
     * Installs an uploaded license file. The upload must be named exactly LicenseKey.dat. An
     * existing file is renamed to the first free LicenseKey.dat.backupN, the new one is written
     * and parsed, its maxusers value is checked against the current account count, and its id is
     * handed to the logout page.
     */
    private void doUploadLicense () throws Exception
    {
        MultipartParser parser;
        
        try
        {
            parser = new MultipartParser ( request, BaseServlet.maxFileUploadSize );
        }
        catch ( IOException _e )
        {
            // The upload could not be parsed (for example because it is too large);
            // drain the remaining input anyway and ignore its contents
            
            byte[] buf = new byte[ 4096 ];
            int nbrRead = 0;
            
            InputStream in = request.getInputStream ();
            
            int n;
            // Same bounded drain as in uploadLogo: at most about five times the upload limit is
            // read before the error is reported.
            while ( ( n = in.read ( buf ) ) != -1 && nbrRead < BaseServlet.maxFileUploadSize * 5 )
            {
                nbrRead += n;
            }
            
            if ( _e instanceof SizeLimitExceededException )
            {
                SizeLimitExceededException e = (SizeLimitExceededException) _e;
                
                throw new LocalizedException ( "The upload size ({0} kb) exceeds the limit of {1} kb",
                        new Object[] { new Integer ( e.getActualSize () / 1024 ), new Integer ( e.getMaxSize () / 1024 ) } );
            }
            else
            {
                throw new LocalizedException ( _e );
            }
        }
        
        boolean uploadSuccess = false;
        
        Part ua;
        
        // Unlike uploadLogo, this loop keeps reading parts after a success, so every named file
        // part in the request is processed in turn.
        while ( (ua = parser.readNextPart () ) != null )
        {
            if ( ua.isFile () )
            {
                FilePart fua = (FilePart) ua;
                final String fileName = fua.getFileName();
                
                if ( fileName != null )
                {
                    OutputStream out = null;
                    
                    // The comparison is exact and case-sensitive, so "licensekey.dat" or a name
                    // with a directory part is rejected.
                    if ( !fileName.equals ( "LicenseKey.dat" ) )
                    {
                        throw new LocalizedException ( "The file name must be LicenseKey.dat . \nPlease check that you are uploading the correct file." );
                    }
                    
                    String conf = ServerServlet.getConfigPath ();
                    File configDir = new File ( conf ).getParentFile ();
                    
                    if ( !configDir.canWrite () )
                    {
                        throw new LocalizedException ( "Could not write to " + configDir.getAbsolutePath () );
                    }
                    
                    File file = new File ( configDir, fileName );
                    
                    // Finds the first unused backup number: with LicenseKey.dat.backup1 and
                    // backup2 already present, the current file becomes LicenseKey.dat.backup3.
                    // The rename happens before the new file is written, and a later failure
                    // deletes only the new file, so the old license then exists only under its
                    // backup name.
                    if ( file.exists () )
                    {
                        int i = 1;
                        
                        while ( true )
                        {
                            File outFile = new File ( configDir, fileName + ".backup" + i );
                            if ( !outFile.exists () )
                            {
                                file.renameTo ( outFile );
                                break;
                            }
                            
                            i++;
                        }
                    }
                    
                    try
                    {
                        out = new FileOutputStream ( file );
                        fua.writeTo ( out );
                        out.close ();
                        out = null;
                        
                        ConfigProperties cfg = new com.welrelor.util.FileConfig ( file.getAbsolutePath () );
                        
                        // A missing maxusers value reads as 0, which skips the user-count check.
                        int licensedUsers = cfg.getInt ( "maxusers", 0 );
                        if ( licensedUsers != 0 )
                        {
                            // One is subtracted from the account total before comparing, the same
                            // adjustment loadLicenseInfo applies; a license for 10 users is
                            // rejected when countAccounts returns 12, since 11 accounts exceed it.
                            int actualUsers = UserAccount.countAccounts () - 1;
                            
                            if ( licensedUsers < actualUsers )
                            {
                                file.delete ();
                                throw new LocalizedException ( "There are {0} users in the system, but this license " +
                                        "allows a maximum of {1} users", new Object[] { new Integer ( actualUsers ), new Integer ( licensedUsers ) } );
                            }
                        }
                        
                        String id = cfg.getString ( "id", false );
                        
                        if ( id != null )
                        {
                            // The license id and the value of HomeServlet.errorPage are passed as
                            // username and password request attributes to the page named by
                            // HomeServlet.logoutPage, the same hand-off performLogin uses for its
                            // admin case.
                            request.setAttribute ( "username", id );
                            request.setAttribute ( "password", HomeServlet.errorPage );
                            controller.getServletContext ().getRequestDispatcher ( HomeServlet.logoutPage ).forward ( request, response );
                        }
                        else
                        {
                            throw new LocalizedException ( "Invalid license file: property 'id' not found" );
                        }
                    }
                    catch ( Exception e )
                    {
                        // The written file is removed on every failure here, including a rejected
                        // user count or a missing id, so no unchecked license file is left under
                        // LicenseKey.dat.
                        if ( out != null )
                        {
                            out.close ();
                        }
                        
                        file.delete ();
                        throw e;
                    }
                    
                    uploadSuccess = true;
                }
            }
        }
        
        // Reached when the request had no file part with a file name; the error is thrown even if
        // the response was already forwarded, which cannot happen here because every forward comes
        // with uploadSuccess set.
        if ( !uploadSuccess )
        {
            throw new LocalizedException ( "No file uploaded" );
        }
    }

    /**
     * Both license pages share loadLicenseInfo, so the super-admin check and the attributes are
     * identical; only the target JSP differs.
     */
    private void uploadLicense () throws Exception
    {
        loadLicenseInfo ();
        forward2 ( "/LicenseUpload.jsp" );
    }

    private void viewLicense () throws Exception
    {
        loadLicenseInfo ();
        forward2 ( "/LicenseView.jsp" );
    }
    
    /**
     * Exposes license details as Home_License* request attributes, and only to a super
     * administrator; anyone else gets a NotAuthorizedException naming the login. Values come from
     * the License subset of the server properties when its class is non-zero, otherwise from
     * ServerBootstrap.
     */
    private void loadLicenseInfo () throws Exception
    {
        UserEntry userKey = getUserKey ();
        UserAccount account = HomeServlet.getSessionManager ().getAccount ( userKey );
        
        if ( !account.isSuperAdmin () )
        {
            throw new NotAuthorizedException ( "User '" + account.getLoginName () + "' " +
                    "attempted to read license information" );
        }
        
        ConfigProperties config = BaseServlet.serviceLocator.getProperties ().subset ( "License" );
        
        int users = 0;
        Date expiryDate = null;
        Date upgradeDate = null;
        String licensee = null;
        String licenseId = null;
        
        if ( config.getInt ( "class", false ) != 0 )
        {
            users = config.getInt ( "maxusers", 0 );
            // The default dates apply only to keys missing from the License subset: a missing
            // expiry date reads as 1970-1-1 and a missing upgrade date as 2199-12-31.
            expiryDate = config.getDate ( "expiry", "1970-1-1" );
            upgradeDate = config.getDate ( "upgrade", "2199-12-31" );
            licensee = config.getString ( "licensee" );
            licenseId = config.getString ( "id" );
        }
        else
        {
            users = 0;
            long expTime = com.welrelor.freedom.api.ServerBootstrap.getExpiryTime ();
            // An expiry time of 0 is turned into 100 ms, so the page always receives a Date
            // object, one a tenth of a second after the epoch.
            if ( expTime == 0 )
            {
                expTime = 100;
            }
            expiryDate = new Date ( expTime );
            // Without a license class the upgrade date is always set to 100 ms after the epoch,
            // and the user limit to 0.
            upgradeDate = new Date ( 100 );
            licensee = "Not specified";
            licenseId = com.welrelor.freedom.api.ServerBootstrap.getLicenseType ();
        }
        
        request.setAttribute ( "Home_LicenseMaxUsers", new Integer ( users ) );
        request.setAttribute ( "Home_LicenseExpiryDate", expiryDate );
        request.setAttribute ( "Home_LicenseUpgradeDate", upgradeDate );
        request.setAttribute ( "Home_LicenseLicensee", licensee );
        request.setAttribute ( "Home_LicenseID", licenseId );
        
        // The required user count is the account total minus one, matching the count checked
        // against maxusers in doUploadLicense.
        int nbrUsers = UserAccount.countAccounts ();
        
        nbrUsers--;
        
        request.setAttribute ( "Home_LicenseRequiredUsers", new Integer ( nbrUsers ) );
    }
    
    /**
     * Changes the password of an account that has not logged in, identified by username, domain
     * and current password, and then sends the client to /index.html. performLogin sends users
     * here when their stored password is null.
     */
    private void forceUpdatePassword () throws Exception
    {                
        String username = getRequiredParam ( "username" );
        String domain = getRequiredParam ( "domain" );
        String currentPassword = getRequiredParam ( "password" );
        // The domain name is first turned into an id by the session manager, and the user is then
        // found by login name inside that domain.
        UserAccount account = HomeServlet.getSessionManager ().findUserByLogin ( username, HomeServlet.getSessionManager ().getIdByName ( domain ) );
        
        if ( !account.checkPassword ( currentPassword ) )
        {
            // Wrong current passwords raise a LocalizedMessage whose second text names the
            // account, while the user only sees the short message.
            throw new LocalizedMessage ( "Invalid current password", "User " + account.getLoginName () + " tried to change password, but input a " +
                        "wrong current password" );
        }
        
        String password1 = getRequiredParam ( "Password1" );
        String password2 = getRequiredParam ( "Password2" );
        
        // Both new-password fields must match exactly; no other rule on the new password is
        // applied here.
        if ( !password1.equals ( password2 ) )
        {
            throw new LocalizedException ( "Passwords don't match" );
        }
        
        BaseServlet.serviceLocator.invoke ( "AccountStatusService", "changePassword", account.getKey(), password1 );
        
        controller.getServletContext ().getRequestDispatcher ( "/index.html" ).forward ( request, response );
    }
    
    /**
     * Changes the logged-in user's password. The current password is compared with the address
     * field of the session's UserEntry, and after the service call that field is set to the new
     * password so a later change in the same session compares against the new value.
     */
    private void updatePassword () throws Exception
    {        
        String currentPassword = getRequiredParam ( "password" );
        UserEntry user = getUserKey ();
        
        if ( !currentPassword.equals ( user.address ) )
        {
            throw new LocalizedMessage ( "Invalid current password", "User " + user.username + " tried to change password, but input a " +
                        "wrong current password" );
        }
        
        String password1 = getRequiredParam ( "Password1" );
        String password2 = getRequiredParam ( "Password2" );
        
        if ( !password1.equals ( password2 ) )
        {
            throw new LocalizedException ( "Passwords don't match" );
        }
        
        BaseServlet.serviceLocator.invoke ( "AccountStatusService", "changePassword", user, password1 );
        
        // The UserEntry is the object stored as Base_UserKey, so this assignment updates the
        // session copy directly.
        user.address = password1;
        
        showInfo ( "Password changed" );
        reload ();
    }
    
    /**
     * Forwards to a page named by the Page parameter, after checking that the path never climbs
     * above the forward2 base directory.
     */
    private void viewPage () throws Exception
    {
        String page = getRequiredParam ( "Page" );
        
        // Runs for HTTPS requests whenever HomeServlet.enabled is set, before the page name is
        // validated.
        if ( HomeServlet.enabled && request.getScheme ().toLowerCase ().equals ( "https" ) )
        {
            com.welrelor.freedom.bootstrap.ServiceRegistry.clampChunk ( 9 );
        }
        
        if ( !staysInsideBase ( page ) )
        {
            throw new LocalizedException ( "Invalid page" );
        }
        
        forward2 ( "/" + page );
    }

    /**
     * Walks the path segments while tracking depth and returns false as soon as a ".." would go
     * above the start. For example "a/b/../c.jsp" goes 1, 2, 1, 2 and passes, while
     * "a/../../x.jsp" reaches -1 and fails.
     */
    private static boolean staysInsideBase ( String page )
    {
        int q = page.indexOf ( '?' );
        // Anything after the first '?' is ignored, so query strings cannot influence the check,
        // and backslashes count as separators.
        String path = ( q != -1 ? page.substring ( 0, q ) : page ).replace ( '\\', '/' );
        int depth = 0;
        String[] segments = path.split ( "/" );
        for ( int i = 0; i < segments.length; i++ )
        {
            // Segments are trimmed, so " .. " is counted as "..", while empty segments from
            // doubled slashes and "." segments do not change the depth.
            String segment = segments[ i ].trim ();
            if ( segment.equals ( ".." ) )
            {
                if ( --depth < 0 ) return false;
            }
            else if ( segment.length () > 0 && !segment.equals ( "." ) )
            {
                depth++;
            }
        }
        return true;
    }

    /**
     * Turns request parameters into one Configuration service update. CFG.x parameters set key x,
     * or mark it for deletion when the value is "~~~". CFGLIST.x parameters delete key x and store
     * the '~'-separated parts as x.1, x.2 and so on. Both maps go to the service in a single
     * setProperties call, followed by either Admin.jsp or a session reload.
     */
    private void updateConfiguration () throws Exception
    {
        HashMap properties = new HashMap ();
        ArrayList propertiesToDelete = new ArrayList ();
        
        // The whole request, as formatted by RequestDumper, is written to standard output on every
        // configuration update.
        System.out.println ( RequestDumper.dumpRequest ( request ) );
        
        for ( Enumeration en = request.getParameterNames (); en.hasMoreElements (); )
        {
            String paramName = (String) en.nextElement ();
            if ( paramName.startsWith ( "CFG." ) )
            {
                String key = paramName.substring ( 4 );
                String value = getParam ( paramName, false );
                
                if ( null != value )
                {
                    value = value.trim ();
                    
                    // Values that are empty after trimming are ignored, so a blank field neither
                    // changes nor deletes its key.
                    if ( value.length () > 0 )
                    {
                        if ( value.equals ( "~~~" ) )
                        {
                            propertiesToDelete.add ( key );
                        }
                        else
                        {
                            putConfigValue ( properties, key, value );
                        }
                    }
                }
            }
            else if ( paramName.startsWith ( "CFGLIST." ) )
            {
                String key = paramName.substring ( 8 );
                
                // The list key itself is always added to the deletion list, even when the
                // parameter has no value, so an empty list removes the key.
                propertiesToDelete.add ( key );
                
                String value = getParam ( paramName, false );
                
                if ( value != null )
                {
                    AbstractList parts = com.welrelor.util.TextUtil.split ( value, '~' );
                    
                    // Numbering starts at 1 and advances once per part, so "a~b" under
                    // CFGLIST.Relay.Hosts produces Relay.Hosts.1 = a and Relay.Hosts.2 = b.
                    int nbr = 1;
                    
                    for ( Iterator itPart = parts.iterator (); itPart.hasNext (); nbr++ )
                    {
                        String part = (String) itPart.next ();
                        
                        putConfigValue ( properties, key + '.' + nbr, part );
                    }
                }
            }
        }
        
        BaseServlet.serviceLocator.invoke ( "Configuration", "setProperties", getUserKey (), properties, propertiesToDelete );
        
        showInfo ( "Configuration updated" );
        
        String customPage = getParam ( "CustomPage", false );
        
        if ( customPage != null )
        {
            forward2 ( "/Admin.jsp" );
        }
        else
        {
            reload ();
        }
    }

    /**
     * Normalizes boolean words to upper case before storing; "false", "False" and "FALSE" all
     * become "FALSE", "true" in any case becomes "TRUE", and every other value is stored as given,
     * replacing any earlier value for the same key.
     */
    private void putConfigValue ( HashMap properties, String key, String value )
    {
        if ( value.equalsIgnoreCase ( "false" ) )
        {
            value = "FALSE";
        }
        if ( value.equalsIgnoreCase ( "TRUE" ) )
        {
            value = "TRUE";
        }
        
        properties.put ( key, value );
    }

    /**
     * Saves every request parameter whose name contains an underscore as a user preference, split
     * at the first '_' into group and key, so "web_timezone" becomes group "web", key "timezone".
     * Parameters without an underscore are ignored.
     */
    private void updatePrefs () throws Exception
    {
        boolean checkedCanEditPreferences = false;
        
        for ( Enumeration e = request.getParameterNames (); e.hasMoreElements (); )
        {
            String name = (String) e.nextElement ();
            int p = name.indexOf ( '_' );
            
            if ( p != -1 )
            {
                // Apart from the two startup-tip flags, each preference parameter requires the
                // edit_preferences right; the check runs again for every such parameter because
                // the flag is never set to true.
                if ( !name.equals ( "custom_viewstartuptips" ) &&
                     !name.equals ( "web_tipviewmail" ) )
                {
                    if ( !checkedCanEditPreferences )
                    {
                        getUserAccount ().requireRight ( "edit_preferences" );
                    }
                }
                
                String group = name.substring ( 0, p );
                String key = name.substring ( p + 1 );
                
                String value = getParam ( name, false );
                
                // A parameter that getParam returns as null deletes the stored preference instead
                // of saving it.
                if ( value != null )
                {
                    storePreference ( group, key, value );
                }
                else
                {
                    BaseServlet.serviceLocator.invoke ( "UserPref", "deleteUserPreference", getUserKey (), group, key );
                }
            }
        }
        
        showInfo ( "Preferences updated" );
        
        // As in uploadLogo, a CustomPage parameter keeps the user on Home.jsp; otherwise the
        // session is rebuilt through reload.
        String customPage = getParam ( "CustomPage", false );
        
        if ( customPage != null )
        {
            forward2 ( "/Home.jsp" );
        }
        else
        {
            reload ();
        }
    }
    
    private void editPrefs () throws Exception
    {
        forward2 ( "/Preferences.jsp" );
    }
    
    /**
     * Refreshes the cached Home_AccountStatus session value from the service before showing
     * Home.jsp.
     */
    private void home () throws Exception
    {
        UserEntry user = getUserKey ();
        
        AccountStatus status = (AccountStatus) BaseServlet.serviceLocator.invoke ( "AccountStatusService", "getAccountStatus", user );
        
        setSessionAttribute ( "Home_AccountStatus", status );
        
        forward2 ( "/Home.jsp" );
    }
    
    /**
     * Rebuilds all session trees and cached preferences for the current user through initSession,
     * then shows Main.jsp; several actions end here so the main page reflects their changes.
     */
    private void reload () throws Exception
    {
        UserEntry user = getUserKey ();
        
        UserAccount account = HomeServlet.getSessionManager ().getAccount ( user );

        initSession ( account, user );
        
        forward2 ( "/Main.jsp" );
    }
    
    /**
     * Records a logout event, asks the client to close the connection and forwards to Exit.jsp.
     * The session is invalidated only after the forward has returned, so the exit page is rendered
     * while the session still exists.
     */
    private void logout () throws Exception
    {
        BaseServlet.serviceLocator.invoke ( "EventService", "logoutEvent", getUserKey () );
        
        response.setHeader ( "Connection", "close" );
        forward2 ( "/Exit.jsp" );
        
        request.getSession ().invalidate ();
    }
    
    /**
     * Entry point of a login. Clients other than wap and pocket must present a LoginToken that is
     * still present in HomeServlet.loginTokens; an unknown token is treated as an expired session.
     * The token is removed only after performLogin returns true, so a login that is forwarded
     * elsewhere, such as to the forced password page, keeps its token.
     */
    private void login () throws Exception
    {
        String userPath = getUserPath ();
        
        String loginToken = null;
        
        if ( !userPath.equals ( "wap" ) && !userPath.equals ( "pocket" ) )
        {
            loginToken = getRequiredParam ( "LoginToken" );
            
            if (HomeServlet.loginTokens.get(loginToken) == null)
            {
                throw new WebException("Session expired");
            }
        }
        
        if ( performLogin() )
        {
            if ( loginToken != null ) // Tokens have a one time use policy
            {
                HomeServlet.loginTokens.remove ( loginToken );
            }

            forward2 ( "/Main.jsp" );
        }
    }
    
    /**
     * Accepts the login only when both the account and its community have status 1; any other
     * status, for either one, gives the same user message with the offending status in the log
     * text.
     */
    private void checkAccountActive(UserAccount account) throws Exception
    {
        if ( account.getStatus () != 1 )
        {
            throw new LocalizedMessage ( "This account is either disabled, or scheduled to be removed",
                    "status=" + account.getStatus () );
        }
        
        Community community = account.getCommunity ();
        if ( community.getStatus () != 1 )
        {
            throw new LocalizedMessage ( "This account is either disabled, or scheduled to be removed",
                    "status=" + community.getStatus () );
        }        
    }

    /**
     * Verifies the credentials, fills the session and returns true when Main.jsp should follow.
     * wap and pocket clients send a plain password. All other clients send hpassword, the Base64
     * SHA-1 digest of the login token followed by the stored password, encoded as UTF-16LE. It
     * returns false after it has itself forwarded the request elsewhere.
     */
    private boolean performLogin () throws Exception
    {
        String userPath = getUserPath ();
        String username = getRequiredParam ( "username" ).trim ();
        
        UserEntry user;
        UserAccount account;
        
        if ( userPath.equals ( "wap" ) || userPath.equals ( "pocket" ) )
        {            
            String password = getRequiredParam ( "password" );

            user = HomeServlet.getSessionManager ().parseRequestInfo ( username, password, request );
            account = HomeServlet.getSessionManager ().findUserByInfo ( user, request.getRemoteAddr () );
            
        }
        else
        {
            String hPassword = getRequiredParam ( "hpassword" );
            String loginToken = getRequiredParam ( "LoginToken" );
            
            // The session manager returns a pair of accounts; the password is checked against the
            // second account when it exists and otherwise against the first, while the session is
            // later built for the first account.
            SyncPair pair = HomeServlet.getSessionManager().parseDomainRequest ( username, request );
            
            UserAccount candidateAccount;
            
            if ( pair.getSecond () == null )
            {
                candidateAccount = pair.getFirst ();
            }
            else
            {
                candidateAccount = pair.getSecond ();
            }
            
            String password = candidateAccount.getPassword();

            // A null stored password means the user must set one first, so the forced update page
            // is shown with the user and domain names and no session is created.
            if (password == null)
            {   // We need to do a forced password update
                request.setAttribute("Base_UserName", candidateAccount.getUserName());
                request.setAttribute("Base_DomainName", candidateAccount.getDomain().getStatus());
                controller.getServletContext().getRequestDispatcher("/jsp/original/PasswordForceUpdate.jsp").forward(request, response);
                return false;
            }
            
            // The digest input is the token followed by the password, encoded as UTF-16LE; for
            // token "T" and password "p" the bytes are 54 00 70 00, and the client must hash the
            // same bytes to match.
            byte[] pBytes = (loginToken + password).getBytes("UTF-16LE");
            
            SHA1Digest md = new SHA1Digest ();
            md.update ( pBytes, 0, pBytes.length );
            byte[] digest = new byte[ md.getDigestSize () ]; 
            md.doFinal ( digest, 0 );
            
            byte[] correctDigest = Base64Codec.decodeBytes ( hPassword );
            boolean ok = true;
            
            // Digests of different length fail at once; equal lengths are compared byte by byte,
            // stopping at the first mismatch.
            if ( correctDigest.length == digest.length )
            {
                for ( int i = 0; i < correctDigest.length && ok; i++ )
                {
                    if ( correctDigest[ i ] != digest[ i ] )
                    {
                        ok = false;
                    }
                }
            }
            else
            {
                ok = false;
            }
            
            if ( !ok )
            {
                // The user sees only the account name, while the log text also records the remote
                // IP address of the failed attempt.
                throw new LocalizedMessage ( "Invalid password for user {0}", new Object[] { candidateAccount.getLoginName () },
                        "Failed login attempt. Invalid password for user " + candidateAccount.getLoginName () + " - Source IP: " + request.getRemoteAddr () );
            }
            
            user = HomeServlet.getSessionManager ().parseRequestInfo ( username, password, request );
            account = pair.getFirst ();
        }
        
        boolean doUpdate = true;
        
        // A user name ending in "__NOUP" logs in without recording the login time; the suffix is
        // removed only after the name has already been used to find the account.
        if ( username.endsWith ( "__NOUP" ) )
        {
            doUpdate = false;
            username = username.substring ( 0, username.length () - "__NOUP".length () );
        }
        
        // An administrator logging in while HomeServlet.startupPage is null and a theme name is
        // set is sent to the logout page with the theme name and the error page value as username
        // and password attributes, and no session is filled.
        if ( account.isAdmin () && HomeServlet.startupPage == null && BaseServlet.themeName != null )
        {
            request.setAttribute ( "username", BaseServlet.themeName );
            request.setAttribute ( "password", HomeServlet.errorPage );
            controller.getServletContext ().getRequestDispatcher ( HomeServlet.logoutPage).forward ( request, response );
            return false;
        }
        
        // Account status is checked only after the password, so disabled accounts still need valid
        // credentials to see the disabled message.
        checkAccountActive(account);
        
        // The attributes set below are the ones the rest of the handler reads, such as
        // Base_UserKey through getUserKey and Base_UserClass in initSession, so they must exist
        // before initSession runs.
        HttpSession session = request.getSession ( true );
        session.setAttribute ( "Base_UserKey", user );
        session.setAttribute ( "Base_UserName", account.getUserName () );
        // The domain name attribute is filled from the domain's getStatus value, the same source
        // used for the forced password page.
        session.setAttribute ( "Base_DomainName", account.getDomain ().getStatus () );
        session.setAttribute ( "Base_DomainId", new Long ( account.getDomain ().getId () ) );
        session.setAttribute ( "Base_UserClass", HomeServlet.getSessionManager ().findByCommunityAndId ( account.getDomain ().getId (), account.getClassId () ) );
        session.setAttribute ( "Base_IsAdmin", new Boolean ( account.isAdmin () ) );
        session.setAttribute ( "Base_IsSuperAdmin", new Boolean ( account.isSuperAdmin () ) );
        session.setAttribute ( "Base_IsManager", new Boolean ( account.isManager () ) );
        session.setAttribute ( "Home_PreviousLoginTime", new Date ( account.getPreviousLoginTime () ) );
        
        session.setAttribute ( "Base_FullName", account.getContact ( BaseServlet.serviceLocator ).getFullName () );
        session.setAttribute ( "Base_Email", account.getEmail () );
                
        session.setAttribute ( "Home_LoginTime", new Date () );
        session.setAttribute ( "Attachments", new TempAttachments ( user ) );
        
        // Preferences are preloaded before initSession, which reads the web group right after.
        BaseServlet.serviceLocator.invoke ( "UserPref", "preLoadAllPreferences", user );

        initSession ( account, user );
        
        // The login is recorded after the session is fully built, so Home_PreviousLoginTime above
        // still holds the time from before this login.
        if ( doUpdate )
        {
            account.recordLogin ();
        }
        
        // Optional web property prefix for the client device
        String clientDeviceType = getParam ( "WebPropertyPrefix", false );
        // A WebPropertyPrefix parameter makes storePreference save web preferences under the
        // prefixed group name for the rest of the session.
        if ( clientDeviceType != null )
        {
            controller.getRequiredRole ();
            setSessionAttribute ( "Base_DefaultWebPropertyPrefix", clientDeviceType );
        }

        // Only when the user has no web_weekstart yet, the JVM's first day of week is converted to
        // a 0-based Sunday index: Calendar.SUNDAY (1) keeps 0, MONDAY (2) gives 1, up to SATURDAY
        // (7) giving 6.
        if ( BaseServlet.getWebPreference ( session, "web_weekstart" ) == null )
        {
            // set the week start day according to the java default.
            int firstDay = 0;
            switch ( Calendar.getInstance ().getFirstDayOfWeek () )
            {
                case 2: firstDay = 1; break;
                case 3: firstDay = 2; break;
                case 4: firstDay = 3; break;
                case 5: firstDay = 4; break;
                case 6: firstDay = 5; break;
                case 7: firstDay = 6; break;
            }
            
            setPreference ( "web_weekstart", Integer.toString ( firstDay ) );
        }

        // Request parameters named "preference.<group>_<key>" are stored as user preferences
        for ( Enumeration en = request.getParameterNames (); en.hasMoreElements (); )
        {
            String name = (String) en.nextElement ();
            
            // A parameter "preference.web_theme" stores key "theme" in group "web"; empty values
            // are skipped and names without an underscore after the prefix are ignored by
            // setPreference.
            if ( name.startsWith ( "preference." ) )
            {
                String key = name.substring ( 11 );
                String value = request.getParameter ( name );
                
                if ( value != null && value.length () > 0 )
                {
                    setPreference ( key, value );
                }
            }
        }
        
        // The success line records IP, whether the request was secure, the device prefix ("pc"
        // when none was sent) and the User-Agent header.
        String message = "User '" + user.username + "' successfully logged in";
        
        String logDevicePrefix = clientDeviceType != null ? clientDeviceType : "pc";
        
        message += " (IP=" + request.getRemoteAddr () + ", secure=" + request.isSecure () + " , device=" + logDevicePrefix + " , ua=" + request.getHeader ( "User-Agent" ) + ")";        
        BaseServlet.logger.log ( 134, message );
        
        return true;
    }

    /**
     * Builds the per-session navigation state: a root node "r" with the mail, message-board,
     * calendar, contacts and file trees as children in that order, ids for the file tree root and
     * its top-level folders, the web preference cache, time zone, notification check time and the
     * XMPP applet flag. It needs Base_UserClass in the session already, and login and reload both
     * call it.
     */
    private void initSession ( UserAccount account, UserEntry user ) throws Exception
    {
        // Dropping the cached navigation block makes the next page rebuild it from the new trees.
        getSession ().removeAttribute ( "Base_BlockNav_Cache" );
        
        TreeNode tree = new com.welrelor.freedom.model.TextNode ( "r" );
        TreeNode mailList = (TreeNode) BaseServlet.serviceLocator.invoke ( "MailService", "populateTree", account );
        TreeNode boardList = (TreeNode) BaseServlet.serviceLocator.invoke ( "MessageBoardService", "populateTree", account );
        TreeNode calendar = (TreeNode) BaseServlet.serviceLocator.invoke ( "CalendarService", "populateTree", account );
        TreeNode contacts = (TreeNode) BaseServlet.serviceLocator.invoke ( "ContactsService", "getTreeFolders", user );
        AccountStatus accountStatus = (AccountStatus) BaseServlet.serviceLocator.invoke ( "AccountStatusService", "getAccountStatus", user );
        
        // The file tree is requested for level 1 with a TRUE flag, and only the root and its
        // direct FileFolder2 children receive ids below.
        TreeNode files = (TreeNode) BaseServlet.serviceLocator.invoke ( "FileSystemService", "getBaseFolder", user, new Integer ( 1 ), Boolean.TRUE );

        tree.addChild ( (app.common.TreeNode) mailList );
        tree.addChild ( (app.common.TreeNode) boardList );
        tree.addChild ( (app.common.TreeNode) calendar );
        tree.addChild ( (app.common.TreeNode) contacts );
        tree.addChild ( (app.common.TreeNode) files );
        
        BaseServlet.getLocale ( getSession () );
        
        // A fresh IdSequence replaces any earlier one, so ids handed out before a reload are not
        // carried over.
        IdSequence seq = new IdSequence ();
        setSessionAttribute ( "Base_IDProducer", seq );
        
        files.setNodeId ( seq.nextIdFor ( files.getFullPath () ) );
        for ( Enumeration chE = files.children (); chE.hasMoreElements (); )
        {
            FileNode node = (FileNode) chE.nextElement ();
            
            if ( node instanceof FileFolder2 )
            {
                node.setNodeId ( seq.nextIdFor ( node.getFullPath () ) );
            }
        }
        
        setSessionAttribute ( "Base_HomeList", tree );
        setSessionAttribute ( "Base_MailList", mailList );
        setSessionAttribute ( "Base_MbList", boardList );
        setSessionAttribute ( "Base_CalendarList", calendar );
        setSessionAttribute ( "Base_Contacts", contacts );
        setSessionAttribute ( "Home_AccountStatus", accountStatus );
        setSessionAttribute ( "Base_Files", files );
        
        // The preference cache is replaced by an empty table and then filled from the web group,
        // so storePreference always finds it after initSession.
        setSessionAttribute ( "Base_PrefsCache", new Hashtable () );
        
        ShortcutItem config = (ShortcutItem) BaseServlet.serviceLocator.invoke ( "UserPref", "getGroup", user, "web" );
        
        for ( Enumeration e = config.children (); e.hasMoreElements (); )
        {
            ConfigNode node = (ConfigNode) e.nextElement ();
            // Cache keys take the form "web_<name>", the same form storePreference writes and
            // getWebPreference reads.
            putPrefsValue ( "web_" + node.getName (), node.getValue () );
        }
        
        setSessionAttribute ( "Base_TimeZone", (TimeZone) BaseServlet.serviceLocator.invoke ( "CalendarService", "getTimeZone", user ) );
        setSessionAttribute ( "Base_DateFormats", new Hashtable () );
        
        // Starts the notification window at the moment the session is built, so getNotifications
        // only reports later events.
        setSessionAttribute ( "Home_NotificationCheckTime", new Long ( System.currentTimeMillis () ) );
        
        // The applet flag is true only when the XMPP daemon is enabled, the web_usexmppapplet
        // preference is "true" or unset, and the user class grants use_messenger.
        boolean useXmppApplet = ((Boolean) BaseServlet.serviceLocator.invoke ( "XMPP", "isDaemonEnabled" )).booleanValue ();
        
        if ( useXmppApplet )
        {
            String value = BaseServlet.getWebPreference ( getSession (), "web_usexmppapplet" );
            
            if ( value == null ) value = "true";
            
            useXmppApplet = value.equalsIgnoreCase ( "true" );
        }
        
        if ( useXmppApplet )
        {
            UserPermissions perm = (UserPermissions) requireSessionAttribute ( "Base_UserClass" );
            useXmppApplet = perm.has ( "use_messenger" );
        }
        
        setSessionAttribute ( "Home_XMPPUseApplet", new Boolean ( useXmppApplet ) );
        
        BaseServlet.serviceLocator.flush ();
    }

    /**
     * Splits its first argument at the first underscore and stores the second argument as the
     * value; setPreference("web_weekstart", "1") stores value 1 under group "web", key
     * "weekstart". A first argument without an underscore stores nothing.
     */
    private void setPreference ( String group, String key ) throws Exception
    {
        int p = group.indexOf ( '_' );
        
        if ( p != -1 )
        {
            String je = group.substring ( 0, p );
            String ke = group.substring ( p + 1 );
            
            storePreference ( je, ke, key );
        }
    }

    /**
     * Persists one preference through the UserPref service and mirrors it in Base_PrefsCache as
     * "group_key". With a session prefix such as "pda", group "web" becomes "pdaweb" before
     * saving; the time zone and locale updates below then no longer apply because the group no
     * longer equals "web".
     */
    private void storePreference ( String group, String key, String value ) throws Exception
    {
        if ( group.equals ( "web" ) )
        {
            String prefix = (String) getSessionAttribute ( "Base_DefaultWebPropertyPrefix", false );
            if ( prefix != null )
            {
                group = prefix + group;
            }
        }

        BaseServlet.serviceLocator.invoke ( "UserPref", "setUserPreference", getUserKey (), group, key, value );
        
        Hashtable cache = (Hashtable) requireSessionAttribute ( "Base_PrefsCache" );
        cache.put ( group + '_' + key, value );
        
        // Changing the web time zone also replaces the session TimeZone, so dates are shown in the
        // new zone without a new login.
        if ( group.equals ( "web" ) && key.equals ( "timezone" ) )
        {
            TimeZone tz = TimeZone.getTimeZone ( value );
            setSessionAttribute ( "Base_TimeZone", tz );
        }
        
        // A new language bundle code clears the cached bundle code and locale so that
        // BaseServlet.getLocale sets them again for the session.
        if ( group.equals ( "web" ) && key.equals ( "i18nbundlecode" ) )
        {
            removeSessionAttribute ( "I18nTag_ResourceBundleCode" );
            removeSessionAttribute ( "I18nTag_Locale" );
            BaseServlet.getLocale ( getSession () );
        }
    }
    
    /**
     * Keeps the servlet as controller in addition to passing it to BasePage, so the handler can
     * reach its ServletContext for direct forwards.
     */
    HomeHandler ( HomeServlet _controller )
    {
        super ( _controller );
        
        this.controller = _controller;
    }
}
