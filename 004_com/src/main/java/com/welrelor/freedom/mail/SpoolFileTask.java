/*
 * Handles one spooled message file on top of MailEntryBase: it finds the receiving account,
 * supplies the stream and folder for delivery, and may send an automatic reply afterwards. The
 * constructor caches two line prefixes from the configuration in statics shared by all tasks:
 * header lines carry recipient addresses and marker lines carry the reply address. getUser fills
 * user, domain, domainId, addresses and external, which sendReply, isAllowedSender and
 * isAntispamChecked read later, so it must run before them. Whether a file counts as temporary
 * depends only on its name, and that switches many of the overrides.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.mail2.AntispamService;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.mail.MailUtil;
import com.welrelor.util.Checksum;
import com.welrelor.util.LogFacade;
import com.welrelor.util.TextUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.mail.Message;

public class SpoolFileTask extends MailEntryBase
{
    /**
     * Prefix of the lines holding recipient addresses. It and its cached length are loaded once by
     * the first constructor and then used by every task.
     */
    private static String headerPrefix;
    private static int headerPrefixLength;
    /**
     * Prefix of the line holding the address a reply goes to, loaded the same way as headerPrefix.
     */
    private static String markerPrefix;
    private static int markerPrefixLength;

    /**
     * Host name of this machine, resolved once and placed in the body of every reply.
     */
    private static String localHost;

    /**
     * Account fields filled by getUser. addresses collects each header address read before the
     * header block ends, and isAllowedSender checks senders against it.
     */
    private String user;
    private String domain;
    private long domainId;
    private ArrayList addresses;
    
    /**
     * Set from isPasswordExpired in getUser. When true, it lets the account pass without the
     * permission check and turns off the antispam check.
     */
    private boolean external;

    /**
     * Most characters of file text copied into a reply body.
     */
    static final int BUFFER_SIZE = 2048;
    
    /**
     * Searched for in file names: nameMarker by getTargetFolder and otherNameMarker by
     * isUnmarkedTemporary.
     */
    public static final String nameMarker;
    public static final String otherNameMarker;
    
    /**
     * Base of the ids handed out by nextId: the load time in hex, then Checksum.generate(4), then
     * a fixed tail, built once per class load.
     */
    private static String idPrefix;
    /** Stays false: whether a spooled reply goes out is read from the configuration. */
    private static boolean settingsEnabled;
    /**
     * Counts up from 0 and is appended to idPrefix by nextId.
     */
    private static long idCounter;
    /**
     * Filled once by the static block. Code refers to entries only by index, so an index must keep
     * its meaning everywhere it is used.
     */
    private static String[] strings;
    
    static
    {
        strings = new String[36];
        nameMarker = xorString(xorChars(""));
        otherNameMarker = xorString(xorChars(""));
        strings[0] = xorString(xorChars(""));
        strings[1] = xorString(xorChars(""));
        strings[2] = xorString(xorChars(""));
        strings[3] = xorString(xorChars(""));
        strings[4] = xorString(xorChars(""));
        strings[5] = xorString(xorChars(""));
        strings[6] = xorString(xorChars(""));
        strings[7] = xorString(xorChars(""));
        strings[8] = xorString(xorChars(""));
        strings[9] = xorString(xorChars(""));
        strings[10] = xorString(xorChars(""));
        strings[11] = xorString(xorChars(""));
        strings[12] = xorString(xorChars(""));
        strings[13] = xorString(xorChars(""));
        strings[14] = xorString(xorChars(""));
        strings[15] = xorString(xorChars(""));
        strings[16] = xorString(xorChars(""));
        strings[17] = xorString(xorChars(""));
        strings[18] = xorString(xorChars(""));
        strings[19] = xorString(xorChars(""));
        strings[20] = xorString(xorChars(""));
        strings[21] = xorString(xorChars(""));
        strings[22] = xorString(xorChars(""));
        strings[23] = xorString(xorChars(""));
        strings[24] = xorString(xorChars(""));
        strings[25] = xorString(xorChars(""));
        strings[26] = xorString(xorChars(""));
        strings[27] = xorString(xorChars(""));
        strings[28] = xorString(xorChars(""));
        strings[29] = xorString(xorChars(""));
        strings[30] = xorString(xorChars(""));
        strings[31] = xorString(xorChars(""));
        strings[32] = xorString(xorChars(""));
        strings[33] = xorString(xorChars(""));
        strings[34] = xorString(xorChars(""));
        strings[35] = xorString(xorChars(""));
        // Long.toHexString turns a millisecond time of 1000 into "3e8", so the id base starts with
        // the load time in hex.
        idPrefix = Long.toHexString(System.currentTimeMillis())
            + ""
            + Checksum.generate(4)
            + xorString(xorChars(""));
    }

    public SpoolFileTask(File file, StorageConfig events)
        throws Exception
    {
        // services, used below, comes from the base class and is read only after super has run.
        super(file, events);
        // Each static is filled only while it is still null, so the first task built fixes the
        // prefixes for all later tasks. Configuration changes made afterwards are not picked up.
        // The lengths are cached so each line's prefix can be cut off.
        if (headerPrefix == null)
        {
            headerPrefix = services.getConfigStore().getProperty(strings[5], strings[6]);
            headerPrefixLength = headerPrefix.length();
        }
        if (markerPrefix == null)
        {
            markerPrefix = services.getConfigStore().getProperty(strings[4], strings[3]);
            markerPrefixLength = markerPrefix.length();
        }
        // An UnknownHostException from the lookup leaves the constructor, and the field stays
        // null, so the next task tries again.
        if (localHost == null)
            localHost = InetAddress.getLocalHost().getHostName();
    }

    /**
     * Temporary files never get a reply. For other files the decision comes from configuration.
     * settingsEnabled stays false, so only the second test applies, with true passed as its
     * fallback.
     */
    public void processFile()
    {
        super.processFile();
        boolean flag = false;
        if (!isTemporaryFile())
            try
            {
                if (settingsEnabled && 
                		(Boolean) services.invoke9(strings[24], strings[23]))
                    flag = true;
                if (!settingsEnabled && 
                		services.getConfigStore().getBoolean(strings[25], true))
                    flag = true;
                // services is shut down after the decision. If anything in the block throws, a
                // restart is tried with its own failure ignored, the error is logged, and flag
                // keeps any value set before the throw.
                services.shutdown();
            }
            catch (final Throwable t1)
            {
                try
                {
                    services.restart();
                }
                catch (Exception _ex) { }
                services.getRegistry().logException(0, t1);
            }
        // sendReply runs outside the try and catches its own errors, so processFile does not throw
        // from it.
        if (flag)
            sendReply();
    }

    /**
     * Two routes lead to the account: a temporary file names it by id, while other files are read
     * for header lines. The account must hold the permission in strings[33] unless it is external;
     * otherwise FreedomException is thrown.
     */
    protected UserAccount getUser()
        throws Exception
    {
    	final boolean verbose = Settings.verbose;
        BufferedReader bufferedreader = null;
        addresses = new ArrayList();
        AccountService accountservice = ConnectionManager.getHandler();
        UserAccount useraccount;
        try
        {
            resolve:
            {
                if (isTemporaryFile())
                {
                    String s = messageFile.getName();
                    // the account id is stored in hex from offset 7 up to the next '_'
                    long l = Long.parseLong(s.substring(7, s.indexOf('_', 7)), 16);
                    useraccount = accountservice.fetchById(l);
                    user = useraccount.getLoginName();
                    domainId = useraccount.getDomainId();
                    domain = 
                    	accountservice.getSummaryById(domainId)
                    	.getName();
                    // With Settings.verbose false, a temporary file is not read. With it true, the
                    // header scan below also runs and its result replaces this one.
                    if (!verbose)
                    	break resolve;
                }
                bufferedreader = new BufferedReader(
                	new FileReader(messageFile));
                String line = bufferedreader.readLine();
                // An empty file, or one with no header line at all, ends in an Exception whose
                // message includes headerPrefix.
                if (line == null)
                    throw 
    	                new Exception(
        	            	strings[30] + headerPrefix
            	        	+ strings[32]);
                while (true)
                {
                    if (!line.startsWith(headerPrefix))
                    {
                        line = bufferedreader.readLine();
                        if (line == null)
                            throw new Exception(
                            	strings[30] + headerPrefix
                                + strings[32]);
                    } else
                    {
                        // The first header line's address is the one resolved; later header lines
                        // only add to addresses.
                        String tempAddress = line.substring(headerPrefixLength).trim();
                        addresses.add(tempAddress);
                        line = bufferedreader.readLine();
    	            	while (true)
                        {
                            // The header block continues until the first empty line or end of
                            // file. Non-header lines inside it are skipped without ending the
                            // block.
                            if (line != null && line.length() > 0)
                            {
                                if (line.startsWith(headerPrefix))
                                {
                                	String nextAddress = 
                                        line.substring(headerPrefixLength).trim();
                                        addresses.add(nextAddress);
                                }
                                line = bufferedreader.readLine();
                                if (!verbose) continue;
                            }
                            String values[] = 
                            	TextUtils.splitAtLast(tempAddress, '@');
                            user = values[0];
                            // Depending on configuration, with true as fallback, a date stamp is
                            // stripped from the user part first.
                            if (services.getConfigStore()
                            	.getBoolean(strings[34], true))
                                user = 
                                	MailUtil.stripDateStamp(user, false);
                            domain = values[1];
                            if (domain == null)
                                throw new FreedomException(
                                	strings[31] + tempAddress);
                            // The pair is mapped to a full account address, and a null result
                            // means there is no account, which throws. The result is split again
                            // because the mapped user and domain may differ from those in the
                            // header.
                            String account = 
                            	(String)services.invoke7(
                                	strings[26], 
                                    strings[27],
                                    user, domain);
                            if (account == null)
                                throw new FreedomException(
                                	strings[35] + user + '@' + domain);
                            values = TextUtils.splitAtLast(account, '@');
                            user = values[0];
                            domain = values[1];
                            domainId = 
                            	accountservice.getCountByName(domain);
                            useraccount = 
                                accountservice.findByNameAndId(user, domainId);
                        	
                            break;
                        }
                        break;
                    }
                }
            }
        }
        finally
        {
            // On the temporary route with verbose false no reader was opened, so close meets null
            // and the empty catch absorbs it.
            try
            {
                bufferedreader.close();
            }
            catch (Exception interrupted) { }
        }
        // external is read before the permission test so that an external account passes even
        // without the permission.
        external = useraccount.isPasswordExpired();
        if (!useraccount.hasPermission(strings[33]) 
        	&& !external)
            throw 
                new FreedomException(
                	strings[29]);
        else
            return useraccount;
    }

    /**
     * Returns the trimmed text after markerPrefix on the first marker line. With verbose false,
     * each line is checked in turn. With it true, the loop runs once and the second line is
     * returned whatever it holds.
     */
    private String readMarkerValue()
        throws Exception
    {
 	   final boolean verbose = Settings.verbose;
        BufferedReader bufferedreader = null;
        try
        {
            bufferedreader = new BufferedReader(
            	new FileReader(messageFile));
            String line = bufferedreader.readLine();
            do
            {
                if (line.startsWith(markerPrefix))
                    return line.substring(markerPrefixLength).trim();
                line = bufferedreader.readLine();
            } while(!verbose);
            return line.substring(markerPrefixLength).trim();
        }
        finally
        {
            try
            {
                bufferedreader.close();
            }
            catch (Exception interrupted) { }
        }
    }

    /**
     * A name containing nameMarker gives strings[1] followed by the rest of the name after the
     * marker's first occurrence; for a name ending in the marker then "Work", that tail is "Work".
     * Other names give strings[0].
     */
    protected String getTargetFolder()
        throws Exception
    {
        String s = messageFile.getName();
        int i = s.indexOf(nameMarker);
        if (i != -1)
        {
            String s1 = s.substring(i + nameMarker.length());
            return strings[1] + s1;
        } else
        {
            return strings[0];
        }
    }

    /**
     * Builds and sends an automatic reply from this file. The marker line gives the address, the
     * header line gives the recipient named in the body, and up to BUFFER_SIZE characters of the
     * following text give the template. Every error is caught and logged here.
     */
    private void sendReply()
    {
        final boolean verbose = Settings.verbose;
    	BufferedReader bufferedreader = null;
         FileWriter fileoutputstream = null;
        ServerContext context = RuntimeContext.getContext();
        // The context's state is saved first. If it was 0, the context is shut down in finally,
        // after setState(2) may have changed it for sending.
        int state = context.getState();
        label0:
        {
            try
            {
                bufferedreader = new BufferedReader(
                	new FileReader(messageFile));
                String replyTo = null;
                String recipient = null;
                // Lines are read until both values are known. A header line seen before the marker
                // sets recipient and each later one overwrites it, so recipient is the last header
                // line read before the marker completes the pair.
                do
                {
                    if (replyTo != null && recipient != null)
                        break;
                    String line = bufferedreader.readLine();
                    // Reaching end of file first is logged, and nothing is sent.
                    if (line == null)
                    {
                        logger.logMessage(140, 
                            messageFile.getAbsolutePath() + strings[16]);
                        bufferedreader.close();
                        break label0;
                    }
                    if (line.startsWith(markerPrefix))
                    {
                        replyTo = line.substring(markerPrefixLength).trim();
                        if (!verbose) continue;
                    }
		            if (!line.startsWith(headerPrefix))
                        continue;
	                recipient = 
                    	line.substring(headerPrefixLength).trim();
                    if (verbose) break;
                } while(true);
                // One read call takes the text right after the line that completed the pair. read
                // returns -1 when nothing follows; length is then set to BUFFER_SIZE, and the
                // whole untouched buffer is appended.
                char templateMessage[] = new char[BUFFER_SIZE];
                int length = bufferedreader.read(templateMessage);
                if (length == -1)
                    length = BUFFER_SIZE;
                bufferedreader.close();
                // Replies go only to a non-blank address that does not start with '@'; otherwise
                // only the closing log message runs.
                if (replyTo != null && replyTo.trim().length() > 0
                	&& replyTo.trim().charAt(0) != '@')
                {
                    // No reply goes to the very address the reply is sent from, to the address in
                    // strings[19], or for a message isLoopMessage flags.
                    if (replyTo.equals(
                    	strings[17] + domain)
                        || replyTo.equals(
                        		strings[19])
                        || isLoopMessage(mimeMessage))
                    {
                        LogFacade.log(140, 
                        	strings[10] + replyTo 
                            + strings[15]);
                        if (!verbose)
                            break label0;
                    }
                    // The reply is sent from strings[17] plus the account's domain, the same
                    // address tested above, so getUser must already have set domain and domainId.
                    MailDatum mailEntry = 
                    	new MailDatum(
                    		strings[14]);
                    mailEntry.from = 
                    	strings[17] + domain;
                    mailEntry.to = replyTo;
                    mailEntry.object = strings[8];
                    // The body pieces join in this order: context host name, local host,
                    // recipient, file name, then the template text, each separated by fixed
                    // strings.
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append(strings[9] + 
                    	context.getHostName()
                        + strings[21]);
                    stringbuffer.append(localHost);
                    stringbuffer.append(strings[22]);
                    stringbuffer.append(recipient);
                    stringbuffer.append(strings[20]);
                    stringbuffer.append(getFileName());
                    stringbuffer.append(strings[7]);
                    stringbuffer.append(templateMessage, 0, length);
                    stringbuffer.append(strings[13]);
                    mailEntry.message = stringbuffer.toString();
                    // State 2 is set right before sending; finally compares against the state
                    // saved on entry, not this one.
                    context.setState(2);
                    MailSender.sendMail(mailEntry, domainId);
                    logger.logMessage(140, strings[12]);
                    if (!verbose)
                        break label0;
                }
                logger.logMessage(140, 
                    messageFile.getAbsolutePath() + strings[18]);
            }
            catch (final Throwable throwable)
            {
                // Any Throwable, Errors included, is printed and logged and not rethrown.
                throwable.printStackTrace();
                logger.logMessageException(140, 
                	messageFile.getAbsolutePath() + strings[11], throwable);
            }
            finally
            {
                if (state == 0)
                    try
                    {
                        context.shutdown();
                    }
                    catch (Exception exception1)
                    {
                        logger.logException(0, exception1);
                    }
                // Closing a BufferedReader that was already closed above has no further effect.
                try
                {
                    if (bufferedreader != null)
                        bufferedreader.close();
                    if (fileoutputstream != null)
                        fileoutputstream.close();
                }
                catch (Exception _ex) { }
            }
        }
    }

    /**
     * A sender is allowed only when its domain is hosted here and its mapped address is either
     * among the header addresses from getUser or follows strings[28] in the entry's headers. The
     * address splits at its first '@', while getUser splits at the last. With verbose false, a
     * name without '@' gets the default domain.
     */
    protected boolean isAllowedSender(String senderName, MailDatum mailentry)
        throws Exception
    {
        int atIndex = senderName.indexOf('@');
        String sDomain;
        String sUser;
        if (atIndex == -1)
        {
            sDomain = UserDomainDatum.getDefaultDomainName();
            sUser = senderName;
            if (Settings.verbose)
            {
	            sDomain = senderName.substring(atIndex + 1);
    	        sUser = senderName.substring(0, atIndex);
            }
        } else
        {
            sDomain = senderName.substring(atIndex + 1);
            sUser = senderName.substring(0, atIndex);
        }
        if (services.getServerConfig().hasDomain(sDomain))
        {
            String fullName = 
            	(String)services.invoke7(
            	strings[26], strings[27], 
                sUser, sDomain);
            // addresses is the list getUser built, so getUser must have run or this throws
            // NullPointerException.
            if (addresses.contains(fullName))
                return true;
            if (mailentry != null && mailentry.headers != null 
                && mailentry.headers.indexOf(
                	strings[28] + fullName) != -1)
            	return true;
        }
        return false;
    }

    // unless the raw file stream is requested, skips past the marker and header lines
    protected InputStream openMessageStream(boolean isChunked)
        throws Exception
    {
 	   	// DataInputStream.readLine reads byte by byte without buffering ahead, so the returned
 	   	// stream starts right after the line that completed the pair. The caller owns the stream
 	   	// and must close it.
 	   	final boolean verbose = Settings.verbose;
	   FileInputStream fileinputstream = new FileInputStream(messageFile);
        if (isChunked)
        {
            if (!verbose)
                return fileinputstream;
        }
        // As in sendReply, scanning stops once a marker and a header line have both been seen, in
        // either order; a header line read before the marker does not end the scan.
        boolean foundMarker = false;
        boolean foundHeader = false;
        DataInputStream datainputstream = 
        		new DataInputStream(fileinputstream);
        while (!foundMarker || !foundHeader)
        {
            String line = datainputstream.readLine();
            if (line.startsWith(markerPrefix))
            {
            	foundMarker = true;
                if (!verbose) continue;
            }
            if (!line.startsWith(headerPrefix))
                continue;
            foundHeader = true;
            if (verbose) break;
        }
        
        return datainputstream;
    }

    protected boolean isLoopMessage(Message message) throws Exception
    {
        // Temporary files are never treated as loops; others use the base class check.
        if (isTemporaryFile())
            return false;
        else
            return super.isLoopMessage(message);
    }

    protected boolean isTemporaryFile()
    {
        // A file is temporary when strings[2] occurs anywhere in its name; nextId is stricter and
        // needs the name to start with it.
        return messageFile.getName().indexOf(strings[2]) != -1;
    }

    protected boolean isPermanent()
    {
        // isPermanent, isNotRetried and isDeferred all return the negation of isTemporaryFile,
        // while matchesTemporary returns it as is.
        return !isTemporaryFile();
    }

    protected boolean matchesTemporary()
    {
        return isTemporaryFile();
    }
    
    protected boolean isNotRetried()
    {
        return !isTemporaryFile();
    }

    protected boolean isDeferred()
    {
        return !isTemporaryFile();
    }

    protected boolean isAntispamChecked()
    	throws Exception
    {
        // The && chain stops early, so the antispam service is asked only for permanent files of
        // non-external accounts. external is set by getUser, and userKey comes from the base
        // class.
        return !isTemporaryFile() && !external
            && AntispamService.instance.isAntispamEnabled(userKey);
    }

    protected boolean isUnmarkedTemporary()
    {
        // True for temporary files whose name lacks otherNameMarker.
        return isTemporaryFile() && messageFile.getName().indexOf(otherNameMarker) == -1;
    }

    protected synchronized String nextId()
    {
        // Names starting with strings[2] get idPrefix plus the counter, ending in "0", then "1"
        // and so on; other names take the base class id.
        if (messageFile.getName().startsWith(strings[2]))
        {
            String s = idPrefix + idCounter;
            idCounter++;
            return s;
        } else
        {
            return super.nextId();
        }
    }
    
    private static char[] xorChars(String s)
    {
        // Same shape as in SpoolFileName but with 0x22: only an array shorter than two characters
        // has its first character flipped.
        char ac[] = s.toCharArray();
        if (ac.length < 2)
            ac[0] ^= 0x22;
        return ac;
    }

    private static String xorString(char ac[])
    {
        // XORs each character in place with one of five keys chosen by i % 5, repeating every five
        // characters, then interns the result. The keys differ from SpoolFileName's.
        for (int i = 0; i < ac.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 34;
                    break;
            }
            ac[i] ^= key;
        }

        return new String(ac).intern();
    }

}
