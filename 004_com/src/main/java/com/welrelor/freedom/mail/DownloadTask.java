/*
 * Downloads one account's new POP3 messages and moves them into the spool directory. execute runs
 * download, then removes the account from AccountFetcher's seen set, fetches the account again
 * when the batch limit was hit, and wakes PrimaryMailService when files are pending. download
 * writes each message whose UID is not in the account's cache to a temp file with an added first
 * header line, drops duplicates by a header value, then copies the remaining files into targetDir
 * and updates the UID cache. On any failure it calls rollback, deletes the files it created, quits
 * without committing and rethrows as MailException. The result goes back through the
 * DownloadConfig's pendingFiles field.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.policy.AccountFetcher;
import com.welrelor.freedom.policy.PrimaryMailService;
import com.welrelor.mail.MailException;
import com.welrelor.mail.EncodingStream;
import com.welrelor.mail.pop3.Pop3Client;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.LogFacade;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Downloads new messages of a mail account from its POP3 server
 * into the spool folder.
 */
public class DownloadTask
{
    /**
     * The account and both directories are copied out once, but config itself is kept because
     * download reads downloadLimit and state from it and writes pendingFiles into it.
     */
    public DownloadTask( DownloadConfig retrieveConfig, ServerContext context )
    {
        config = retrieveConfig;
        userSession = config.account;
        this.context = context;
        targetDir = config.targetDir;
        tempDir = config.tempDir;
    }

    /**
     * The finally block runs both on success and after a logged MailException, so the account is
     * removed from seenAccounts either way; errors are logged here and not passed to the caller.
     */
    public void execute()
    {
        try
        {
            download();
        }
        catch ( MailException pe )
        {
            context.getRegistry().logException( 129, pe );
            return;
        }
        finally
        {
            AccountFetcher factory = AccountFetcher.getInstance();
            factory.seenAccounts.remove( userSession.getCacheKey() );
            // complete means the download limit was reached, so the account is fetched again at
            // once to pick up messages left on the server.
            if ( complete )
            {
                context.getRegistry().logMessage( 129,
                    strings[3] + userSession.getUserName() + strings[2] + userSession.getServerName() );
                factory.fetchAccount( userSession );
            }
            // Only a non-empty pendingFiles array wakes the mail service.
            if ( config.pendingFiles != null && config.pendingFiles.length > 0 )
            {
                PrimaryMailService.getInstance().wakeUp();
            }
        }
    }

