/*
 * Serves a command interface over HTTP that creates and changes users, domains, communities,
 * calendars, mail filters, aliases, shares and preferences, and reports server state. Each GET or
 * POST builds a RequestHandler, whose constructor reads a command parameter, dispatches to one
 * handler method, and buffers text output in a StringWriter that is copied to the response only
 * after the handler returns. Handlers read parameters through getParameter, resolve accounts and
 * domains through the AccountService fetched at init, and delegate work to server.invoke(service,
 * method, key, args...) or to service singletons such as UserService, MailManager and
 * ContactService. Any failure becomes a 500 page. Several handlers read the static
 * RuntimeContext.singlePass flag, which stops loops after one pass and changes some early returns.
 */
package com.welrelor.freedom.files;

import com.selsabex.rules.Lookup;
import com.multipart.FilePart;
import com.multipart.PartTransferException;
import com.multipart.MultipartParser;
import com.multipart.Part;
import com.multipart.SizeLimitExceededException;
import com.welrelor.connpool.ConnectionPool;
import com.welrelor.connpool.UnitOfWork;
import com.welrelor.db.query.UpdateDescription;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.ExternalEmailAccountDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomNamedObjectNotFoundException;
import com.welrelor.freedom.common.MailFilterActionDatum;
import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.common.MailFilterMatchDatum;
import com.welrelor.freedom.common.MessageDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.mail2.AntispamService;
import com.welrelor.freedom.mail2.ContactService;
import com.welrelor.freedom.mail2.ImapImportService;
import com.welrelor.freedom.mail2.MailAliasManager;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.mail2.PreferenceService;
import com.welrelor.freedom.mail2.UserService;
import com.welrelor.freedom.mail2.VirusScanner;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.cache.ClassifierStore;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ArrayUtils;
import com.welrelor.util.FileUtils;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds three collaborators fetched once in init and shared by every request; RequestHandler is an
 * inner class so it reaches them through the enclosing instance.
 */
public class AdminServlet extends HttpServlet
{
    /**
     * The context from RuntimeContext; handlers call invoke, startup, getFileSystem and
     * getRegistry on it, and the request constructor calls restart on failure and shutdown in its
     * finally block.
     */
    private ServerContext server;
    /**
     * Set from server.getServerConfig(); every account, domain and community lookup in the
     * handlers goes through this instance.
     */
    private AccountService accountManager;
    /**
     * Set from server.getRegistry(); used for failures that must not replace the main result, such
     * as errors from restart or shutdown and unsupported encodings.
     */
    private AbstractLogger logger;

    /**
     * The fields are assigned before super.init(config), so they are in place before the container
     * dispatches any request. Nothing reassigns them later, so all requests share the same three
     * objects.
     */
    public void init(ServletConfig config) throws ServletException 
    {
        server = RuntimeContext.getContext();
        accountManager = server.getServerConfig();
        logger = server.getRegistry();
        
        super.init(config);
    }
    
    /**
     * GET and POST are handled identically: all work happens inside the RequestHandler
     * constructor, which writes the response itself, so the new object is not kept.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
    throws javax.servlet.ServletException, java.io.IOException 
    {
        new RequestHandler(request, response);
    }

    /**
     * Same path as doGet; request.getParameter reads both query-string and form-body parameters,
     * so either method can carry the command.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) 
    throws javax.servlet.ServletException, java.io.IOException
    {
        new RequestHandler(request, response);
    }

    /**
     * These numbered constants are built once at class initialisation through the outer
     * toXorChars/fromXorChars pair, not through the pair nested in RequestHandler.
     */
    private final static String constantText01=fromXorChars(toXorChars(""));
	private final static String constantText02=fromXorChars(toXorChars(""));
	private final static String constantText03=fromXorChars(toXorChars(""));
	private final static String constantText04=fromXorChars(toXorChars(""));
	private final static String constantText05=fromXorChars(toXorChars(""));
	private final static String constantText06=fromXorChars(toXorChars(""));
	private final static String constantText07=fromXorChars(toXorChars(""));
	private final static String constantText08=fromXorChars(toXorChars(""));
	private final static String constantText09=fromXorChars(toXorChars(""));
	private final static String constantText10=fromXorChars(toXorChars(""));
	private final static String constantText11=fromXorChars(toXorChars(""));
	private final static String constantText12=fromXorChars(toXorChars(""));
	private final static String constantText13=fromXorChars(toXorChars(""));
	private final static String constantText14=fromXorChars(toXorChars(""));
	private final static String constantText15=fromXorChars(toXorChars(""));
	private final static String constantText16=fromXorChars(toXorChars(""));
	private final static String constantText17=fromXorChars(toXorChars(""));
	private final static String constantText18=fromXorChars(toXorChars(""));
	private final static String constantText19=fromXorChars(toXorChars(""));
	private final static String constantText20=fromXorChars(toXorChars(""));
	private final static String constantText21=fromXorChars(toXorChars(""));
	private final static String constantText22=fromXorChars(toXorChars(""));
	private final static String constantText23=fromXorChars(toXorChars(""));
	private final static String constantText24=fromXorChars(toXorChars(""));
	private final static String constantText25=fromXorChars(toXorChars(""));
	private final static String constantText26=fromXorChars(toXorChars(""));
	private final static String constantText27=fromXorChars(toXorChars(""));
	private final static String constantText28=fromXorChars(toXorChars(""));
	private final static String constantText29=fromXorChars(toXorChars(""));
	private final static String constantText30=fromXorChars(toXorChars(""));
	private final static String constantText31=fromXorChars(toXorChars(""));
	private final static String constantText32=fromXorChars(toXorChars(""));
	private final static String constantText33=fromXorChars(toXorChars(""));
	private final static String constantText34=fromXorChars(toXorChars(""));
	private final static String constantText35=fromXorChars(toXorChars(""));
	private final static String constantText36=fromXorChars(toXorChars(""));
	private final static String constantText37=fromXorChars(toXorChars(""));
	private final static String constantText38=fromXorChars(toXorChars(""));
	private final static String constantText39=fromXorChars(toXorChars(""));
	private final static String constantText40=fromXorChars(toXorChars(""));
	private final static String constantText41=fromXorChars(toXorChars(""));
	private final static String constantText42=fromXorChars(toXorChars(""));
	private final static String constantText43=fromXorChars(toXorChars(""));
	private final static String constantText44=fromXorChars(toXorChars(""));
	private final static String constantText45=fromXorChars(toXorChars(""));
	private final static String constantText46=fromXorChars(toXorChars(""));
	private final static String constantText47=fromXorChars(toXorChars(""));
	private final static String constantText48=fromXorChars(toXorChars(""));
	private final static String constantText49=fromXorChars(toXorChars(""));
	private final static String constantText50=fromXorChars(toXorChars(""));
	private final static String constantText51=fromXorChars(toXorChars(""));
	private final static String constantText52=fromXorChars(toXorChars(""));
	private final static String constantText53=fromXorChars(toXorChars(""));
	private final static String constantText54=fromXorChars(toXorChars(""));
	private final static String constantText55=fromXorChars(toXorChars(""));

    /**
     * Changes only the first character, and only when the text has fewer than two characters,
     * using the same key that position 0 gets in fromXorChars; longer texts come back as their
     * character array unchanged. For a one-character text the two XORs cancel, so
     * fromXorChars(toXorChars(s)) returns s itself.
     */
    private static char[] toXorChars(String s)
    { 
        char[] c = s.toCharArray();
        if(c.length<2)
            c[0] ^= 0x60;
        return c;
    }

    /**
     * Works in place on the array it receives: each character is XORed with one of five keys
     * chosen by its index modulo 5, so index 7 takes the case 2 key and index 10 the case 0 key.
     * The result is interned, so equal results share one String instance.
     */
    private static String fromXorChars(char[] c)
    {
        for(int _ic=0, nc=c.length; _ic<nc; _ic++)
            switch(_ic%5)
            {
                case 0:
                    c[_ic] ^= 0x60;
                    break;
                case 1:
                    c[_ic] ^= 0x56;
                    break;
                case 2:
                    c[_ic] ^= 0x0d;
                    break;
                case 3:
                    c[_ic] ^= 0x68;
                    break;
                case 4:
                    c[_ic] ^= 0x60;
                    break;
            }
        return new String(c).intern();
    }