    /**
     * Downloads available POP3 messages from the given session's server.
     * If the account is set to delete after fetching, downloaded messages
     * are removed from the POP3 server.
     */
    private void download()
      throws MailException
    {
        // When this flag is set, the loops below handle at most one entry, and their skip branches
        // fall through instead of continuing.
        boolean once = MailAccount.verbose;
        AbstractLogger registry = context.getRegistry();
        String mailServer = userSession.getServerName();
        String userName = userSession.getUserName();
        int serverPort = userSession.getPort();
        String password = userSession.getPassword();
        boolean deleteAfterDownload = userSession.isDeleteAfterFetch();
        Pop3Client client = new Pop3Client();
        // Stays 0 when the account's database id cannot be read; its hex form starts each temp
        // file name, e.g. id 255 gives ff.
        Long sessionID = new Long( 0 );
        FileOutputStream tempOut = null;
        FileInputStream tempIn = null;
        ArrayList addedMsgs = new ArrayList();
        File poppedFile = null;

        try
        {
            sessionID = new Long( userSession.getDatabaseId() );
        }
        catch ( Exception e )
        {
        }

        // This throw is outside the try below, so a missing value fails before any connection is
        // opened and no rollback or cleanup runs.
        if ( mailServer == null || userName == null || password == null || targetDir == null )
            throw new MailException( strings[10] );

        if ( registry.isLoggable( 137 ) )
            registry.logMessage( 137,
                userName + "" + mailServer + strings[20] + userName + strings[21] + mailServer +
                strings[35] + ( !userSession.isDeleteAfterFetch() ) );

        try
        {
            // The timeout setting is multiplied by 1000 with a default of 90, so the default
            // passes 90000.
            client.connect(
                mailServer, serverPort, userName, password,
                context.getConfigStore().getInt( strings[27], 90 ) * 1000,
                userSession.isUseSsl() );

            int totalMail = client.getMessageCount();
            if ( totalMail == 0 )
            {
                if ( registry.isLoggable( 137 ) )
                {
                    context.getRegistry().logMessage( 137,
                        userName + "" + mailServer + strings[37]
                        + userName + strings[21] + mailServer  + "" );
                }
                // An empty array marks an empty mailbox, but processing continues so the cache is
                // still reconciled; the final assignment below replaces it.
                config.pendingFiles = new File[0];
            }

            context.setState( 1 );
            registry.logMessage( 137, strings[18] );

            Map cacheCopy = userSession.getCache2();

            registry.logMessage( 137, strings[31] );
            // Snapshot taken before commitCache and clearCache run, so the UID lookups below do
            // not depend on the session cache after it is cleared.
            Map originalCache = new HashMap( cacheCopy );
            commitCache();
            userSession.clearCache();

            registry.logMessage( 137, strings[6] );

            // remainingCache starts with every cached UID, and each UID still on the server is
            // removed from it, leaving the UIDs to drop; newUids collects the UIDs to add.
            Map remainingCache = new HashMap( originalCache );
            ArrayList newUids = new ArrayList();

            File tempDirRef = null;
            String[] allUids = client.listUids();
            Map hashCache = new HashMap();
            int filesAdded = 0;
            // Stops at the end of the UID list, after downloadLimit counted messages, or as soon
            // as config.state is no longer green.
            for ( int i = 0; i < allUids.length && filesAdded < config.downloadLimit &&
                    config.state.isGreen(); ++i )
            {
                String uid = allUids[i];

                if ( uid == null )
                {
                    registry.logMessage( 137, strings[8] + i + ( i == 0 && !once ? "" : ( strings[26] + allUids[i - 1] ) ) );
                    if ( !once )
                        continue;
                }

                // is the current uidl already tracked?
                if ( originalCache.containsKey( uid ) )
                {
                    // A cached UID was downloaded on an earlier run, so it is skipped, and
                    // removing it from remainingCache keeps it in the cache.
                    registry.logMessage( 137,
                            userName + "" + mailServer + strings[17] + ( i + 1 ) + strings[19] + uid );
                    remainingCache.remove( uid );
                    if ( !once )
                        continue;
                }

                // The temp directory is created lazily, only once a new message needs it.
                if ( tempDirRef == null )
                {
                    tempDirRef = new File( tempDir );
                    if ( !tempDirRef.exists() )
                        tempDirRef.mkdirs();
                }

                // download the new mail message to a local file
                registry.logMessage( 137, userName + "" + mailServer + strings[12] + ( i + 1 ) + strings[19] + uid );

                // write the message to a temp file
                poppedFile = new File( tempDirRef, Long.toHexString( sessionID.longValue() ) + ""
                  + TextUtils.escapeNonAlphanumeric( uid ) + '.' + Long.toHexString( System.currentTimeMillis() ) );
                // Added before writing starts, so the failure cleanup also deletes a partly
                // written file.
                addedMsgs.add( poppedFile );
                tempOut = new FileOutputStream( poppedFile );

                // add extra email header info
                if ( prefix == null )
                    prefix = context.getConfigStore().getProperty( strings[14], strings[36] );

                // Written ahead of the message, so it becomes the first header line of the temp
                // file; prefix is static, read from configuration on first use and then shared by
                // all instances.
                tempOut.write( ( prefix + userSession.getServerAddress() + '@' + userSession.getOwnerName() + strings[34] ).getBytes() );

                // actually download the mail
                client.retrieve( i + 1, tempOut, deleteAfterDownload );
                // retrieve was given i + 1 because POP3 message numbers start at 1 while allUids
                // is zero-based; the stream is closed before readHeaderValue reopens the file.
                tempOut.close();

                // check for duplicate messages in batch, if enabled
                boolean countMsg = true;
                // Duplicate checking is on unless configuration turns it off; the first file with
                // a given header value is kept, and later ones in the same batch are deleted and
                // taken out of addedMsgs.
                if ( context.getConfigStore().getBoolean( strings[40], true ) )
                {
                    String msgHash = readHeaderValue( poppedFile );
                    if ( msgHash != null )
                    {
                        if ( !hashCache.containsKey( msgHash ) )
                        {
                            hashCache.put( msgHash, msgHash );
                        }
                        else
                        {
                            registry.logMessage( 137,
                              userName + "" + mailServer + strings[25] + msgHash + strings[22] );
                            addedMsgs.remove( poppedFile );
                            boolean deleted = poppedFile.delete();
                            if ( !deleted )
                            {
                                registry.logMessage( 137, userName + "" + mailServer +
                                  strings[5] + poppedFile.getAbsolutePath() );
                            }
                            // A duplicate stops counting toward downloadLimit only when its file
                            // was deleted; if deletion fails it still counts, although it is no
                            // longer spooled.
                            if ( deleted || once )
                            {
                                countMsg = false;
                                if ( once )
                                    hashCache.put( msgHash, msgHash );
                            }
                        }
                    }
                }

                if ( countMsg )
                    ++filesAdded;
                // Every downloaded UID goes into the cache, duplicates included, so a duplicate is
                // not downloaded again on the next run.
                newUids.add( uid );
                if ( once )
                    break;
            }

            // A state change during the loop ends download here without spooling, quitting the
            // client or updating the cache.
            if ( !config.state.isGreen() )
                return;

            // the download limit was reached; more messages may be waiting
            if ( filesAdded == config.downloadLimit )
                complete = true;

            // update spool state
            ArrayList spooledFiles = new ArrayList();

            File spoolDirRef = null;
            // Each temp file passes through EncodingStream into a file of the same name in
            // targetDir, and the temp file is then deleted; a failed delete throws and sends the
            // whole batch into the failure path.
            for ( Iterator i = addedMsgs.iterator(); i.hasNext(); )
            {
                File currentFile = ( File ) i.next();
                // A missing temp file is logged and skipped.
                if ( !currentFile.exists() )
                {
                    LogFacade.logAt(
                        129, 0, strings[24]
                        + currentFile.getAbsolutePath() + strings[7] );
                    if ( !once )
                        continue;
                }

                tempIn = new FileInputStream( currentFile );
                EncodingStream messageIn = new EncodingStream( tempIn );

                if ( spoolDirRef == null )
                {
                    spoolDirRef = new File( targetDir );
                    if ( !spoolDirRef.exists() )
                        spoolDirRef.mkdirs();
                }
                File spoolFile = new File( spoolDirRef, currentFile.getName() );
                File sourceFile = currentFile;
                tempOut = new FileOutputStream( spoolFile );
                StreamCopier.copyStream( messageIn, tempOut );
                tempOut.close();
                tempIn.close();
                messageIn.close();

                if ( !sourceFile.delete() )
                {
                    throw new Exception( strings[30] + sourceFile.getAbsolutePath() );
                }

                spooledFiles.add( spoolFile );
                if ( once )
                    break;
            }

            // Until this swap addedMsgs names temp files, so the failure cleanup deletes temp
            // files before this point and spooled files after it.
            addedMsgs = spooledFiles;
            try
            {
                // After successful spooling a failing quit is only logged, because the files are
                // already in the spool.
                client.quit( true );
            }
            catch ( Exception x )
            {
                registry.logException( 137, x );
            }

            // The cache is rewritten only when a UID left the server or a new one was downloaded.
            // Example: cache {a,b} and server {b,c} leave remaining {a} and new {c}, so the cache
            // becomes {b,c}.
            if ( remainingCache.size() > 0 || newUids.size() > 0 )
            {
                registry.logMessage( 137, userName + "" + mailServer + strings[33] );
                context.setState( 2 );
                registry.logMessage( 137, strings[15] );
                // The cache is fetched again because clearCache ran after the snapshot; stale UIDs
                // are removed and new ones are put with themselves as key and value, then
                // committed.
                cacheCopy = userSession.getCache2();
                for ( Iterator i = remainingCache.values().iterator(); i.hasNext(); )
                {
                    Object cachedUid = i.next();
                    registry.logMessage( 137,
                      userName + "" + mailServer + strings[29] + cachedUid );

                    cacheCopy.remove( cachedUid );
                    if ( once )
                        break;
                }

                for ( Iterator i = newUids.iterator(); i.hasNext(); )
                {
                    Object uidl = i.next();
                    registry.logMessage( 137,
                      userName + "" + mailServer + strings[38] + uidl );

                    cacheCopy.put( uidl, uidl );
                    if ( once )
                        break;
                }

                commitCache();
                userSession.clearCache();
                originalCache = null;
            }

            registry.logMessage( 129,
                userName + "" + mailServer + strings[16] + totalMail + strings[23] + filesAdded );

            // On success pendingFiles holds the spooled files, and execute checks it to decide
            // whether to wake the mail service.
            config.pendingFiles = ( File[] ) addedMsgs.toArray( new File[addedMsgs.size()] );
        }
        catch ( Throwable t )
        {
            try
            {
                // rollback runs first, and its own failure is ignored so that cleanup and the
                // rethrow still happen.
                rollback();
            }
            catch ( Exception x )
            {
                // rollback error
            }

            if ( tempOut != null )
                try
                {
                    tempOut.close();
                }
                catch ( Exception ee )
                {
                }
            if ( tempIn != null )
                try
                {
                    tempIn.close();
                }
                catch ( Exception ee )
                {
                }
            // Deletes each created file still on disk; a failed delete is logged and does not stop
            // the rest.
            if ( addedMsgs != null )
                for ( Iterator i = addedMsgs.iterator(); i.hasNext(); )
                {
                    File f = ( File ) i.next();
                    if ( f.exists() )
                        try
                        {
                            FileUtils.ensureDeleted( f );
                        }
                        catch ( Exception ee )
                        {
                            LogFacade.logError( 0, ee );
                        }
                    if ( once )
                        break;
                }

            try
            {
                // quit(false) ends the session on the failure path, and errors from it are
                // ignored.
                client.quit( false );
            }
            catch ( Exception e )
            {
            }
            registry.logException( 129, t );

            // The message depends on the exception type: a ConnectException adds host and port, an
            // UnknownHostException adds the host, and any other exception replaces the text with
            // its own message, or adds a fixed ending when it has none.
            String errMsg = strings[11] + userName + strings[13] + mailServer + strings[9];

            if ( t instanceof ConnectException )
                errMsg += ( strings[32] + mailServer + strings[28] + serverPort );
            if ( !( t instanceof ConnectException ) || once )
            {
                if ( t instanceof UnknownHostException )
                    errMsg += ( strings[4] + mailServer + "" );
                if ( !( t instanceof UnknownHostException ) || once )
                {
                    if ( t.getMessage() == null )
                    {
                        errMsg += strings[39];
                        if ( once )
                            errMsg = t.getMessage();
                    }
                    else
                        errMsg = t.getMessage();
                }
            }

            // download reports every failure to execute as MailException, whatever was thrown.
            throw new MailException( errMsg );
        }
    }

    /**
     * Returns the value of the duplicate-check header in the header block
     * of a given temporary file, or null if there is none.
     */
    private String readHeaderValue( File file )
    {
        // Reads only the header block, stopping at the first blank or whitespace-only line or at
        // end of file, and returns the first matching line minus its first 11 characters; with
        // verbose set, only the first line is checked.
        boolean verbose = MailAccount.verbose;
        BufferedReader reader = null;
        FileReader _reader = null;
        String headerValue = null;
        try
        {
            _reader = new FileReader( file );
            reader = new BufferedReader( _reader );
            String line = reader.readLine();
            while ( line != null && line.trim().length() > 0 )
            {
                if ( TextUtils.startsWithIgnoreCase( line, strings[1] ) )
                {
                    headerValue = line.substring( 11 );
                    break;
                }
                line = reader.readLine();
                if ( verbose )
                    break;
            }
        }
        catch ( Exception e )
        {
            // A read error is logged and null is returned, so the caller treats the file as having
            // no value.
            AbstractLogger.getInstance().logMessage( 137, strings[0] + file.getName() );
        }
        finally
        {
            // Closing the FileReader releases the file, and the BufferedReader holds no other
            // resource.
            if ( _reader != null )
                try
                {
                    _reader.close();
                }
                catch ( IOException ee )
                {
                }
        }

        return headerValue;
    }