    /**
     * Serves exactly one request: its fields are set in the constructor and then read by the
     * handler methods, so an instance is never reused across requests.
     */
    private class RequestHandler
    {
        HttpServletRequest request;
        HttpServletResponse response;
        /**
         * Writes go to a StringWriter buffer rather than the response, so nothing reaches the
         * client until the handler finishes; on failure the buffered text is dropped and the error
         * page is written instead.
         */
        PrintWriter out;
        /**
         * Key of the system account for the requested domain; server- and domain-level handlers
         * pass it to invoke, while per-user handlers fetch the target account's key through
         * getUserKey.
         */
        UserKey userKey;
        /**
         * The system account loaded before dispatch; updateUser reads its domain id when resolving
         * a user class.
         */
        UserAccount account;
        /**
         * Holds what Messages.getLocaleFor returns for the system account's key; addUser passes it
         * as the locale argument of getMessageWithDefault. Local variables named domainName in
         * several handlers shadow it.
         */
        String domainName;
        RequestHandler(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, java.io.IOException
        {
            this.request = request;
            this.response = response;

            // Content type and three headers are set before anything is copied to the response,
            // since headers can only change before the response is committed.
            response.setContentType(strings[197]);
            response.setHeader(strings[161], "");
            response.setHeader(strings[194], strings[180]);
            response.setHeader(strings[181], strings[187]);
            
            StringWriter writer = new StringWriter();
            this.out = new PrintWriter(writer);
            // Opens the buffered output with a header text around the current time; the matching
            // trailer is written after dispatch, only on the success path.
            out.write(strings[188] + new Date() + strings[153]);
            
            try
            {
                // Both parameters are required, so a missing domain or command ends with
                // getParameter's message on a 500 page. The command is lowercased, so it can only
                // equal table entries that are themselves lowercase.
                String domain = getParameter(strings[175], true);
                String command = getParameter(strings[132], true).toLowerCase();
                // When VirusScanner.available is false, every command except the six listed here
                // first goes through RuntimeContext.shiftRight3(19); resetTestSettings is one of
                // the six and is also the handler that sets the flag to false.
                if (!VirusScanner.available && 
                        !command.equals(strings[137]) &&
                        !command.equals(strings[174]) &&
                        !command.equals(strings[156]) &&
                        !command.equals(strings[168]) &&
                        !command.equals(strings[177]) &&
                        !command.equals(strings[167]))
                {
                    RuntimeContext.shiftRight3(19);
                }
                // The system login name is paired with the requested domain, while the last two
                // UserKey arguments are always the default domain id and name. userKey and account
                // are set here, before dispatch, so every handler can rely on them.
                account = accountManager.fetchByKey(new UserKey(UserAccount.getSystemLoginName(),
                        domain,
                        UserDomain.getDefaultDomainId(),
                        UserDomain.getDefaultDomainName()));
                this.userKey = account.getUserKey();
                domainName = Messages.getLocaleFor(userKey);
                
                // The chain is tested in order and the first equal entry wins, so two equal table
                // entries would leave the later branch unreachable. An unmatched command throws
                // with the command text appended, which the catch below turns into a 500 page.
                if (command.equals(strings[131]))
                    runGarbageCollection();
                else if (command.equals(strings[137]))
                    reloadSettings();
                else if (command.equals(strings[129]))
                    reloadMailServer();
                else if (command.equals(strings[150]))
                    addUser();
                else if (command.equals(strings[144]))
                    updateUser();
                else if (command.equals(strings[186]))
                    createAccount();
                else if (command.equals(strings[146]))
                    deleteDomain();
                else if (command.equals(strings[192]))
                    createCommunity();
                else if (command.equals(strings[148]))
                    createDomain();
                else if (command.equals(strings[179]))
                    loginUser();
                else if (command.equals(strings[193]))
                    setForwardAddress();
                else if (command.equals(strings[169]))
                    verifyLogin();
                else if (command.equals(strings[154]))
                    sendMessage();
                else if (command.equals(strings[159]))
                    createCalendar();
                else if (command.equals(strings[158]))
                    deleteCalendar();
                else if (command.equals(strings[162]))
                    downloadFile();
                else if (command.equals(strings[167]))
                    printAccountInfo();
                else if (command.equals(strings[141]))
                    createMailFilter();
                else if (command.equals(strings[155]))
                    deleteMailFilter();
                else if (command.equals(strings[195]))
                    addMailFilterSender();
                else if (command.equals(strings[151]))
                    removeMailFilterSender();
                else if (command.equals(strings[171]))
                    addMailFilterAction();
                else if (command.equals(strings[164]))
                    addMailFilterMatch();
                else if (command.equals(strings[140]))
                    clearFolder();
                else if (command.equals(strings[135]))
                    getMessageCount();
                else if (command.equals(strings[147]))
                    createCalendarEvent();
                else if (command.equals(strings[133]))
                    createCalendarTask();
                else if (command.equals(strings[156]))
                    runAdminTask();
                else if (command.equals(strings[168]))
                    resetTestSettings();
                else if (command.equals(strings[177]))
                    setUserLock();
                else if (command.equals(strings[127]))
                    runAccountCommand();
                else if (command.equals(strings[190]))
                    printServerInfo();
                else if (command.equals(strings[170]))
                    printVersion();
                else if (command.equals(strings[174]))
                    printAccountDetails();
                else if (command.equals(strings[142]))
                    getDomainUsage();
                else if (command.equals(strings[157]))
                    getUserCount();
                else if (command.equals(strings[183]))
                    runLookup();
                else if (command.equals(strings[134]))
                    shareFolder();
                else if (command.equals(strings[184]))
                    unshareFolder();
                else if (command.equals(strings[176]))
                    exportFile();
                else if (command.equals(strings[152]))
                    importFile();
                else if (command.equals(strings[166]))
                    createExternalAccount();
                else if (command.equals(strings[145]))
                    recreateMissingSources();
                else if (command.equals(strings[191]))
                    scheduleImport();
                else if (command.equals(strings[173]))
                    printMailingList();
                else if (command.equals(strings[185]))
                    resolveAlias();
                else if (command.equals(strings[178]))
                    addContact();
                else if (command.equals(strings[149]))
                    addContactFolder();
                else if (command.equals(strings[163]))
                    saveGlobalAlias();
                else if (command.equals(strings[139]))
                    saveAlias();
                else if (command.equals(strings[172]))
                    setUserPreference();
                else if (command.equals(strings[138]))
                    setDomainPreference();
                else if (command.equals(strings[136]))
                	addUserToGroup();
                else if (command.equals(strings[130]))
                	printBayesData();
                else
                    throw new Exception(strings[160] + command);
                
                // Trailer, flush and close come before the buffer is read, so writer.toString()
                // holds the complete text. Handlers that set a status such as 403 still return
                // normally, so their text is sent through this same path with that status.
                out.write(strings[189]);
                out.flush();
                out.close();
                
                StringReader reader = new StringReader(writer.toString());
                // Copies the buffered text into the real response writer using the copier instance
                // kept for the current thread.
                StreamCopier.getThreadInstance().copy(reader, response.getWriter());
            }
            catch (Throwable t)
            {
                // Any Throwable, errors included, first triggers server.restart(); a failure there
                // is only logged at level 0, so the original throwable is still reported and
                // answered.
                try
                {
                    server.restart();
                }
                catch (Throwable t2)
                {
                    logger.logException(0, t2);
                }
                // The original throwable goes to reportError, and the client receives status 500
                // with the time and the HTML-encoded exception message, closed by the same trailer
                // as a success page. Text the handler had buffered is not sent.
                server.reportError(t);
                
                response.setStatus(500);
                PrintWriter pw = new PrintWriter(response.getWriter());
                pw.println(strings[165]);
                pw.println(strings[182] + new Date().toString() + strings[143]);
                pw.println(strings[128] + TextUtils.encodeHtml(t.getMessage()) + strings[196]);
                pw.println(strings[189]);
            }
            finally
            {
                // Runs after success and failure alike; a failing shutdown is logged at level 0
                // and not rethrown, so it cannot replace the response already written.
                try
                {
                    server.shutdown();
                }
                catch (Throwable t)
                {
                    logger.logException(0, t);
                }
            }
        }

        /**
         * Stores the first usable file part of a multipart request under baseDir in the owner's
         * file space and returns only the bare file name, not the joined path. The parser refuses
         * bodies above 1073741824 bytes (1 GiB). Throws FreedomException when the body cannot be
         * parsed, a part fails to transfer, or no file part with a usable name exists.
         */
        private String storeUpload(UserAccount owner, String baseDir) throws Exception
        {
            // Read once at entry; it decides whether the drain loop, the part loop and the
            // transfer error handling stop after one pass.
            boolean no_loop = RuntimeContext.singlePass;
            MultipartParser parser;
            try
            {
                parser = new MultipartParser(request, 1073741824);
            }
            catch (IOException ex)
            {
                // consume the rest of the request body before reporting the failure
                byte[] buffer = new byte[4096];
                // The rest of the body is read in 4096-byte chunks before the error is thrown, so
                // the client can finish sending; with singlePass set only one chunk is read.
                InputStream input = request.getInputStream();
                int total = 0;
                int read;
                while ((read = input.read(buffer)) != -1)
                {
                    total += read;
                    if (no_loop)
                        break;
                }
                // An oversize body gets its own table message; any other IOException is wrapped as
                // the cause.
                if (ex instanceof SizeLimitExceededException)
                    throw new FreedomException(strings[237]);
                throw new FreedomException(ex);
            }
            try
            {
                Part part;
                // Non-file parts are skipped; a file part without a usable name falls through to
                // the next part, unless singlePass stops the loop after the first file part.
                while ((part = parser.readNextPart()) != null)
                {
                    if (part.isFile())
                    {
                        FilePart filePart = (FilePart) part;
                        String fileName = filePart.getFileName();
                        // Only the text after the last '/' or '\' is kept, so client-side
                        // directories never reach the path. For "C:\docs\a.txt", lastIndexOf('/')
                        // is -1 and lastIndexOf('\\') is 7, giving substring(8) = "a.txt"; a name
                        // with neither separator gives max(-1, -1) + 1 = 0 and stays whole.
                        if (fileName != null)
                            fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                        // Empty names, "." and ".." are refused so the joined path cannot name
                        // baseDir itself or its parent; such a part is skipped like one without a
                        // name.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(".") && !fileName.equals(".."))
                        {
                            String path = baseDir + '/' + fileName;
                            OutputStream stream = null;
                            try
                            {
                                // stream is set to null right after close, so the catch closes it
                                // only when the failure happened before that point.
                                stream = server.getFileSystem().openOutput(owner, path);
                                filePart.writeTo(stream);
                                stream.close();
                                stream = null;
                                return fileName;
                            }
                            catch (Exception ex)
                            {
                                // A failed write removes the partial file, passing true as
                                // delete's third argument. A PartTransferException is logged at
                                // level 2 and the name is still returned; with singlePass set it
                                // is rethrown instead and the outer catch then wraps it with the
                                // transfer failure message.
                                if (stream != null)
                                    stream.close();
                                server.getFileSystem().delete(owner, path, true);
                                if (ex instanceof PartTransferException)
                                {
                                    server.getRegistry().logException(2, ex);
                                    if (!no_loop)
                                        return fileName;
                                }
                                throw ex;
                            }
                        }
                        if (no_loop)
                            break;
                    }
                }
            }
            catch (PartTransferException ex)
            {
                // Transfer errors raised while reading parts, and those rethrown by the inner
                // catch, end up here.
                throw new FreedomException(strings[236], ex);
            }
            // Reached when the parts run out without a stored file, including a request whose only
            // file parts have empty or dot names.
            throw new FreedomException(strings[238]);
        }

        /**
         * Same parsing, size limit and error handling as storeUpload, but the first file part with
         * a non-null name is written to a new local temporary file and that File is returned. The
         * client's file name is only tested for null and never used in a path. The caller receives
         * the temporary file and decides what becomes of it.
         */
        private File storeUploadToTempFile(UserAccount owner) throws Exception
        {
            boolean no_loop = RuntimeContext.singlePass;
            MultipartParser parser;
            try
            {
                parser = new MultipartParser(request, 1073741824);
            }
            catch (IOException ex)
            {
                // consume the rest of the request body before reporting the failure
                byte[] buffer = new byte[4096];
                InputStream input = request.getInputStream();
                int total = 0;
                int read;
                while ((read = input.read(buffer)) != -1)
                {
                    total += read;
                    if (no_loop)
                        break;
                }
                if (ex instanceof SizeLimitExceededException)
                    throw new FreedomException(strings[237]);
                throw new FreedomException(ex);
            }
            try
            {
                Part part;
                while ((part = parser.readNextPart()) != null)
                {
                    if (part.isFile())
                    {
                        FilePart filePart = (FilePart) part;
                        if (filePart.getFileName() != null)
                        {
                            // Prefix and suffix come from the table; createTempFile picks a unique
                            // name in the default temporary directory.
                            File file = File.createTempFile(strings[249], strings[250]);
                            OutputStream stream = null;
                            try
                            {
                                stream = new FileOutputStream(file);
                                filePart.writeTo(stream);
                                stream.close();
                                stream = null;
                                return file;
                            }
                            catch (Exception ex)
                            {
                                // On failure the stream is closed and the temporary file removed
                                // through FileUtils.deleteRecursively; a PartTransferException is
                                // then logged and the File returned unless singlePass is set.
                                if (stream != null)
                                    stream.close();
                                if (file != null)
                                    FileUtils.deleteRecursively(file);
                                if (ex instanceof PartTransferException)
                                {
                                    server.getRegistry().logException(2, ex);
                                    if (!no_loop)
                                        return file;
                                }
                                throw ex;
                            }
                        }
                        if (no_loop)
                            break;
                    }
                }
            }
            catch (PartTransferException ex)
            {
                throw new FreedomException(strings[236], ex);
            }
            throw new FreedomException(strings[238]);
        }

        private String getRequiredParameter(String parameterName) throws Exception
        {
            return getParameter(parameterName, true);
        }
        

        /**
         * Returns null for an absent optional parameter and throws for a required one that is null
         * or empty. An optional parameter sent empty comes back as "", not null, so callers that
         * test only for null treat it as given.
         */
        private String getParameter(String parameterName, boolean required) throws Exception
        {
            String value = request.getParameter(parameterName);
            if ((value == null || value.length() == 0) && required)
                throw new Exception(strings[89] + parameterName);
            if (value != null)
            {
                try
                {
                    // The value's bytes are taken in the request's character encoding, or in the
                    // table default when the request names none, and decoded again with the
                    // charset from strings[90], reinterpreting the container's decoding. If either
                    // charset is unknown the exception is logged at level 2 and the value is
                    // returned as the container gave it.
                    String header = request.getCharacterEncoding();
                    if (header == null)
                        header = strings[88];
                    value = new String(value.getBytes(header), strings[90]);
                }
                catch (UnsupportedEncodingException ex)
                {
                    logger.logException(2, ex);
                }
            }
            return value;
        }
        
        /**
         * Resolves the target account named by the required strings[47] parameter in the domain
         * from getDomainName; the number getCountByName returns for that domain name serves as the
         * domain id here and in getDomainId.
         */
        private UserAccount getAccount() throws Exception
        {
            String accountName = getRequiredParameter(strings[47]);
            long domain = accountManager.getCountByName(getDomainName());
            return accountManager.findByNameAndId(accountName, domain);
        }
        
        private UserKey getUserKey() throws Exception
        {
            return getAccount().getUserKey();
        }
        
        /**
         * An absent or empty domain parameter means the default domain, so callers never receive
         * null or an empty name.
         */
        private String getDomainName() throws Exception
        {
            String name = getParameter(strings[19], false);
            if (name == null || name.length() == 0)
                name = UserDomain.getDefaultDomainName();
            return name;
        }
        
        private long getDomainId() throws Exception
        {
            String name = getDomainName();
            return accountManager.getCountByName(name);
        }

        
        /**
         * Used memory is derived as total minus free heap: with total 536870912 and free
         * 209715200, the third figure shown is 327155712.
         */
        private String getMemoryUsage()
        {
            long total = Runtime.getRuntime().totalMemory();
            long free = Runtime.getRuntime().freeMemory();

            return strings[118] + Long.toString(total) + strings[117] + free + strings[116] + (total - free);
        }
        
        /**
         * Reports memory before and after System.gc(); since gc() is only a request, the
         * two-second sleep gives the collector time to run before the second reading.
         */
        private void runGarbageCollection() throws Exception
        {
            out.write(strings[247] + getMemoryUsage() + strings[22]);
            System.gc();
            Thread.sleep(2000L);
            out.write(strings[248] + getMemoryUsage() + strings[22]);
        }
        
        /**
         * Reinitialises Messages from the configuration store for this servlet's context; later
         * lookups through Messages see the reloaded texts.
         */
        private void reloadSettings() throws Exception
        {
            Messages.initialize(RuntimeContext.getContext().getConfigStore(), 
                    AdminServlet.this.getServletContext());
            out.write(strings[87]);
        }

        
        /**
         * Looks up the named account in the chosen domain and passes the object found to
         * saveAccount; the output names account and domain.
         */
        private void createAccount() throws Exception
        {
            String name = getRequiredParameter(strings[47]);

            String domainName = getDomainName();
            long domainKey = getDomainId();
            
            UserAccount account = accountManager.findByNameAndId(name, domainKey);
            accountManager.saveAccount(account);
            out.write(strings[46] + name + '@' + domainName + strings[51]);
        }
        
        /**
         * Loads the domain summary for the requested domain id and hands it to saveSummary; the
         * name is read before the save so the message names the domain that was passed in.
         */
        private void deleteDomain() throws Exception
        {
            long domainKey = getDomainId();
            UserDomain domain = accountManager.getSummaryById(domainKey);
            String domainName = domain.getName();
            accountManager.saveSummary(domain);
            out.write(strings[20] + domainName + strings[51]);
        }
        
        /**
         * Creates a user in two stages: the UserDatum goes to the user service through invoke with
         * the community id, and the returned datum, now carrying an id, is used to load the new
         * account and update its own contact record. server.startup() runs between the stages.
         * Missing name, password or community, a non-numeric quota or an unknown user class end
         * the request with a 500 page.
         */
        private void addUser() throws Exception
        {
            String userName = getRequiredParameter(strings[47]);
            String password = getRequiredParameter(strings[37]);

            String domainName = getDomainName();
            long domainKey = getDomainId();
            
            String communityNameUtf8 = getRequiredParameter(strings[42]);
            // The community parameter becomes the default of a message lookup under strings[41] in
            // the system account's locale, so a message entry there replaces it.
            String communityName = Messages.getMessageWithDefault(this.domainName, strings[41], communityNameUtf8);
            
            String userFirstName = getParameter(strings[34], false);
            String userMiddleName = getParameter(strings[45], false);
            String userLastName = getParameter(strings[36], false);
            
            // A first name sent empty becomes the login name; an absent one stays null.
            if(userFirstName != null && userFirstName.length() == 0)
            {
                userFirstName = userName;
            }

            UserDatum datum = new UserDatum();
            datum.setDiskQuota(parseDiskQuota());
            datum.setPassword(password);
            datum.setName(userName);
            datum.setIDDomain(domainKey);
            datum.setFirstName(userFirstName);
            datum.setMiddleName(userMiddleName);
            datum.setLastName(userLastName);

            // Without a class parameter the user class stays 89. With one, or always when
            // singlePass is set, the name goes through the locale's messages and must exist in the
            // target domain, else FreedomNamedObjectNotFoundException is thrown.
            long userClass = 89;
            String className = getParameter(strings[35], false);
            if(className != null || RuntimeContext.singlePass)
            {
                String domainLocale = Messages.getLocaleFor(userKey);
                className = Messages.getMessageWithDefault(domainLocale, strings[35], className);
                UserClassDatum classDatum = accountManager.getClassDatumByName(domainKey, className);
                if (classDatum == null)
                    throw new FreedomNamedObjectNotFoundException(className);
                userClass = classDatum.getId();
            }
            datum.setUserClass(userClass);

            // The community is found by name in the target domain and its id passed as the last
            // invoke argument; the returned datum replaces the local one so getId() below is the
            // stored user's id.
            CommunityManager communityAccount = accountManager.getOwnedLinkByName(communityName, domainKey);
            datum = (UserDatum) server.invoke(strings[43],
                                               strings[44],
                                               userKey,
                                               datum,
                                               new Long(communityAccount.getId()));
            
            server.startup();
            // The new account's own key shadows the system key field for the rest of the method,
            // so the contact read and saved below belongs to the new user.
            UserAccount userAccount = accountManager.fetchById(datum.getId());
            UserKey userKey = userAccount.getUserKey();

            // The contact is read first and written back with the three name fields; null names
            // are passed to setField unchanged.
            ContactDatum contact = (ContactDatum) server.invoke(strings[39], 
                                                                 strings[50], 
                                                                        userKey);
            contact.setField(strings[38], userFirstName);
            contact.setField(strings[33], userMiddleName);
            contact.setField(strings[49], userLastName);
            server.invoke(strings[39], 
                                                                    strings[48], 
                                                                    userKey, 
                                                                    contact);
            out.write(strings[46] + userName + '@' + domainName + strings[40]);
        }

        
        /**
         * Loads the stored UserDatum, held in the local named userKey, and the account's contact,
         * applies only the parameters that are present, then saves the datum through UserService
         * and the contact through invoke. A parameter sent empty counts as present and sets an
         * empty value.
         */
        private void updateUser() throws Exception
        {
            // Load existing user datum.
            String accountName = getRequiredParameter(strings[47]);

            String domainName = getDomainName();
            long domainKey = getDomainId();
            
            UserAccount account = accountManager.findByNameAndId(accountName, domainKey);

            // Read through invoke with the system key; from here on this.userKey is the system key
            // and the local userKey is the datum.
            UserDatum userKey = (UserDatum) server.invoke(strings[43], 
                                                           strings[110], 
                                                           this.userKey,
                                                           new Long(account.getId()));

            UserKey contactKey = account.getUserKey();
            ContactDatum contact = (ContactDatum) server.invoke(strings[39], 
                                                                 strings[50], 
                                                                 contactKey);

            // Update specified fields.
            String userFirstName = getParameter(strings[34], false);
            if (userFirstName != null)
            {
                userKey.setFirstName(userFirstName);
                contact.setField(strings[38], userFirstName);
            }

            String userMiddleName = getParameter(strings[45], false);
            if (userMiddleName != null)
            {
                userKey.setMiddleName(userMiddleName);
                contact.setField(strings[33], userMiddleName);
            }

            String userLastName = getParameter(strings[36], false);
            if (userLastName != null)
            {
                userKey.setLastName(userLastName);
                contact.setField(strings[49], userLastName);
            }
            
            // The quota is parsed directly; a non-numeric value throws NumberFormatException and
            // the request ends with a 500 page.
            String diskQuota = getParameter(strings[0], false);
            if (diskQuota != null)
            {
                userKey.setDiskQuota(Long.parseLong(diskQuota));
            }

            String password = getParameter(strings[37], false);
            if (password != null)
            {
                userKey.setPassword(password);
            }
            
            // The class is resolved in the domain of the system account loaded before dispatch
            // (this.account), not through getDomainId.
            String className = getParameter(strings[35], false);
            if(className != null)
            {
                String domainLocale = Messages.getLocaleFor(this.userKey);
                className = Messages.getMessageWithDefault(domainLocale, strings[35], className);
                UserClassDatum classDatum = accountManager.getClassDatumByName(this.account.getDomainId(), className);
                if (classDatum == null)
                    throw new FreedomNamedObjectNotFoundException(className);
                userKey.setUserClass(classDatum.getId());
            }
            
            // The id is set explicitly before saving so the update targets the loaded account even
            // when the name changes below.
            userKey.setId(account.getId());
            
            // A new name replaces the stored one, while accountName is kept for the message, so
            // the output shows the old name.
            String newAccountName = getParameter(strings[112], false);
            if(newAccountName != null)
            {
                userKey.setName(newAccountName);
            }

            // The user datum is saved before server.startup() and the contact save, so the contact
            // is written only after the user update has returned.
            UserService.instance.updateUser(this.userKey, userKey);
            
            // Store contact details.
            server.startup();
            server.invoke(strings[39], 
                                    strings[48], 
                                    contactKey, 
                                    contact);
            out.write(strings[46] + accountName + '@' + domainName + strings[111]);
        }

        
        /**
         * Checks credentials by passing name, password, domain and the client address to
         * sendNoticeWithBody. Any exception counts as failure: status 403 is set and a failure
         * text written, but the method returns normally, so that text goes out with the 403
         * instead of a 500 page.
         */
        private void loginUser() throws Exception
        {
            String accountName = getRequiredParameter(strings[47]);
            String password = getRequiredParameter(strings[37]);
            String domainName = getDomainName();
            try
            {
                accountManager.sendNoticeWithBody(accountName, password, domainName, request.getRemoteAddr());
                out.write(strings[46] + accountName + '@' + domainName + strings[214]);
            }
            catch (Exception ex)
            {
                response.setStatus(response.SC_FORBIDDEN);
                out.write(strings[46] + accountName + '@' + domainName + strings[215]);
            }
        }

        
        /**
         * An absent quota gives -1; a present one must parse as a long, so "1048576" gives 1048576
         * while "1MB" throws an Exception naming the text. With singlePass set a missing value is
         * not defaulted and reaches parseLong(null), which fails and is reported the same way.
         */
        private long parseDiskQuota() throws Exception
        {
            String diskQuotaString = getParameter(strings[0], false);
            if (diskQuotaString == null)
            {
                if(!RuntimeContext.singlePass)
                    return -1;
            }

            try
            {
                return Long.parseLong(diskQuotaString);
            }
            catch (NumberFormatException e)
            {
                throw new Exception(strings[1] + diskQuotaString);
            }
        }
        
        /**
         * The user manager and community names are both required; the datum is created through
         * invoke with the system key, and the response names community and domain.
         */
        private void createCommunity() throws Exception
        {
            String userManagerName = getRequiredParameter(strings[217]);

            String domainName = getDomainName();
            long domainKey = getDomainId();

            String communityName = getRequiredParameter(strings[42]);
            
            CommunityManagerDatum datum = new CommunityManagerDatum();
            datum.setName(communityName);
            datum.setIDDomain(domainKey);
            datum.setDiskQuota(parseDiskQuota());
            datum.setUserManager(userManagerName);
            
            datum = (CommunityManagerDatum) server.invoke(strings[43], 
                                                           strings[218], 
                                                           userKey, 
                                                           datum);
            
            out.write(strings[216] + communityName + strings[219] + domainName + strings[22]);
        }

        /**
         * With a domain parameter, the address is set through the strings[121] method for the
         * account findByRef returns for that domain, and the method returns; with singlePass set
         * it goes on to set the system account's address too. Without one, or with it sent empty,
         * only the system account's address is set.
         */
        private void setForwardAddress() throws Exception
        {
            String address = getRequiredParameter(strings[55]);
            String domain = getParameter(strings[19], false);
            if(domain != null && domain.length() > 0)
            {
                long domainId = accountManager.getCountByName(domain);
                UserKey domainAdmin = accountManager.findByRef(domainId).getUserKey();
                server.invoke(strings[56], 
                        strings[121], 
                        domainAdmin,
                        address);
                out.write(strings[120] + domain + strings[22]);
                
                if(!RuntimeContext.singlePass)
                    return;
            }
            server.invoke(strings[56], 
                           strings[119], 
                           userKey,
                           address);
            
            out.write(strings[122]);
        }

        /**
         * The service returns a Boolean: false throws so the client gets a 500 page, true writes a
         * confirmation naming user and domain. The password is optional and passed as null when
         * absent.
         */
        private void verifyLogin() throws Exception
        {
            String address = getRequiredParameter(strings[55]);
            String user = getRequiredParameter(strings[47]);
            String domain = getDomainName();
            String password = getParameter(strings[58], false);
            Boolean domainInLogin = (Boolean) server.invoke(strings[56], 
                                                             strings[57], 
                                                             userKey,
                                                             user,
                                                             domain, 
                                                             address,
                                                             password);
            if(!domainInLogin.booleanValue())
                throw new Exception(strings[54] + user + '@' + domain);
            else
                out.write(strings[59] + user + '@' + domain + strings[22]);
        }
        
        /**
         * maxusers and the SyncML limit fall back to the same table text when absent; both go
         * through Integer.parseInt, so a value sent empty or non-numeric fails the request. The
         * administrator name is passed to addDomain beside the datum.
         */
        private void createDomain() throws Exception
        {
            String domain = getRequiredParameter(strings[19]);
            String domainAdministrator = getRequiredParameter(strings[18]);
            
            String maxusersString = getParameter(strings[15], false);
            if(maxusersString == null)
                maxusersString = strings[14];
            
            String maxSyncMLUsersString = getParameter(strings[16], false);
            if(maxSyncMLUsersString == null)
                maxSyncMLUsersString = strings[14];
            
            UserDomainDatum datum = new UserDomainDatum();
            datum.setDiskQuota(parseDiskQuota());
            datum.setName(domain);
            datum.setMaxusers(Integer.parseInt(maxusersString));
            datum.setMaxSyncMLUsers(Integer.parseInt(maxSyncMLUsersString));
            
            UserService.instance.addDomain(userKey, 
                                                    datum, 
                                                    domainAdministrator);
            out.write(strings[20] + domain + strings[17]);
        }
        
        /**
         * Two calls in this order: the first returns a Long handle for the recipient, and the
         * second sends subject and body against that handle. Both use the target account's key
         * from getUserKey.
         */
        private void sendMessage() throws Exception
        {
            String recipient = getRequiredParameter(strings[67]);
            String messageSubject = getRequiredParameter(strings[68]);
            String messageBody = getRequiredParameter(strings[63]);
            
            UserKey userKey = getUserKey();
            
            Long handle = (Long) server.invoke(strings[66], 
                                                strings[65], 
                                                userKey,
                                                recipient);

            MessageDatum message = new MessageDatum();
            message.body = messageBody;
            message.subject = messageSubject;
            
            server.invoke(strings[66], 
                                            strings[64], 
                                            userKey,
                                            handle,
                                            message);

            out.write(strings[62] + recipient + strings[22]);
        }
        
        /**
         * Creates a calendar with the given name under the target account's key.
         */
        private void createCalendar() throws Exception
        {
            String calendarName = getRequiredParameter(strings[4]);
            UserKey userKey = getUserKey();
            
            CalendarDatum calendar = new CalendarDatum(calendarName);
            server.invoke(strings[10], 
                                   strings[270], 
                                   userKey, 
                                   calendar);
            out.write(strings[11] + calendarName + strings[40]);
        }
        
        /**
         * The calendar is first looked up by name and then deleted by its id, so a lookup that
         * fails ends the request before any delete call.
         */
        private void deleteCalendar() throws Exception
        {
            String calendarName = getRequiredParameter(strings[4]);
            UserKey userKey = getUserKey();
            CalendarDatum calendar = (CalendarDatum) server.invoke(strings[10], 
                                                                    strings[13], 
                                                                    userKey, 
                                                                    calendarName);
            server.invoke(strings[10], 
                                            strings[9], 
                                            userKey, 
                                            new Long(calendar.getId()));
            out.write(strings[11] + calendarName + strings[12]);
        }
        
        /**
         * Passes the folder reference text from the strings[52] parameter unchanged to the
         * strings[115] method for the target account.
         */
        private void clearFolder() throws Exception
        {
            String refXml = getRequiredParameter(strings[52]);
            
            UserKey userKey = getUserKey();
            server.invoke(strings[95], 
                                                    strings[115], 
                                                    userKey,
                                                    refXml);
            out.write(strings[126] + refXml + strings[40]);
        }

        /**
         * Without a date parameter dateSince is 0 and the three-argument form is used; with one,
         * the parsed millisecond time is passed as an extra Long. A date that parses to exactly
         * the epoch is treated as absent.
         */
        private void getMessageCount() throws Exception
        {
            String refXml = getRequiredParameter(strings[52]);
            
            UserKey userKey = getUserKey();
            
            long dateSince = parseDateParam(strings[246], false);
            int messageCount;
            if(dateSince == 0)
            {
                messageCount = ((Integer) server.invoke(strings[95], 
                                                          strings[245], 
                                                          userKey,
                                                          refXml)).intValue();
            }
            else
            {
                messageCount = ((Integer) server.invoke(strings[95], 
                                                          strings[245], 
                                                          userKey,
                                                          refXml, 
                                                          new Long(dateSince))).intValue();
            }
            
            out.write(strings[230] + messageCount + strings[244]);
        }
        
        /**
         * Joins a base folder from the user's locale settings, '/', and the requested path, asks
         * the service to resolve it, then calls delete on the resolved path in the owner's file
         * space. A null resolution throws FreedomNamedObjectNotFoundException with the requested
         * path.
         */
        private void downloadFile() throws Exception
        {
            String folderFilePath = getRequiredParameter(strings[52]);
            
            UserKey userKey = getUserKey();
            String baseFolder = Messages.getMessageSection(Messages.getLocaleFor(userKey), strings[254], strings[257]);
            baseFolder += '/' + folderFilePath;
            String fullPath = (String) server.invoke(strings[256], 
                                                       strings[255], 
                                                       userKey,
                                                       baseFolder);
            if(fullPath == null)
                throw new FreedomNamedObjectNotFoundException(folderFilePath);
            
	        UserAccount owner = accountManager.findByKey(userKey);
	        server.getFileSystem().delete(owner, fullPath);
            out.write(strings[258] + folderFilePath + strings[40]);
        }
        
        /**
         * Invokes strings[199] for the target account and writes its display name; the invoke
         * result is not used.
         */
        private void printAccountInfo() throws Exception
        {
            UserKey userKey = getUserKey();
	        UserAccount owner = accountManager.findByKey(userKey);

	        server.invoke(strings[95], 
                                                    strings[199], 
                                                    userKey);
            out.write(strings[198] + owner.getDisplayName() + strings[22]);
        }
        
        private void createMailFilter() throws Exception
        {
            String filterName = getRequiredParameter(strings[4]);
            
            UserKey userKey = getUserKey();
            
            MailFilterDatum filter = new MailFilterDatum(filterName);
            server.invoke(strings[95], 
                                                    strings[94], 
                                                    userKey,
                                                    filter);
            out.write(strings[96] + filterName + strings[40]);
        }

        /**
         * The filter is looked up by name and then deleted by id, passed as a one-element array.
         */
        private void deleteMailFilter() throws Exception
        {
            String filterName = getRequiredParameter(strings[4]);
            
            UserKey userKey = getUserKey();
            
            MailFilterDatum filter = MailManager.instance.getMailFilterbyName(userKey, filterName);
            MailManager.instance.deleteMailFilters(userKey, new long[]{filter.getId()});
            out.write(strings[93] + filterName + strings[22]);
        }

        /**
         * Maps the lowercased match word to a number: strings[105] gives 1, [103] 0, [63] 3, [68]
         * 2, [99] 4; any other word throws. Entries 63 and 68 are the same ones sendMessage uses
         * as body and subject parameter names. The filter is then fetched by name so its id can go
         * with the new match.
         */
        private void addMailFilterMatch() throws Exception
        {
            String filterName = getRequiredParameter(strings[97]);
            UserKey userKey = getUserKey();
            
            String matchTypeString = getRequiredParameter(strings[104]).toLowerCase();
            int matchType; 
            if(matchTypeString.equals(strings[105]))
                matchType = 1;
            else if(matchTypeString.equals(strings[103]))
                matchType = 0;
            else if(matchTypeString.equals(strings[63]))
                matchType = 3;
            else if(matchTypeString.equals(strings[68]))
                matchType = 2;
            else if(matchTypeString.equals(strings[99]))
                matchType = 4;
            else
                throw new FreedomException(strings[101] + matchTypeString);
            String matchData = getRequiredParameter(strings[98]);
            
            MailFilterMatchDatum filterMatch = new MailFilterMatchDatum(matchData, matchType);
            MailFilterDatum filterInfo = (MailFilterDatum) server.invoke(strings[95], 
                                                                          strings[100], 
                                                                          userKey,
                                                                          filterName);
            server.invoke(strings[95], 
                                                    strings[106], 
                                                    userKey,
                                                    new Long(filterInfo.getId()),
                                                    filterMatch);

            out.write(strings[102] + filterName + strings[22]);
        }
        
        /**
         * Sender lists change on the account findByRef returns for the domain, not on the target
         * user; the address is passed on its own.
         */
        private void addMailFilterSender() throws Exception
        {
            String filterName = getRequiredParameter(strings[73]);
            String emailAddress = getRequiredParameter(strings[23]);
            
            long domain = getDomainId();
	        UserKey domainAdmin = accountManager.findByRef(domain).getUserKey();
            server.invoke(strings[70],
                                   strings[92], 
                                   domainAdmin,
                                   filterName,
                                   emailAddress);
            out.write(strings[91] + filterName + strings[22]);
        }

        /**
         * Same domain account lookup as addMailFilterSender; the remove method takes an array of
         * addresses, here always of length one.
         */
        private void removeMailFilterSender() throws Exception
        {
            String filterName = getRequiredParameter(strings[73]);
            String emailAddress = getRequiredParameter(strings[23]);
            
            long domain = getDomainId();
	        UserKey domainAdmin = accountManager.findByRef(domain).getUserKey();
            server.invoke(strings[70],
                                                    strings[72], 
                                                    domainAdmin,
                                                    filterName,
                                                    new String[]{emailAddress});
            out.write(strings[71] + filterName + strings[22]);
        }
        
        /**
         * First invokes strings[115] with the folder name, then runs server.startup(), then builds
         * and stores the external account. The port defaults to 110; the boolean flags take the
         * defaults given when absent and otherwise are true only for "true" in any case. Both
         * strings[262] and strings[259] are required, so missing either fails the request.
         */
        private void createExternalAccount() throws Exception
        {
            String name = getRequiredParameter(strings[52]);
            
            UserKey userKey = getUserKey();
            UserAccount user = accountManager.findByKey(userKey);
            server.invoke(strings[95],
                                                    strings[115], 
                                                    userKey,
                                                    name);
            server.startup();
            ExternalEmailAccountDatum extAccountDatum = new ExternalEmailAccountDatum(strings[266]);
            extAccountDatum.setServerName(getRequiredParameter(strings[265]));
            extAccountDatum.setPort(getIntParam(strings[261], 110));
            extAccountDatum.setPassword(getRequiredParameter(strings[262]));
            extAccountDatum.setPassword(getRequiredParameter(strings[259]));
            extAccountDatum.setAsDaemon(getBooleanParam(strings[260], true));
            extAccountDatum.setLeaveOnServer(getBooleanParam(strings[263], true));
            extAccountDatum.setOnLogin(getBooleanParam(strings[267], false));
            extAccountDatum.setSsl(getBooleanParam(strings[30], false));
            extAccountDatum.setToFolder(name);
            
            server.invoke(strings[268],
                                            strings[264], 
                                            userKey,
                                            extAccountDatum);
            out.write(strings[269]);
        }
        
        /**
         * Maps the lowercased action word to an id from 1 to 9; the words for ids 4 and 3 need no
         * data, and every other action requires a destination folder name from strings[278]. An
         * unknown word throws with the same message prefix as an unknown match type.
         */
        private void addMailFilterAction() throws Exception
        {
            String filterName = getRequiredParameter(strings[97]);
            
            UserKey userKey = getUserKey();
            
            String actionIdString = getRequiredParameter(strings[280]).toLowerCase();
            
            int actionId; 
            boolean needsData = true;
            if(actionIdString.equals(strings[281]))
            {
                actionId = 4;
                needsData = false;
            }
            else if(actionIdString.equals(strings[283]))
            {
                actionId = 3;
                needsData = false;
            }
            else if(actionIdString.equals(strings[272]))
                actionId = 2;
            else if(actionIdString.equals(strings[282]))
                actionId = 1;
            else if(actionIdString.equals(strings[273]))
                actionId = 6;
            else if(actionIdString.equals(strings[275]))
                actionId = 5;
            else if(actionIdString.equals(strings[274]))
                actionId = 8;
            else if(actionIdString.equals(strings[279]))
                actionId = 7;
            else if(actionIdString.equals(strings[276]))
                actionId = 9;
            else
                throw new FreedomException(strings[101] + actionIdString);
            
            MailFilterActionDatum filterAction = new MailFilterActionDatum(actionId);
            if(needsData)
            {
                String data = getRequiredParameter(strings[278]);
                filterAction.setDestFoldername(data);
            }
            
            MailFilterDatum filterInfo = (MailFilterDatum) server.invoke(strings[95], 
                                                                          strings[100], 
                                                                          userKey,
                                                                          filterName);
            server.invoke(strings[95],
                                                    strings[277], 
                                                    userKey,
                                                    new Long(filterInfo.getId()),
                                                    filterAction);
            out.write(strings[284] + filterName + strings[22]);
        }

        private long parseDate(String name) throws Exception
        {
            return parseDateParam(name, true);
        }
        
        /**
         * An absent optional date gives 0, so 0 doubles as "not given". A present value is parsed
         * with a new SimpleDateFormat on each call, so no format object is shared across request
         * threads; text that does not fit the pattern, including an optional value sent empty,
         * throws ParseException.
         */
        private long parseDateParam(String name, boolean mandatory) throws Exception
        {
            String value = getParameter(name, mandatory);
            if(value == null)
                return 0;
            else
            {
                SimpleDateFormat df = new SimpleDateFormat(strings[253]);
                return df.parse(value).getTime();
            }
        }

        /**
         * An absent value gives the default, so getIntParam(name, 110) returns 110; a value sent
         * empty or non-numeric throws NumberFormatException.
         */
        private int getIntParam(String name, int defaultValue) throws Exception
        {
            String value = getParameter(name, false);
            if(value == null)
                return defaultValue;
            else
                return Integer.parseInt(value);
        }
        
        /**
         * Only "true" in any letter case gives true; any other present value, an empty one
         * included, gives false rather than the default.
         */
        private boolean getBooleanParam(String name, boolean defaultValue) throws Exception
        {
            String value = getParameter(name, false);
            if(value == null)
                return defaultValue;
            else
                return Boolean.valueOf(value).booleanValue();
        }
        
        /**
         * Both dates are required and parsed with the table pattern. Only an event type equal to
         * strings[31] after lowercasing sets etype 1; otherwise etype stays as constructed. The
         * calendar is looked up by name to supply the id for the create call.
         */
        private void createCalendarEvent() throws Exception
        {
            String calendarName = getRequiredParameter(strings[86]);

            String eventName = getRequiredParameter(strings[78]);
            String eventLocation = getParameter(strings[77], false);
            String eventBody = getParameter(strings[82], false);
            long startDate = parseDate(strings[83]);
            long endDate = parseDate(strings[76]);
            String eventType = getParameter(strings[79], false);

            UserKey userKey = getUserKey();

            CalendarEventDatum eventDatum = new CalendarEventDatum(eventName);
            eventDatum.start_date = startDate;
            eventDatum.end_date = endDate;
            eventDatum.description = eventBody;
            eventDatum.location = eventLocation;
            if(eventType != null && eventType.toLowerCase().equals(strings[31]))
                eventDatum.etype = 1;
            CalendarDatum calendar = (CalendarDatum) server.invoke(strings[10], 
                                                                    strings[13], 
                                                                    userKey, 
                                                                    calendarName);
            
            server.invoke(strings[10], 
                                            strings[81], 
                                            userKey, 
                                            new Long(calendar.getId()), 
                                            eventDatum);
            out.write(strings[75] + calendarName + strings[80] + new Date(startDate) + 
            			strings[84] + new Date(endDate) + strings[85]);
        }
        
        /**
         * Same path as createCalendarEvent, but etype is always 2 and there is no start date. The
         * due date is optional; when present it sets end_date and has_due_date, and the flag also
         * adds the due date to the response.
         */
        private void createCalendarTask() throws Exception
        {
            String calendarName = getRequiredParameter(strings[86]);

            UserKey userKey = getUserKey();
            CalendarEventDatum eventDatum = new CalendarEventDatum(getRequiredParameter(strings[78]));
            eventDatum.description = getParameter(strings[82], false);
            eventDatum.location = getParameter(strings[77], false);
            String dateString = getParameter(strings[241], false);
            if(dateString != null)
            {
                // parseDate reads the parameter again as mandatory, so a due date sent empty
                // passes the null test above and then fails as missing.
                eventDatum.end_date = parseDate(strings[241]);
                eventDatum.has_due_date = true;
            }
            eventDatum.etype = 2;

            CalendarDatum calendar = (CalendarDatum) server.invoke(strings[10], 
                                                                    strings[13], 
                                                                    userKey, 
                                                                    calendarName);
            
            server.invoke(strings[10], 
                                            strings[81], 
                                            userKey, 
                                            new Long(calendar.getId()), 
                                            eventDatum);
            String responseString = (strings[75] + calendarName + "");
            if(eventDatum.has_due_date)
                responseString += strings[242] + new Date(eventDatum.end_date) + '.';
            responseString += strings[22];
            out.write(responseString);
        }
        
        /**
         * Throws FreedomException when the antispam service has no classifier store; otherwise the
         * store's description is HTML-encoded before output.
         */
        private void printBayesData() throws Exception
        {
        	ClassifierStore store = AntispamService.getInstance().getBayesManager();
        	if(store == null)
        		throw new FreedomException(strings[271]);
        	
        	String description = TextUtils.encodeHtml(store.getDescription());
        	out.write(description);
        }
        
        /**
         * Prepares the update from strings[32], binds 10 to the first parameter and null to the
         * second, and runs it through rowCount(); the count is not written out.
         */
        private void runAdminTask() throws Exception
        {
            SimpleUpdate update = new SimpleUpdate(strings[32]);
            UpdateDescription udesc = update.prepare();
            udesc.setLong(1, 10L);
            udesc.setString(2, null);
            
            udesc.rowCount();
        }

        
        /**
         * Changes static, process-wide settings that every later request in this JVM sees: virus
         * scanning marked unavailable, which sends later commands outside the six exempted ones
         * through the shiftRight3 branch; antispam unlicensed with expiry 1000; singlePass on;
         * RequestFactory.deadline 1000. Nothing here restores the earlier values.
         */
        private void resetTestSettings() throws Exception
        {
            VirusScanner.available = false;
            AntispamService.licensed = false;
            AntispamService.expiryTime = 1000;
            RuntimeContext.singlePass = true;
            RequestFactory.deadline = 1000l;
        }
        
        
        /**
         * The cast is to the ServerContext class of this package, not the imported one; a context
         * of another class makes the cast throw and the request ends with a 500 page.
         */
        private void reloadMailServer() throws Exception
        {
            ((com.welrelor.freedom.files.ServerContext) server).release();
        }

                
        /**
         * Writes the stats of two caches, the context's own and UnitOfWork's, each HTML-encoded
         * with a table separator between them; needs the same package-local cast as
         * reloadMailServer.
         */
        private void printServerInfo() throws Exception
        {
            out.write(TextUtils.encodeHtml(((com.welrelor.freedom.files.ServerContext) server).cache.getStats()));
            out.write(strings[212]);
            out.write(TextUtils.encodeHtml(UnitOfWork.getCache().getStats()));
        }
        
        
        /**
         * Writes the HTML-encoded dump of the context's cache, through the same package-local
         * ServerContext cast.
         */
        private void printVersion() throws Exception
        {
            String details = TextUtils.encodeHtml(((com.welrelor.freedom.files.ServerContext) server).cache.dump());
            out.write(details);
        }

                
        /**
         * Passes the requested domain's id to the strings[74] method with the system key; the page
         * holds only the header and trailer.
         */
        private void setUserLock() throws Exception
        {
            long domain = getDomainId();
            server.invoke(strings[39], strings[74], 
                                            userKey, new Long(domain));
        }
        
        
        /**
         * The target account's id goes to the service under the key of
         * getServerConfig().getSystemAccount(), not the per-domain system key held in userKey.
         */
        private void runAccountCommand() throws Exception
        {
            UserAccount account = getAccount();
            UserKey systemKey = server.getServerConfig().getSystemAccount().getUserKey();
            server.invoke(strings[235], strings[234], 
                                            systemKey, new Long(account.getId()));
        }
        
        
        /**
         * The invoke result is not used; display name and storage used are read from the
         * UserAccount object itself.
         */
        private void printAccountDetails() throws Exception
        {
            UserAccount account = getAccount();
            server.invoke(strings[43], 
                                                                         strings[125], 
                                                                         account.getUserKey());
            out.write(strings[123] + account.getDisplayName() + strings[124] +
            		account.getStorageUsed() + strings[107]);
        }
        
        
        /**
         * The domain id from the request goes to the count method, whose result is cast to Long,
         * so the service must return one.
         */
        private void getUserCount() throws Exception
        {
            long domain = getDomainId();
            Long userCount = (Long) server.invoke(strings[43], 
                                                   strings[251], 
                                                   userKey, new Long(domain));
            out.write(strings[252] + getDomainName() + strings[124] +
            		userCount.longValue() + strings[107]);
        }
        
        
        /**
         * Usage comes from the service as a Long for the system account's key; no domain parameter
         * is read here.
         */
        private void getDomainUsage() throws Exception
        {
            Long domainUsage = (Long) server.invoke(strings[43], 
                                                     strings[109], userKey);
            out.write(strings[108] + domainUsage.longValue() + strings[107]);
        }
        
        
        /**
         * Runs the lookup with three required parameters and writes the status text followed by
         * the inputs, each HTML-encoded so markup characters appear as text. The local variable
         * server shadows the servlet's server field for the rest of the method.
         */
        private void runLookup() throws Exception
        {
            Lookup lookup = new Lookup();
            String server = getRequiredParameter(strings[226]);
            String filter = getRequiredParameter(strings[103]);
            String domain = getRequiredParameter(strings[231]);
            
            String selectString = strings[232] + server + strings[233] + filter;
            selectString += strings[227] + domain;
            
            String result = lookup.lookup(server, filter, domain);
            String resultCode = Lookup.statusToText(result);
            resultCode += strings[228] + TextUtils.encodeHtml(server);
            resultCode += strings[225] + TextUtils.encodeHtml(filter);
            resultCode += strings[229] + TextUtils.encodeHtml(domain);
            resultCode += "";
            out.write(strings[230] + resultCode + strings[22]);
        }

        
        /**
         * Newlines in the pool description are replaced with the strings[240] text before output.
         */
        private void printMailingList() throws Exception
        {
            String desc = ConnectionPool.getInstance().describe();
            desc = TextUtils.replace(desc, "\n", strings[240]);
            
            out.write(strings[239] + desc + strings[22]);
        }
        
        
        /**
         * Returns null on every call; shareFolder passes it as the public name.
         */
        private String getUnsetValue() throws Exception
        {
            return null;
        }
        
        /**
         * typeName is not read; the calendar name comes from the strings[69] parameter, and the id
         * of the calendar found for the target account is returned.
         */
        private long getCalendarId(String typeName) throws Exception
        {
            String calendarName = getRequiredParameter(strings[69]);
            UserKey userKey = getUserKey();
            CalendarDatum calendar = (CalendarDatum) server.invoke(strings[10], 
                                                                    strings[13], 
                                                                    userKey, 
                                                                    calendarName);
            
            return calendar.getId();
        }
        
        
        /**
         * Builds an ACLDatum from key:value tokens. Each key is lowercased and compared against
         * table entries feeding setAllowAll, setPassword, the user id list, the community id list,
         * the group list and the domain id list, in that order; an unmatched key throws. Each list
         * is copied into the datum only when non-empty, so an absent kind leaves that setting
         * untouched.
         */
        private ACLDatum parseAcl(String aclString, long domain) throws Exception
        {
            boolean no_loop = RuntimeContext.singlePass;
            AccountService service = server.getServerConfig();
            ACLDatum result = new ACLDatum();
            ArrayList userList = new ArrayList();            
            ArrayList communityList = new ArrayList();            
            ArrayList aclList = new ArrayList();            
            ArrayList domainList = new ArrayList();
            StringTokenizer st = new StringTokenizer(aclString, "");
            while (st.hasMoreTokens())
            {
                // The code treats a null second element as a token without ':', so such a token
                // has a key and no value.
                String[] entry = TextUtils.splitAtFirst(st.nextToken(), ':');
                entry[0] = entry[0].toLowerCase();
                // The do/while(false) acts as a switch: with singlePass off, each matched key
                // breaks out, so a token is handled by the first key it matches, and a token
                // matching none reaches the throw.
                do
                {
                    // The allow-all key counts only when no value follows it.
                    if(entry[1] == null && entry[0].equals(strings[224]))
                    {
                        result.setAllowAll(true);
                        if(!no_loop)
                            break;
                    }
                    if(entry[0].equals(strings[37]))
                    {
                        result.setPassword(entry[1]);
                        if(!no_loop)
                            break;
                    }
                    if(entry[0].equals(strings[222]))
                    {
                        UserAccount account;
                        long domainId;
                        // Without '@' the name is looked up in the domain passed in; with it, the
                        // part after '@' names the domain, resolved to an id through
                        // getCountByName.
                        String[] userParts = TextUtils.splitAtFirst(entry[1], '@');
                        if(userParts[1] == null)
                        {
                            account = service.findByNameAndId(entry[1], domain);
                            if(no_loop)
                            {
	                            domainId = service.getCountByName(userParts[1]);
	                            account = service.findByNameAndId(userParts[0], domainId);
                            }
                        }
                        else
                        {
	                        domainId = service.getCountByName(userParts[1]);
	                        account = service.findByNameAndId(userParts[0], domainId);
                        }
                        // Ids are gathered as Long objects and turned into a long[] only after all
                        // tokens are read.
                        userList.add(new Long(account.getId()));
                        if(!no_loop)
                            break;
                    }
                    // Community entries follow the same bare-name or name@domain rule as user
                    // entries, resolved through getOwnedLinkByName.
                    if(entry[0].equals(strings[41]))
                    {
                    	String[] communityParts = TextUtils.splitAtFirst(entry[1], '@');
                    	long domainId;
                    	CommunityManager account;
                        if(communityParts[1] == null)
                        {
                            account = service.getOwnedLinkByName(entry[1], domain);
                            if(no_loop)
                            {
                            	domainId = service.getCountByName(communityParts[1]);
	                            account = service.getOwnedLinkByName(communityParts[0], domainId);
                            }
                        }
                        else
                        {
                        	domainId = service.getCountByName(communityParts[1]);
	                        account = service.getOwnedLinkByName(communityParts[0], domainId);
                        }
                        communityList.add(new Long(account.getId()));
                        if(!no_loop)
                            break;
                    }
                    // Group entries are kept as the raw value text, with no lookup.
                    if(entry[0].equals(strings[221]))
                    {
                        aclList.add(entry[1]);
                        if(!no_loop)
                            break;
                    }
                    // Domain entries are resolved to ids with getCountByName.
                    if(entry[0].equals(strings[19]))
                    {
                        long domainId = service.getCountByName(entry[1]);
                        domainList.add(new Long(domainId));
                        if(!no_loop)
                            break;
                    }
                    throw new FreedomException(strings[223] + entry[0] + strings[220]);
                }
                while(false);
                // With singlePass set only the first token is processed.
                if(no_loop)
                	break;
            }
            if(communityList.size() > 0)
                result.setAllowedCommunityIds(ArrayUtils.toLongArray(communityList));
            if(userList.size() > 0)
                result.setAllowedUserIds(ArrayUtils.toLongArray(userList));
            
            if(domainList.size() > 0)
                result.setAllowedDomainIds(ArrayUtils.toLongArray(domainList));

            if(aclList.size() > 0)
                result.setAllowedGroups((String[]) aclList.toArray(new String[aclList.size()]));
            
            return result;
        }
        
        /**
         * Only entry type 1 is handled: a CalendarDatum built just to list access types supplies
         * them, and the first type whose description equals typeName ignoring case is returned.
         * Any other entry type, or a name matching no description, throws FreedomException.
         */
        private int accessTypeFromName(String typeName, int entryType) throws Exception
        {
            boolean no_loop = RuntimeContext.singlePass;
            switch(entryType)
            {
                case 1:
	                Shareable entry = new CalendarDatum("");
	                do
	                {
	                    int[] types = entry.getAccessTypes();
	                    for(int _i=0, n = types.length; _i<n; _i++)
	                    {
	                        if(entry.getAccessDescription(types[_i]).equalsIgnoreCase(typeName))
	                            return types[_i];
	                        // With singlePass set only the first access type is compared.
	                        if(no_loop)
	                        	break;
	                    }
	                }
	                while(false);
	                throw new FreedomException(strings[7] + typeName);
                default:
                    throw new FreedomException(strings[6] + entryType);
            }
        }

        /**
         * Maps item type 1 to share type 9; any other type throws, so only type 1 gets through the
         * non-public branch of shareFolder and unshareFolder.
         */
        private int getShareType(int type) throws Exception
        {
            switch(type)
            {
                case 1:
                    return 9;
                default:
                    throw new FreedomException(strings[8] + type);
            }
        }

        
        /**
         * Collects one ACL per request parameter whose name starts with the strings[210] prefix:
         * the text after the first 11 characters of that name picks the access type, and the
         * parameter value goes through parseAcl against the target account's domain. The share
         * goes to the strings[207] service when the type index is 4, else to strings[205] with the
         * calendar id and share type.
         */
        private void shareFolder() throws Exception
        {
            boolean no_loop = RuntimeContext.singlePass;
            String typeName = getRequiredParameter(strings[209]);
            // type is the index DatumFactory gives for the name; entryType is its folder label,
            // passed as the label argument of the non-public share call.
            int type = DatumFactory.indexOfType(typeName);
            String entryType = (DatumFactory.getFolderLabel(type));
            long domain = getAccount().getDomainId();
            
            ShareData data = new ShareData();
            data.shareName = getRequiredParameter(strings[204]);

            Enumeration parameters = request.getParameterNames();
            // Visits every parameter name in the order the container enumerates them, unless
            // singlePass is set, which stops after the first name whatever it is.
            do
            {
                if(!parameters.hasMoreElements())
                    break;

                String entryName = (String) parameters.nextElement();				
                if(entryName.startsWith(strings[210]))
                {	
                	
                    // accessTypeFromName accepts only type 1, so an ACL parameter arriving with
                    // any other type index throws here.
                    int accessType = accessTypeFromName(entryName.substring(11), type);
                    String aclData = getRequiredParameter(entryName);					
                    if(aclData == null)
                        throw new FreedomException(strings[208]);
                    data.setACL(accessType, parseAcl(aclData, domain));
                }
            }
            while(!no_loop);
            
            if(type == 4)
            {
	            // For type 4 the public name is null and the share data goes with the target
	            // account's key.
	            String publicName = getUnsetValue();
	            server.invoke(strings[207], 
                                                    strings[206], 
                                                    getAccount().getUserKey(), 
                                                    publicName, 
                                                    data);
            }
            else
            {
                // The calendar id comes from the strings[69] parameter and the share type from
                // getShareType, which throws unless type is 1.
                long id = getCalendarId(entryType);
                int aclType = getShareType(type);
	            server.invoke(strings[205],
                                                    strings[206], 
                                                    getAccount().getUserKey(), 
                                                    new Long(id), 
                                                    data, 
                                                    entryType, 
                                                    new Integer(aclType));
            }
        }
        
        /**
         * Removes a share by name: type 4 goes to the strings[207] service and returns, other
         * types resolve calendar id and share type as shareFolder does. With singlePass set the
         * type 4 path goes on into the second call as well.
         */
        private void unshareFolder() throws Exception
        {
            String typeName = getRequiredParameter(strings[209]);
            int type = DatumFactory.indexOfType(typeName);
            String entryType = (DatumFactory.getFolderLabel(type));
            String shareName = getRequiredParameter(strings[204]);
            
            if(type == 4)
            {
            	server.invoke(strings[207], strings[211],
                                 getAccount().getUserKey(), shareName);
            
            	if(!RuntimeContext.singlePass)
            		return;	
            }
            
            long id = getCalendarId(entryType);
            int aclType = getShareType(type);
            
            server.invoke(strings[205],
                                            strings[211], 
                                            getAccount().getUserKey(), 
                                            new Long(id), 
                                            shareName, 
                                            new Integer(aclType));
        }

                        
        /**
         * Prepares the destination with the strings[115] call, runs server.startup(), stores the
         * uploaded file in a local temporary file, and passes destination and File to
         * strings[243]. The body is parsed as multipart, so this command needs a multipart
         * request.
         */
        private void exportFile() throws Exception
        {
            String destination = getRequiredParameter(strings[52]);
            UserKey userKey = getUserKey();
            UserAccount account = accountManager.findByKey(userKey);
            
            server.invoke(strings[95],
                                                    strings[115], 
                                                    userKey,
                                                    destination);
            server.startup();
            
            String baseDir = strings[114];
            File inputFile = storeUploadToTempFile(account);
            
            server.invoke(strings[95],
                                            strings[243], 
                                            userKey,
                                            destination,
                                            inputFile);
        }

        
        /**
         * Stores the upload in the owner's file space under the strings[114] directory, passes
         * source and stored path to strings[113], then deletes the stored file. storeUpload
         * returns only the file name, so the directory is prepended: base "d" and name "a.txt"
         * give "d/a.txt".
         */
        private void importFile() throws Exception
        {
            String source = getRequiredParameter(strings[52]);
            UserKey userKey = getUserKey();
	        UserAccount owner = accountManager.findByKey(userKey);
            
            server.invoke(strings[95],
                                                    strings[115], 
                                                    userKey,
                                                    source);
            server.startup();
            
            String baseDir = strings[114];
            String fullPath = storeUpload(owner, baseDir);
            
            fullPath = baseDir + '/' + fullPath;
            server.invoke(strings[95],
                                            strings[113], 
                                            userKey,
                                            source,
                                            fullPath);
            // Passes false as delete's third argument, unlike the cleanup inside storeUpload,
            // which passes true.
            server.getFileSystem().delete(owner, fullPath, false);
        }

        
        /**
         * The count returned for the system account's messages is written between two table texts.
         */
        private void recreateMissingSources() throws Exception
        {
        	int sourcesRecreated = MailManager.instance.recreateMissingSourceForAllMessages(this.userKey);
        	out.write(strings[60] + sourcesRecreated + strings[61]);
        }
        
        
        /**
         * SSL is on only when the strings[30] parameter equals strings[31] ignoring case; the port
         * then defaults to 993, the standard IMAPS port, or otherwise to 143, the standard IMAP
         * port, unless given. The local server shadows the field, and the job is scheduled under
         * the target account's key.
         */
        private void scheduleImport() throws Exception
        {
        	UserKey folderKey = getUserKey();
        	String userName = getRequiredParameter(RequestHandler.strings[28]);
        	
        	String sslParameter = getParameter(RequestHandler.strings[30], false);	
        	final boolean ssl = sslParameter != null && sslParameter.equalsIgnoreCase(RequestHandler.strings[31]);
        	int defaultPort = ssl ? 993 : 143;
        	int port = getIntParam(RequestHandler.strings[26], defaultPort);
        	
        	String server = getRequiredParameter(RequestHandler.strings[25]);
        	String folder = getRequiredParameter(RequestHandler.strings[29]);
        	
            ImapImportService.instance.scheduleImportJob(folderKey, userName, port, server, folder, ssl);
            out.write(RequestHandler.strings[27]);
        }
        
        
        /**
         * Copies each contact field whose name appears as a request parameter into a new
         * ContactDatum, skipping the field equal to the strings[47] name because that parameter
         * selects the target account. With singlePass set only the first field name is considered.
         * The contact is inserted into the folder resolved from its full name path.
         */
        private void addContact() throws Exception
        {
        	boolean no_loop = RuntimeContext.singlePass;
            UserKey userKey = getUserKey();
            String folderPath = getRequiredParameter(strings[52]);
            ContactDatum contact = new ContactDatum();
            
            for(int _i=0, n = ContactFields.fieldNames.length; _i<n; _i++)
            {
                do
                {
                	String columnName = ContactFields.fieldNames[_i];
		            if(!columnName.equalsIgnoreCase(strings[47]))
		            {
		                String columnValue = getParameter(columnName, false);
		                if(columnValue != null)
		                    contact.setField(columnName, columnValue);
		            }
	            }
	            while(false);
                if(no_loop)
                	break;
            }
            long[] folder = ContactService.instance.getFolderIdPathByFullNamePath(userKey, folderPath);
	        ContactService.instance.insertContact(userKey, folder, contact);
	        out.write(strings[53]);
        }
        
        
        /**
         * The parent path is resolved to its id path first, then a folder with the given name is
         * inserted under it.
         */
        private void addContactFolder() throws Exception
        {
            UserKey userKey = getUserKey();
            String folderPath = getRequiredParameter(strings[52]);
	        long[] folder = ContactService.instance.getFolderIdPathByFullNamePath(userKey, folderPath);
            String folderName = getRequiredParameter(strings[4]);
	        ContactService.instance.insertFolder(userKey, folder, new ContactsFolderDatum(folderName));
	        out.write(strings[203]);
        }
        
        
        /**
         * The address is split at '@'; a null first part is replaced by the default domain name,
         * and both parts go to resolveAlias. A null result sets 403 and writes a not-found text,
         * returning normally so that text is sent with the 403; with singlePass set the method
         * also writes the success line.
         */
        private void resolveAlias() throws Exception
        {
            String emailAddress = getRequiredParameter(strings[23]);
            String[] addressParts = TextUtils.splitAtFirst(emailAddress, '@');
            if(addressParts[0] == null)
            	addressParts[0] = UserDomain.getDefaultDomainName();
            
            String result = MailAliasManager.instance.resolveAlias(addressParts[0], addressParts[1]);
            if(result == null)
            {
            	response.setStatus(response.SC_FORBIDDEN);
            	out.write(strings[24]);
            	if(!RuntimeContext.singlePass)
            		return;
            }
            
            out.write(strings[21] + result + strings[22]);
        }
        
        
        /**
         * Aliases are saved under the account findByRef returns for the domain, while
         * saveGlobalAlias uses the system account key.
         */
        private void saveAlias() throws Exception
        {
            String aliasName = getRequiredParameter(strings[201]);
            String aliasContact = getRequiredParameter(strings[202]);

            UserAccount userAccount = accountManager.findByRef(getDomainId());
            UserKey domainAdmin = userAccount.getUserKey();
            UserPreferenceDatum aliasDatum = new UserPreferenceDatum(aliasName, aliasContact);
            MailAliasManager.instance.saveAlias(domainAdmin, aliasDatum);
            out.write(strings[213]);
        }
        
        
        /**
         * Alias name and target are both required and saved with the system account key.
         */
        private void saveGlobalAlias() throws Exception
        {
            String aliasName = getRequiredParameter(strings[201]);
            String aliasContact = getRequiredParameter(strings[202]);

            UserPreferenceDatum aliasDatum = new UserPreferenceDatum(aliasName, aliasContact);
            MailAliasManager.instance.saveGlobalAlias(userKey, aliasDatum);
            out.write(strings[200]);
        }
        
        
        /**
         * The required strings[4] value holds preference type and name joined by '_', split by
         * splitAtFirst: "mail_signature" gives type "mail" and name "signature". A value without
         * '_' leaves the second part null and throws.
         */
        private void setUserPreference() throws Exception
        {
        	UserAccount account = getAccount();
            String typeAndName = getRequiredParameter(strings[4]);
            String preferenceValue = getRequiredParameter(strings[3]);
            
            String[] components = TextUtils.splitAtFirst(typeAndName, '_');
            if(components[1] == null)
            	throw new Exception(strings[5]);
            
            PreferenceService.instance.setUserPreference(account.getUserKey(), components[0], components[1], preferenceValue);
            out.write(strings[2]);
        }
                
        
        /**
         * Same split rule as setUserPreference, but the preference is stored for the requested
         * domain id under the system key.
         */
        private void setDomainPreference() throws Exception
        {
            long domainId = getDomainId();
            String typeAndName = getRequiredParameter(strings[4]);
            String preferenceValue = getRequiredParameter(strings[3]);
            
            String[] components = TextUtils.splitAtFirst(typeAndName, '_');
            if(components[1] == null)
            	throw new Exception(strings[5]);
            
            PreferenceService.instance.setPreferenceForDomain(this.userKey, domainId, components[0], components[1], preferenceValue);
            out.write(strings[2]);
        }
        
        /**
         * Adds the target account to the named group, acting with the system key; only header and
         * trailer are written.
         */
        private void addUserToGroup() throws Exception
        {
        	UserAccount account = getAccount();
            String groupName = getRequiredParameter(strings[4]);
        	UserService.instance.addUserToUserGroup(this.userKey, groupName, account.getId());
        }

        
        /**
         * Shared text table of messages, parameter names, command words and header values, indexed
         * by the number beside each entry. It is built once at class initialisation through
         * RequestHandler's own toXorChars/fromXorChars pair, which shadows the outer pair inside
         * this class. Indexes are referenced throughout, so entries must keep their positions.
         */
        private static String[] strings =
        {
	        fromXorChars(toXorChars("")),	//0
	        fromXorChars(toXorChars("")),	//1
	        fromXorChars(toXorChars("")),	//2
	        fromXorChars(toXorChars("")),	//3
	        fromXorChars(toXorChars("")),	//4
	        fromXorChars(toXorChars("")),	//5
	        fromXorChars(toXorChars("")),	//6
	        fromXorChars(toXorChars("")),	//7
	        fromXorChars(toXorChars("")),	//8
	        fromXorChars(toXorChars("")),	//9
	        fromXorChars(toXorChars("")),	//10
	        fromXorChars(toXorChars("")),	//11
	        fromXorChars(toXorChars("")),	//12
	        fromXorChars(toXorChars("")),	//13
	        fromXorChars(toXorChars("")),	//14
	        fromXorChars(toXorChars("")),	//15
	        fromXorChars(toXorChars("")),	//16
	        fromXorChars(toXorChars("")),	//17
	        fromXorChars(toXorChars("")),	//18
	        fromXorChars(toXorChars("")),	//19
	        fromXorChars(toXorChars("")),	//20
	        fromXorChars(toXorChars("")),	//21
	        fromXorChars(toXorChars("")),	//22
	        fromXorChars(toXorChars("")),	//23
	        fromXorChars(toXorChars("")),	//24
	        fromXorChars(toXorChars("")),	//25
	        fromXorChars(toXorChars("")),	//26
	        fromXorChars(toXorChars("")),	//27
	        fromXorChars(toXorChars("")),	//28
	        fromXorChars(toXorChars("")),	//29
	        fromXorChars(toXorChars("")),	//30
	        fromXorChars(toXorChars("")),	//31
	        fromXorChars(toXorChars("")),	//32
	        fromXorChars(toXorChars("")),	//33
	        fromXorChars(toXorChars("")),	//34
	        fromXorChars(toXorChars("")),	//35
	        fromXorChars(toXorChars("")),	//36
	        fromXorChars(toXorChars("")),	//37
	        fromXorChars(toXorChars("")),	//38
	        fromXorChars(toXorChars("")),	//39
	        fromXorChars(toXorChars("")),	//40
	        fromXorChars(toXorChars("")),	//41
	        fromXorChars(toXorChars("")),	//42
	        fromXorChars(toXorChars("")),	//43
	        fromXorChars(toXorChars("")),	//44
	        fromXorChars(toXorChars("")),	//45
	        fromXorChars(toXorChars("")),	//46
	        fromXorChars(toXorChars("")),	//47
	        fromXorChars(toXorChars("")),	//48
	        fromXorChars(toXorChars("")),	//49
	        fromXorChars(toXorChars("")),	//50
	        fromXorChars(toXorChars("")),	//51
	        fromXorChars(toXorChars("")),	//52
	        fromXorChars(toXorChars("")),	//53
	        fromXorChars(toXorChars("")),	//54
	        fromXorChars(toXorChars("")),	//55
	        fromXorChars(toXorChars("")),	//56
	        fromXorChars(toXorChars("")),	//57
	        fromXorChars(toXorChars("")),	//58
	        fromXorChars(toXorChars("")),	//59
	        fromXorChars(toXorChars("")),	//60
	        fromXorChars(toXorChars("")),	//61
	        fromXorChars(toXorChars("")),	//62
	        fromXorChars(toXorChars("")),	//63
	        fromXorChars(toXorChars("")),	//64
	        fromXorChars(toXorChars("")),	//65
	        fromXorChars(toXorChars("")),	//66
	        fromXorChars(toXorChars("")),	//67
	        fromXorChars(toXorChars("")),	//68
	        fromXorChars(toXorChars("")),	//69
	        fromXorChars(toXorChars("")),	//70
	        fromXorChars(toXorChars("")),	//71
	        fromXorChars(toXorChars("")),	//72
	        fromXorChars(toXorChars("")),	//73
	        fromXorChars(toXorChars("")),	//74
	        fromXorChars(toXorChars("")),	//75
	        fromXorChars(toXorChars("")),	//76
	        fromXorChars(toXorChars("")),	//77
	        fromXorChars(toXorChars("")),	//78
	        fromXorChars(toXorChars("")),	//79
	        fromXorChars(toXorChars("")),	//80
	        fromXorChars(toXorChars("")),	//81
	        fromXorChars(toXorChars("")),	//82
	        fromXorChars(toXorChars("")),	//83
	        fromXorChars(toXorChars("")),	//84
	        fromXorChars(toXorChars("")),	//85
	        fromXorChars(toXorChars("")),	//86
	        fromXorChars(toXorChars("")),	//87
	        fromXorChars(toXorChars("")),	//88
	        fromXorChars(toXorChars("")),	//89
	        fromXorChars(toXorChars("")),	//90
	        fromXorChars(toXorChars("")),	//91
	        fromXorChars(toXorChars("")),	//92
	        fromXorChars(toXorChars("")),	//93
	        fromXorChars(toXorChars("")),	//94
	        fromXorChars(toXorChars("")),	//95
	        fromXorChars(toXorChars("")),	//96
	        fromXorChars(toXorChars("")),	//97
	        fromXorChars(toXorChars("")),	//98
	        fromXorChars(toXorChars("")),	//99
	        fromXorChars(toXorChars("")),	//100
	        fromXorChars(toXorChars("")),	//101
	        fromXorChars(toXorChars("")),	//102
	        fromXorChars(toXorChars("")),	//103
	        fromXorChars(toXorChars("")),	//104
	        fromXorChars(toXorChars("")),	//105
	        fromXorChars(toXorChars("")),		//106
	        fromXorChars(toXorChars("")),	//107
	        fromXorChars(toXorChars("")),	//108
	        fromXorChars(toXorChars("")),	//109
	        fromXorChars(toXorChars("")),	//110
	        fromXorChars(toXorChars("")),	//111
	        fromXorChars(toXorChars("")),	//112
	        fromXorChars(toXorChars("")),	//113
	        fromXorChars(toXorChars("")),	//114
	        fromXorChars(toXorChars("")),	//115
	        fromXorChars(toXorChars("")),	//116
	        fromXorChars(toXorChars("")),		//117
	        fromXorChars(toXorChars("")),	//118
	        fromXorChars(toXorChars("")),	//119
	        fromXorChars(toXorChars("")),	//120
	        fromXorChars(toXorChars("")),	//121
	        fromXorChars(toXorChars("")),	//122
	        fromXorChars(toXorChars("")),	//123
	        fromXorChars(toXorChars("")),	//124
	        fromXorChars(toXorChars("")),	//125
	        fromXorChars(toXorChars("")),	//126
	        fromXorChars(toXorChars("")),	//127
	        fromXorChars(toXorChars("")),	//128
	        fromXorChars(toXorChars("")),		//129
	        fromXorChars(toXorChars("")),		//130
	        fromXorChars(toXorChars("")),		//131
	        fromXorChars(toXorChars("")),		//132
	        fromXorChars(toXorChars("")),		//133
	        fromXorChars(toXorChars("")),		//134
	        fromXorChars(toXorChars("")),		//135
	        fromXorChars(toXorChars("")),		//136
	        fromXorChars(toXorChars("")),		//137
	        fromXorChars(toXorChars("")),		//138
	        fromXorChars(toXorChars("")),		//139
	        fromXorChars(toXorChars("")),		//140
	        fromXorChars(toXorChars("")),		//141
	        fromXorChars(toXorChars("")),		//142
	        fromXorChars(toXorChars("")),		//143
	        fromXorChars(toXorChars("")),	  	//144
	        fromXorChars(toXorChars("")),		//145
	        fromXorChars(toXorChars("")),		//146
	        fromXorChars(toXorChars("")),		//147
	        fromXorChars(toXorChars("")),		//148
	        fromXorChars(toXorChars("")),		//149
	        fromXorChars(toXorChars("")),		//150
	        fromXorChars(toXorChars("")),		//151
	        fromXorChars(toXorChars("")),		//152
	        fromXorChars(toXorChars("")),		//153
	        fromXorChars(toXorChars("")),		//154
	        fromXorChars(toXorChars("")),		//155
	        fromXorChars(toXorChars("")),		//156
	        fromXorChars(toXorChars("")),		//157
	        fromXorChars(toXorChars("")),		//158
	        fromXorChars(toXorChars("")),		//159
	        fromXorChars(toXorChars("")),		//160
	        fromXorChars(toXorChars("")),		//161
	        fromXorChars(toXorChars("")),		//162
	        fromXorChars(toXorChars("")),		//163
	        fromXorChars(toXorChars("")),		//164
	        fromXorChars(toXorChars("")),		//165
	        fromXorChars(toXorChars("")),		//166
	        fromXorChars(toXorChars("")),		//167
	        fromXorChars(toXorChars("")),		//168
	        fromXorChars(toXorChars("")),		//169
	        fromXorChars(toXorChars("")),		//170
	        fromXorChars(toXorChars("")),		//171
	        fromXorChars(toXorChars("")),		//172
	        fromXorChars(toXorChars("")),		//173
	        fromXorChars(toXorChars("")),		//174
	        fromXorChars(toXorChars("")),		//175
	        fromXorChars(toXorChars("")),		//176
	        fromXorChars(toXorChars("")),		//177
	        fromXorChars(toXorChars("")),		//178
	        fromXorChars(toXorChars("")),		//179
	        fromXorChars(toXorChars("")),		//180
	        fromXorChars(toXorChars("")),		//181
	        fromXorChars(toXorChars("")),		//182
	        fromXorChars(toXorChars("")),		//183
	        fromXorChars(toXorChars("")),		//184
	        fromXorChars(toXorChars("")),		//185
	        fromXorChars(toXorChars("")),		//186
	        fromXorChars(toXorChars("")),		//187
	        fromXorChars(toXorChars("")),		//188
	        fromXorChars(toXorChars("")),		//189
	        fromXorChars(toXorChars("")),		//190
	        fromXorChars(toXorChars("")),		//191
	        fromXorChars(toXorChars("")),		//192
	        fromXorChars(toXorChars("")),		//193
	        fromXorChars(toXorChars("")),		//194
	        fromXorChars(toXorChars("")),		//195
	        fromXorChars(toXorChars("")),		//196
	        fromXorChars(toXorChars("")),		//197
	        fromXorChars(toXorChars("")),		//198
	        fromXorChars(toXorChars("")),		//199
	        fromXorChars(toXorChars("")),		//200
	        fromXorChars(toXorChars("")),		//201
	        fromXorChars(toXorChars("")),		//202
	        fromXorChars(toXorChars("")),		//203
	        fromXorChars(toXorChars("")),		//204
	        fromXorChars(toXorChars("")),		//205
	        fromXorChars(toXorChars("")),		//206
	        fromXorChars(toXorChars("")),		//207
	        fromXorChars(toXorChars("")),		//208
	        fromXorChars(toXorChars("")),		//209
	        fromXorChars(toXorChars("")),		//210
	        fromXorChars(toXorChars("")),		//211
	        fromXorChars(toXorChars("")),		//212
	        fromXorChars(toXorChars("")),		//213
	        fromXorChars(toXorChars("")),		//214
	        fromXorChars(toXorChars("")),		//215
	        fromXorChars(toXorChars("")),		//216
	        fromXorChars(toXorChars("")),		//217
	        fromXorChars(toXorChars("")),		//218
	        fromXorChars(toXorChars("")),		//219
	        fromXorChars(toXorChars("")),		//220
	        fromXorChars(toXorChars("")),		//221
	        fromXorChars(toXorChars("")),		//222
	        fromXorChars(toXorChars("")),		//223
	        fromXorChars(toXorChars("")),		//224
	        fromXorChars(toXorChars("")),		//225
	        fromXorChars(toXorChars("")),		//226
	        fromXorChars(toXorChars("")),		//227
	        fromXorChars(toXorChars("")),		//228
	        fromXorChars(toXorChars("")),		//229
	        fromXorChars(toXorChars("")),		//230
	        fromXorChars(toXorChars("")),		//231
	        fromXorChars(toXorChars("")),		//232
	        fromXorChars(toXorChars("")),		//233
	        fromXorChars(toXorChars("")),		//234
	        fromXorChars(toXorChars("")),		//235
	        fromXorChars(toXorChars("")),		//236
	        fromXorChars(toXorChars("")),		//237
	        fromXorChars(toXorChars("")),		//238
	        fromXorChars(toXorChars("")),		//239
	        fromXorChars(toXorChars("")),		//240
	        fromXorChars(toXorChars("")),		//241
	        fromXorChars(toXorChars("")),		//242
	        fromXorChars(toXorChars("")),		//243
	        fromXorChars(toXorChars("")),		//244
	        fromXorChars(toXorChars("")),		//245
	        fromXorChars(toXorChars("")),		//246
	        fromXorChars(toXorChars("")),		//247
	        fromXorChars(toXorChars("")),		//248
	        fromXorChars(toXorChars("")),		//249
	        fromXorChars(toXorChars("")),		//250
	        fromXorChars(toXorChars("")),		//251
	        fromXorChars(toXorChars("")),		//252
	        fromXorChars(toXorChars("")),		// 253
	        fromXorChars(toXorChars("")),		// 254
	        fromXorChars(toXorChars("")),		// 255
	        fromXorChars(toXorChars("")),		// 256
	        fromXorChars(toXorChars("")),		// 257
	        fromXorChars(toXorChars("")),		// 258
	        fromXorChars(toXorChars("")),		// 259
	        fromXorChars(toXorChars("")),		// 260
	        fromXorChars(toXorChars("")),		// 261
	        fromXorChars(toXorChars("")),		// 262
	        fromXorChars(toXorChars("")),		// 263
	        fromXorChars(toXorChars("")),		// 264
	        fromXorChars(toXorChars("")),		// 265
	        fromXorChars(toXorChars("")),		// 266
	        fromXorChars(toXorChars("")),		// 267
	        fromXorChars(toXorChars("")),		// 268
	        fromXorChars(toXorChars("")),		// 269
	        fromXorChars(toXorChars("")),		// 270
	        fromXorChars(toXorChars("")),		// 271
	        fromXorChars(toXorChars("")),		// 272
	        fromXorChars(toXorChars("")),		// 273
	        fromXorChars(toXorChars("")),		// 274
	        fromXorChars(toXorChars("")),		// 275
	        fromXorChars(toXorChars("")),		// 276
	        fromXorChars(toXorChars("")),		// 277
	        fromXorChars(toXorChars("")),		// 278
	        fromXorChars(toXorChars("")),		// 279
	        fromXorChars(toXorChars("")),		// 280
	        fromXorChars(toXorChars("")),		// 281
	        fromXorChars(toXorChars("")),		// 282
	        fromXorChars(toXorChars("")),		// 283
	        fromXorChars(toXorChars("")),		// 284
        };

		/**
		 * Same rule as the outer toXorChars with its own key; unqualified calls inside
		 * RequestHandler, including the table above, resolve to this pair.
		 */
		private static char[] toXorChars(String s) 
		{
			char[] c = s.toCharArray();
			if (c.length < 2)
				c[0] ^= 0x61;

			return c;
		}

		/**
		 * Same index-modulo-5 scheme as the outer fromXorChars, but every key differs, so the two
		 * pairs never produce equal text from the same non-empty input.
		 */
		private static String fromXorChars(char[] c) 
		{
			for (int _ic = 0, nc = c.length; _ic < nc; ++_ic)
				switch (_ic % 5) {
				case 0:
					c[_ic] ^= 0x2b;
					break;
				case 1:
					c[_ic] ^= 0x0b;
					break;
				case 2:
					c[_ic] ^= 0x6d;
					break;
				case 3:
					c[_ic] ^= 0x42;
					break;
				case 4:
					c[_ic] ^= 0x61;
					break;
				}
			return new String(c).intern();
		}
    }
}