    /**
     * When true, commitCache does nothing.
     */
    public void setKeepPending( boolean b )
    {
        keepPending = b;
    }

    /**
     * Called before the session cache is cleared and again after new UIDs are stored; it calls
     * context.shutdown unless keepPending is set.
     */
    private void commitCache()
      throws Exception
    {
        if ( !keepPending )
            context.shutdown();
    }

    /**
     * Used only by the failure path of download.
     */
    private void rollback()
      throws Exception
    {
        context.restart();
    }

    private MailAccount userSession;
    private DownloadConfig config;
    private ServerContext context;
    private String targetDir, tempDir;
    /**
     * Set only when a batch reached downloadLimit.
     */
    private boolean complete;
    private boolean keepPending;
    private static Hashtable registry = new Hashtable();
    private static String prefix;

    /**
     * An input shorter than two characters has its first character XORed with 106 before decode
     * sees it.
     */
    private static char[] toChars(String arg1)
    {
        char[] c = arg1.toCharArray();
        if(c.length<2)c[0] ^= 106;
        return c;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index modulo 5, then
     * returns the interned result.
     */
    private static String decode(char[] c)
    {
        for(int i = 0, len = c.length; i < len; i++)
        {
            c[i] ^= i%5==0?114:i%5==1?117:i%5==2?30:i%5==3?103:106;
        }
        return new String(c).intern();
    }

    /**
     * Built once at class load and read by index throughout, so reordering entries changes what
     * every strings[n] reference above means.
     */
    private static String[] strings = new String[] {
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars("")),
    		decode(toChars(""))
    };
}
