/*
 * Serves an administrative HTTP command interface: each GET or POST builds a RequestHandler, whose
 * constructor reads a required action parameter, resolves the system account for the supplied
 * provider value and runs the first operation whose action text matches. Operations reach the
 * server through the ServerContext held in app, mostly via invokeWith…Args calls keyed by two
 * entries of the messages table, and through service singletons such as UserService.instance,
 * MailService.instance and ContactService.instance. Output is written to a StringWriter first and
 * copied to the response only when the operation completes, so an operation can still change the
 * HTTP status. On any Throwable the buffer is dropped, the context is rolled back and an
 * HTML-escaped error page with status 500 is written instead. Most parameter names and response
 * text come from the messages array, whose index positions act as fixed keys, and every request
 * ends with app.restartServices().
 */
package com.welrelor.freedom.context2;

import com.welrelor.data.pool.ConnectionPool;
import com.welrelor.data.pool.UnitOfWork;
import com.welrelor.freedom.accounts.CheckedSyncTask;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.AutoResponderSettings;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.ExternalEmailAccountDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomNamedObjectNotFoundException;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.MailFilterActionDatum;
import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.common.MailFilterMatchDatum;
import com.welrelor.freedom.common.MessageDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.calendar.ical.VCardMapper;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.service.AntispamService;
import com.welrelor.freedom.service.AutoResponderService;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.ContactService;
import com.welrelor.freedom.service.ImapImportService;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.service.MailingListManager;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.freedom.service.UserService;
import com.welrelor.freedom.service.VirusScanService;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.mail.bayes.ModelStore;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.FileUtils;
import com.welrelor.util.DateUtil;
import com.welrelor.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminServlet extends HttpServlet {

    /**
     * Server context obtained in init; every operation that uses invokeWith…Args, getFileStore,
     * reload, rollback or restartServices goes through it.
     */
    private ServerContext app;
    /**
     * Taken from app.getSettings() in init and used by the handler methods to resolve users,
     * communities and domains by name or id; parseAcl reads its own copy from app.getSettings()
     * instead.
     */
    private CommunityManager userManager;
    /**
     * Error logger from the context, used for failures that must not abort the request: a failing
     * rollback or restartServices, or an unknown character encoding in getParam.
     */
    private AbstractLogger logger;
    /**
     * Blank final constants; each gets its value exactly once in the static block below, which
     * Java requires of a static final field declared without an initialiser.
     */
    private static final String TEXT_1;
    private static final String TEXT_2;
    private static final String TEXT_3;
    private static final String TEXT_4;
    private static final String TEXT_5;
    private static final String TEXT_6;
    private static final String TEXT_7;
    private static final String TEXT_8;
    private static final String TEXT_9;
    private static final String TEXT_10;
    private static final String TEXT_11;
    private static final String TEXT_12;
    private static final String TEXT_13;
    private static final String TEXT_14;
    private static final String TEXT_15;
    private static final String TEXT_16;
    private static final String TEXT_17;
    private static final String TEXT_18;
    private static final String TEXT_19;
    private static final String TEXT_20;
    private static final String TEXT_21;
    private static final String TEXT_22;
    private static final String TEXT_23;
    private static final String TEXT_24;
    private static final String TEXT_25;
    private static final String TEXT_26;
    private static final String TEXT_27;
    private static final String TEXT_28;
    private static final String TEXT_29;
    private static final String TEXT_30;
    private static final String TEXT_31;
    private static final String TEXT_32;
    private static final String TEXT_33;
    private static final String TEXT_34;
    private static final String TEXT_35;
    private static final String TEXT_36;
    private static final String TEXT_37;
    private static final String TEXT_38;
    private static final String TEXT_39;
    private static final String TEXT_40;
    private static final String TEXT_41;
    private static final String TEXT_42;
    private static final String TEXT_43;
    private static final String TEXT_44;
    private static final String TEXT_45;
    private static final String TEXT_46;
    private static final String TEXT_47;
    /**
     * The only constant initialised at its declaration; static initialisers run in textual order,
     * so it is assigned before the static block assigns the others.
     */
    private static final String TEXT_48 = decode(toChars(""));
    private static final String TEXT_49;
    private static final String TEXT_50;
    private static final String TEXT_51;
    private static final String TEXT_52;
    private static final String TEXT_53;
    private static final String TEXT_54;
    private static final String TEXT_55;
    private static final String TEXT_56;
    private static final String TEXT_57;
    private static final String TEXT_58;
    private static final String TEXT_59;
    private static final String TEXT_60;
    private static final String TEXT_61;
    private static final String TEXT_62;

    static {
        // The order of these assignments has no effect on the values, since each call works only
        // on its own char array.
        TEXT_34 = decode(toChars(""));
        TEXT_36 = decode(toChars(""));
        TEXT_12 = decode(toChars(""));
        TEXT_26 = decode(toChars(""));
        TEXT_32 = decode(toChars(""));
        TEXT_62 = decode(toChars(""));
        TEXT_8 = decode(toChars(""));
        TEXT_13 = decode(toChars(""));
        TEXT_54 = decode(toChars(""));
        TEXT_61 = decode(toChars(""));
        TEXT_4 = decode(toChars(""));
        TEXT_3 = decode(toChars(""));
        TEXT_18 = decode(toChars(""));
        TEXT_42 = decode(toChars(""));
        TEXT_47 = decode(toChars(""));
        TEXT_7 = decode(toChars(""));
        TEXT_40 = decode(toChars(""));
        TEXT_31 = decode(toChars(""));
        TEXT_59 = decode(toChars(""));
        TEXT_19 = decode(toChars(""));
        TEXT_55 = decode(toChars(""));
        TEXT_39 = decode(toChars(""));
        TEXT_27 = decode(toChars(""));
        TEXT_25 = decode(toChars(""));
        TEXT_60 = decode(toChars(""));
        TEXT_23 = decode(toChars(""));
        TEXT_33 = decode(toChars(""));
        TEXT_9 = decode(toChars(""));
        TEXT_30 = decode(toChars(""));
        TEXT_57 = decode(toChars(""));
        TEXT_56 = decode(toChars(""));
        TEXT_20 = decode(toChars(""));
        TEXT_38 = decode(toChars(""));
        TEXT_21 = decode(toChars(""));
        TEXT_35 = decode(toChars(""));
        TEXT_50 = decode(toChars(""));
        TEXT_22 = decode(toChars(""));
        TEXT_49 = decode(toChars(""));
        TEXT_43 = decode(toChars(""));
        TEXT_44 = decode(toChars(""));
        TEXT_6 = decode(toChars(""));
        TEXT_14 = decode(toChars(""));
        TEXT_1 = decode(toChars(""));
        TEXT_11 = decode(toChars(""));
        TEXT_17 = decode(toChars(""));
        TEXT_10 = decode(toChars(""));
        TEXT_53 = decode(toChars(""));
        TEXT_24 = decode(toChars(""));
        TEXT_41 = decode(toChars(""));
        TEXT_45 = decode(toChars(""));
        TEXT_28 = decode(toChars(""));
        TEXT_51 = decode(toChars(""));
        TEXT_58 = decode(toChars(""));
        TEXT_29 = decode(toChars(""));
        TEXT_16 = decode(toChars(""));
        TEXT_37 = decode(toChars(""));
        TEXT_52 = decode(toChars(""));
        TEXT_5 = decode(toChars(""));
        TEXT_15 = decode(toChars(""));
        TEXT_2 = decode(toChars(""));
        TEXT_46 = decode(toChars(""));
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // RuntimeState.getService() has to return the running context by the time the container
        // initialises the servlet, or app.getSettings() fails; app, userManager and logger are
        // read once here and shared by every request.
        this.app = RuntimeState.getService();
        this.userManager = app.getSettings();
        this.logger = app.getErrorLogger();
        // super.init(config) still has to run: reloadSettings calls getServletContext(), which
        // reads the config that HttpServlet stores here.
        super.init(config);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // All work, including writing the response, happens inside the RequestHandler constructor;
        // the object itself is not kept.
        new RequestHandler(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // POST requests take the identical constructor path, so an action behaves the same
        // whichever method carries it.
        RequestHandler rh = new RequestHandler(req, resp);
    }

    /**
     * Copies a literal into a char array for decode; when the array holds fewer than two chars,
     * its first char is XORed with 0x60 first, so a one-character literal gets an extra flip on
     * top of decode's positional mask.
     */
    private static char[] toChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] = (char) (c[0] ^ 0x60);
        }
        return c;
    }

    // Decodes an obfuscated string constant.
    private static String decode(char[] c) {
        // Each char is XORed with a mask chosen by its position modulo 5, so positions 0, 5 and 10
        // share one mask and position 6 uses the mask for remainder 1, here 52. XOR is its own
        // inverse, so applying the same masks twice restores the input.
        for (int i = 0, len = c.length; i < len; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 32;
                    break;
                case 1:
                    mask = 52;
                    break;
                case 2:
                    mask = 29;
                    break;
                case 3:
                    mask = 56;
                    break;
                default:
                    mask = 96;
                    break;
            }
            c[i] = (char) (c[i] ^ mask);
        }
        // intern() makes identical results share a single String instance.
        return new String(c).intern();
    }

    /**
     * Holds the state of one request and is created anew by each doGet or doPost call, so its
     * fields are never shared between threads; the constructor does the dispatch and each private
     * method implements one action.
     */
    private class RequestHandler {

        HttpServletRequest request;
        HttpServletResponse response;
        /**
         * Writes into a StringWriter rather than the response, so nothing reaches the client until
         * the constructor copies the buffer on success.
         */
        PrintWriter out;
        /**
         * Key of the system account resolved in the constructor from the provider parameter;
         * actions that act as administrator pass this key, while per-user actions derive their own
         * key from the user-name parameter.
         */
        UserKey userKey;
        /**
         * The account record behind userKey, as returned by findDefaultUserClass.
         */
        UserAccount userRecord;
        /**
         * Locale name of the system account; createUser uses it to translate the community name.
         */
        String userHome;

        /**
         * Table of fixed text, addressed by position throughout the handler: for example,
         * messages[1] serves as the name of the user parameter and messages[3] ends many report
         * lines. Inserting or removing an entry shifts every later index and silently changes
         * parameter names and output. It is built once with this class's own toChars and decode,
         * which shadow the outer ones.
         */
        private static String[] messages = {decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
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
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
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
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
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
                decode(toChars("")), decode(toChars("")),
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
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars(""))};

        /**
         * Copies a local file, named by the request parameter called name, into the user's file
         * store and returns the storage path; importMailbox releases that path with false once the
         * import finishes.
         */
        private String storeUploadedFile(UserAccount ua, String name)
                throws Exception {

            // The parameter holds a server-side path, not file content.
            String sourceFile = getParam(name);
            // the file must lie in the temporary folder, where readMultipartFile's uploads land
            String uploadDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalPath();
            // Both sides are canonical, so ".." segments and symbolic links are resolved before
            // the comparison, and the appended separator stops a sibling directory whose name
            // merely begins with the temp folder's name from matching.
            if (!new File(sourceFile).getCanonicalPath().startsWith(uploadDir + File.separator)) {
                // PathException carries the rejected path as it was given.
                throw new PathException(sourceFile);
            }
            InputStream fis = new FileInputStream(sourceFile);

            OutputStream fos = null;

            // The file store chooses the destination for this account before any byte is copied.
            String dest = app.getFileStore().getStoragePath(ua);
            try {
                fos = app.getFileStore().openOutputStream(ua, dest);
                StreamCopier.copyStream(fis, fos);
                // Closing inside the try lets a failure on close reach the catch block; the
                // finally block then closes both streams again quietly.
                fos.close();
            } catch (Throwable e) {
                // On any Throwable during the copy, the error is logged, both streams are closed
                // and the storage path is released with the flag true.
                app.logError(e);
                StreamUtils.closeQuietly(fos);
                StreamUtils.closeQuietly(fis);
                app.getFileStore().releasePath(ua, dest, true);
                return dest;
            } finally {
                // Runs on every exit, so the source file is closed on success as well.
                StreamUtils.closeQuietly(fos);
                StreamUtils.closeQuietly(fis);
            }
            return dest;
        }

        /**
         * Parses the request body as multipart and writes the first file part that carries a file
         * name to a new temporary file, which it returns; the method does not delete that file on
         * success.
         */
        private File readMultipartFile(UserAccount ua) throws Exception {
            // With this flag zero the loops below run as written; with it non-zero, they leave
            // after a single pass.
            int max = RuntimeState.interruptFlag;
            com.multipart.MultipartParser mp;
            try {
                // The second argument is 2^30, that is 1024 × 1024 × 1024; an overrun is reported
                // through SizeLimitExceededException in the catch below.
                mp = new com.multipart.MultipartParser(request, 1073741824);
            } catch (IOException e) {
                // drain the request body before reporting the failure
                byte[] buf = new byte[4096];
                InputStream is = request.getInputStream();
                int count = 0;
                // Reads and discards the rest of the body in 4096-byte chunks until read returns
                // -1.
                for (int n; (n = is.read(buf)) != -1; ) {
                    count += n;
                    if (max != 0) {
                        break;
                    }
                }
                // A size overrun becomes the fixed text messages[134]; any other parser
                // IOException is wrapped as it is.
                if (e instanceof com.multipart.SizeLimitExceededException) {
                    com.multipart.SizeLimitExceededException sizeException = (com.multipart.SizeLimitExceededException) e;
                    throw new FreedomException(messages[134]);
                }
                throw new FreedomException(e);
            }

            com.multipart.FilePart file = null;
            File tmpFile = null;
            OutputStream os = null;
            try {
                com.multipart.Part part;
                // Parts are read in stream order; non-file parts are skipped, as are file parts
                // without a file name.
                while ((part = mp.readNextPart()) != null) {
                    if (part.isFile()) {
                        // it's a file part
                        file = (com.multipart.FilePart) part;
                        if (file.getFileName() != null) {
                            // Prefix and suffix come from messages[136] and messages[133];
                            // createTempFile places the file in the JVM temp folder, which is also
                            // the only folder storeUploadedFile accepts.
                            tmpFile = File.createTempFile(messages[136], messages[133]);
                            try {
                                os = new FileOutputStream(tmpFile);
                                file.writeTo(os);
                                os.close();
                                // Cleared after closing so the catch block below does not close
                                // the stream a second time.
                                os = null;
                                return tmpFile;
                            } catch (Exception e) {
                                // When the write fails, the partial temp file is removed with
                                // retries before the error goes further.
                                if (os != null) {
                                    os.close();
                                }
                                if (tmpFile != null) {
                                    FileUtils.deleteWithRetry(tmpFile);
                                }
                                if (e instanceof com.multipart.PartTransferException) {
                                    // A transfer failure is logged at level 2 before the handling
                                    // below.
                                    app.getErrorLogger().logErrorAt(2, e);
                                    if (max == 0) {
                                        return tmpFile;
                                    }
                                }
                                // Any other failure propagates unchanged to the caller.
                                throw e;
                            }
                        }
                        if (max != 0) {
                            break;
                        }
                    }
                }
            } catch (com.multipart.PartTransferException e) {
                // Covers a PartTransferException thrown while reading the next part rather than
                // during a file write.
                throw new FreedomException(messages[135], e);
            }
            // Reached when the body held no file part with a file name.
            throw new FreedomException(messages[137]);
        }

        /**
         * Shorthand for a required parameter.
         */
        private String getParam(String name)
                throws Exception {
            return getParam(name, true);
        }

        /**
         * When required is true, a null or empty value throws with messages[241] followed by the
         * name. When it is false, null comes back as null and an empty string comes back as an
         * empty string, which callers that test only for null treat as a supplied value.
         */
        private String getParam(String name, boolean required)
                throws Exception {
            String result = request.getParameter(name);
            if (result == null || result.length() == 0) {
                if (required) {
                    throw new Exception(messages[241] + name);
                }
            }
            if (result != null) {
                try {
                    // The characters are turned back into bytes with the request's encoding, or
                    // messages[240] when the request declares none, and then decoded again with
                    // the charset in messages[239]; this re-reads text that the container decoded
                    // with one charset as if it were in another.
                    String enc = request.getCharacterEncoding();
                    if (enc == null) {
                        enc = messages[240];
                    }
                    String tmp = new String(result.getBytes(enc), messages[239]);
                    result = tmp;
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset name is only logged; the value then stays as the
                    // container decoded it.
                    logger.logErrorAt(2, e);
                }
            }
            return result;
        }

        /**
         * Resolves the account named by the messages[1] parameter in the domain from
         * getDomainName, so a request without a domain parameter uses the default domain.
         */
        private UserAccount getUser()
                throws Exception {
            String name = getParam(messages[1]);
            String domainName = getDomainName();
            long domain = userManager.getCommunityIdByName(domainName);
            UserAccount ua = userManager.getUserClassByNameAndId(name, domain);
            return ua;
        }

        /**
         * Fails in the same way as getUser when the user or the domain cannot be resolved.
         */
        private UserKey getUserKey()
                throws Exception {
            UserAccount ua = getUser();
            return ua.getUserKey();
        }

        /**
         * A missing and an empty domain parameter both fall back to the default domain name.
         */
        private String getDomainName() throws Exception {
            String domainName = getParam(messages[103], false);
            if (domainName == null || domainName.length() == 0) {
                domainName = Domain.getDefaultDomainName();
            }
            return domainName;
        }

        /**
         * Turns the same effective domain name into its id; methods that call both this and
         * getDomainName read the parameter twice and get the same result.
         */
        private long getDomainId() throws Exception {
            String domainName = getDomainName();
            return userManager.getCommunityIdByName(domainName);
        }

        /**
         * Reports JVM heap figures in bytes from Runtime, with used computed as total minus free:
         * 512000000 total and 200000000 free report 312000000 used.
         */
        private String memoryStats() {
            long total = Runtime.getRuntime().totalMemory();
            long free = Runtime.getRuntime().freeMemory();
            return messages[25] + Long.toString(total)
                    + messages[27] + free
                    + messages[26] + (total - free);
        }

        /**
         * System.gc() is only a request to the JVM; the two-second pause gives a collection time
         * to finish before the second reading is written.
         */
        private void gcAndReport() throws Exception {
            out.write(messages[138] + memoryStats() + messages[3]);
            System.gc();
            Thread.sleep(2000L);
            out.write(messages[139] + memoryStats() + messages[3]);
        }

        private void reloadSettings() throws Exception {
            // Rebuilds MessageCatalog from the context's typed properties and the servlet context;
            // that context is available only because init called super.init.
            MessageCatalog.initialize(RuntimeState.getService().getTypedProperties(), getServletContext());
            out.write(messages[0]);
        }

        /**
         * Looks up the named user in the effective domain and passes the account to
         * userManager.saveUserClass. When the lookup throws LogicException, a fixed message is
         * written and the request completes without an error status.
         */
        private void deleteUser() throws Exception {

            String name = getParam(messages[1]);
            String domainName = getDomainName();
            // getDomainName and getDomainId each read the domain parameter; the name is kept only
            // for the report.
            long domain = getDomainId();
            UserAccount ua = null;
            try {
                ua = userManager.getUserClassByNameAndId(name, domain);
            } catch (LogicException e) {
                out.write(messages[39] + name + '@' + domainName
                        + messages[110]);
                return;
            }
            userManager.saveUserClass(ua);
            out.write(messages[39] + name + '@' + domainName
                    + messages[111]);
        }

        /**
         * Same pattern as deleteUser for the community named by messages[114] in the effective
         * domain; a LogicException on lookup writes messages[118] and ends the action without an
         * error status.
         */
        private void deleteGroup() throws Exception {

            long domain = getDomainId();
            String name = getParam(messages[114]);
            Community c = null;
            try {
                c = userManager.findCommunityByNameAndId(name, domain);
            } catch (LogicException e) {
                out.write(messages[118]);
                return;
            }
            userManager.saveCommunity(c);
            out.write(messages[96] + name + messages[111]);
        }

        /**
         * Loads the domain record by id and passes it to saveUsageRecord; a LogicException on
         * lookup writes messages[242] without an error status.
         */
        private void deleteDomain() throws Exception {

            long domain = getDomainId();
            Domain domainTmp = null;
            try {
                domainTmp = userManager.getUsageRecord(domain);
            } catch (LogicException e) {
                out.write(messages[242]);
                return;
            }
            // Read before saveUsageRecord, so the report does not depend on the record's state
            // after that call.
            String domainName = domainTmp.getName();
            userManager.saveUsageRecord(domainTmp);
            out.write(messages[101] + domainName + messages[111]);
        }

        /**
         * Creates an account in two steps: the user is created through the context call keyed by
         * messages[34] and messages[126], then the new user's own contact record is loaded and
         * given the same first, middle and last names.
         */
        private void createUser() throws Exception {
            String name = getParam(messages[1]);
            String pwd = getParam(messages[44]);
            String domainName = getDomainName();
            long domain = getDomainId();
            String commName = getParam(messages[97]);
            // The community parameter is translated through MessageCatalog in the system account's
            // locale, falling back to the raw value, before the community lookup below.
            String localizedName = MessageCatalog.getMessageOrDefault(userHome, messages[114], commName);
            String fname = getParam(messages[38], false);
            String mname = getParam(messages[29], false);
            String lname = getParam(messages[43], false);
            // Used as the class id when no class parameter is given.
            long classId = 89L;

            // An empty first name is replaced by the login name; a missing one stays null and is
            // stored as null on both the user and the contact.
            if (fname != null && fname.length() == 0) {
                fname = name;
            }

            UserDatum datum = new UserDatum();
            // A missing quota gives -1; a non-numeric one aborts the request, as getDiskQuota
            // describes.
            long disklimit = getDiskQuota();
            datum.setDiskQuota(disklimit);

            datum.setPassword(pwd);
            datum.setName(name);
            datum.setIDDomain(domain);
            datum.setFirstName(fname);
            datum.setMiddleName(mname);
            datum.setLastName(lname);

            String className = getParam(messages[30], false);
            // A given class name is translated into the system account's locale and looked up in
            // the effective domain; an unknown name aborts with
            // FreedomNamedObjectNotFoundException before anything is created.
            if (className != null || RuntimeState.interruptFlag != 0) {
                className = MessageCatalog.getMessageOrDefault(MessageCatalog.getUserLocaleName(userKey), messages[30], className);
                UserClassDatum klassDatum = userManager.getUserClassDatumByName(domain, className);
                if (klassDatum == null) {
                    throw new FreedomNamedObjectNotFoundException(className);
                }
                classId = klassDatum.getId();
            }
            datum.setUserClass(classId);

            // A failed community lookup also aborts before the creation call.
            Community c = userManager.findCommunityByNameAndId(localizedName, domain);
            // The community id travels boxed as the last argument.
            UserDatum userOut = (UserDatum) app.invokeWithThreeArgs(messages[34], messages[126],
                    userKey, datum, new Long(c.getId()));

            // reload runs after the create call and before the new account is loaded by the id
            // that call returned.
            app.reload();

            UserAccount userAccount = userManager.loadUserClassById(userOut.getId());
            UserKey ukey = userAccount.getUserKey();
            // The contact record is read under the new user's own key, not the system key.
            ContactDatum contactDatum = (ContactDatum) app.invokeWithArg(messages[31], messages[42], ukey);
            contactDatum.setField(messages[41], fname);
            contactDatum.setField(messages[28], mname);
            contactDatum.setField(messages[40], lname);
            // Saves the edited contact back under the same key.
            app.invokeWithTwoArgs(messages[31], messages[33], ukey, contactDatum);
            out.write(messages[39] + name + '@' + domainName
                    + messages[57]);
        }

        /**
         * Applies only the optional fields present in the request to the stored user record and
         * the user's contact, then saves both; an absent parameter leaves its value unchanged,
         * while an empty one overwrites it with an empty string.
         */
        private void updateUser() throws Exception {

            String name = getParam(messages[1]);
            String domainName = getDomainName();
            long domain = getDomainId();

            UserAccount ua = userManager.getUserClassByNameAndId(name, domain);
            // The user record is fetched through the context with the system key, while the
            // contact below is read under the user's own key.
            UserDatum userDatum = (UserDatum) app.invokeWithTwoArgs(messages[34], messages[32], userKey, new Long(ua.getId()));

            UserKey ukey = ua.getUserKey();
            ContactDatum cd = (ContactDatum) app.invokeWithArg(messages[31], messages[42], ukey);

            String fname = getParam(messages[38], false);
            if (fname != null) {
                userDatum.setFirstName(fname);
                cd.setField(messages[41], fname);
            }
            String mname = getParam(messages[29], false);
            if (mname != null) {
                userDatum.setMiddleName(mname);
                cd.setField(messages[28], mname);
            }

            String lname = getParam(messages[43], false);
            if (lname != null) {
                userDatum.setLastName(lname);
                cd.setField(messages[40], lname);
            }

            String strQuota = getParam(messages[37], false);
            if (strQuota != null) {
                // Unlike getDiskQuota, a non-numeric quota here throws a bare
                // NumberFormatException without the messages[226] text.
                long disklimit = Long.parseLong(strQuota);
                userDatum.setDiskQuota(disklimit);
            }

            String pwd = getParam(messages[44], false);
            if (pwd != null) {
                userDatum.setPassword(pwd);
            }

            String className = getParam(messages[30], false);
            if (className != null) {
                className = MessageCatalog.getMessageOrDefault(MessageCatalog.getUserLocaleName(userKey), messages[30], className);
                UserClassDatum klassDatum = userManager.getUserClassDatumByName(domain, className);
                if (klassDatum == null) {
                    throw new FreedomNamedObjectNotFoundException(className);
                }
                userDatum.setUserClass(klassDatum.getId());
            }

            // Setting the id explicitly keeps the update aimed at the account looked up above,
            // even when the name changes below.
            userDatum.setId(ua.getId());

            // A rename takes effect through this field; the report still shows the old name.
            String newName = getParam(messages[36], false);
            if (newName != null) {
                userDatum.setName(newName);
            }

            // Order is the user update, then reload, then the contact save.
            UserService.instance.updateUser(userKey, userDatum);
            app.reload();
            app.invokeWithTwoArgs(messages[31], messages[33], ukey, cd);
            out.write(messages[39] + name + '@' + domainName
                    + messages[35]);
        }

        /**
         * Calls registerCommunityWithOwner with the given name, password and domain and a null
         * last argument. Any exception, whatever its cause, becomes status 403 with messages[266],
         * while success writes messages[267]; because the exception is caught here, the buffered
         * text is still sent normally.
         */
        private void checkLogin() throws Exception {

            String name = getParam(messages[1]);
            String pwd = getParam(messages[44]);
            String domainName = getDomainName();
            try {
                userManager.registerCommunityWithOwner(name,
                        pwd,
                        domainName,
                        null);
                out.write(messages[39] + name + '@' + domainName
                        + messages[267]);
            } catch (Exception e) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                out.write(messages[39] + name + '@' + domainName
                        + messages[266]);
            }
        }

        /**
         * Returns -1 when the quota parameter is absent. "500" becomes 500, while "abc" or an
         * empty string aborts with messages[226] followed by the raw text.
         */
        private long getDiskQuota()
                throws Exception {
            String strQuota = getParam(messages[37], false);
            long disklimit = -1L;
            // Only a value that is present is parsed.
            if (strQuota != null || RuntimeState.interruptFlag != 0) {
                try {
                    disklimit = Long.parseLong(strQuota);
                } catch (NumberFormatException e) {
                    throw new Exception(messages[226]
                            + strQuota);
                }
            }
            return disklimit;
        }

        /**
         * Builds a CommunityManagerDatum from the manager name, community name, effective domain
         * and quota, and hands it to the context under the system key.
         */
        private void createCommunityManager() throws Exception {

            String userManagerName = getParam(messages[93]);

            String domainName = getDomainName();

            long domain = getDomainId();

            String commName = getParam(messages[97]);

            CommunityManagerDatum communityMgr = new CommunityManagerDatum();
            communityMgr.setName(commName);
            communityMgr.setIDDomain(domain);
            long disklimit = getDiskQuota();
            communityMgr.setDiskQuota(disklimit);
            communityMgr.setUserManager(userManagerName);
            communityMgr = (CommunityManagerDatum) app.invokeWithTwoArgs(messages[34], messages[94],
                    userKey, communityMgr);
            out.write(messages[96] + commName + messages[95] + domainName + messages[3]);
        }

        /**
         * With a non-empty domain parameter, the setting goes through messages[295] under the key
         * of the account that findUserClassById returns for that domain id; otherwise it goes
         * through messages[292] under the system key.
         */
        private void setDomainSetting() throws Exception {
            String perm = getParam(messages[273]);
            String domainName = getParam(messages[103], false);
            if (domainName != null && domainName.length() > 0) {
                long domain = userManager.getCommunityIdByName(domainName);
                UserAccount ua = userManager.findUserClassById(domain);
                UserKey uk = ua.getUserKey();
                app.invokeWithTwoArgs(messages[272], messages[295], uk, perm);
                out.write(messages[294] + domainName + messages[3]);
                // With the flag zero the domain branch returns here, so only one of the two calls
                // runs.
                if (RuntimeState.interruptFlag == 0) {
                    return;
                }
            }
            app.invokeWithTwoArgs(messages[272], messages[292], userKey, perm);
            out.write(messages[293]);
        }

        /**
         * Asks the context for a Boolean verdict on the permission for the named user; false
         * aborts with messages[274], which the constructor turns into a 500 response.
         */
        private void checkPermission()
                throws Exception {

            String perm = getParam(messages[273]);
            String name = getParam(messages[1]);
            String domainName = getDomainName();

            // The last argument comes from an optional parameter and may be null.
            Boolean b = (Boolean) app.invokeWithFiveArgs(messages[272], messages[271], userKey, name, domainName, perm, getParam(messages[269], false));
            if (!b.booleanValue()) {
                throw new Exception(messages[274] + name
                        + '@' + domainName);
            }
            out.write(messages[270] + name + '@' + domainName
                    + messages[3]);
        }

        /**
         * Creates a domain with quota, maximum users and maximum synchronised users from the
         * request; both maximums default to messages[100] and go through Integer.parseInt, so a
         * non-numeric value aborts with NumberFormatException.
         */
        private void createDomain() throws Exception {
            String domainName = getParam(messages[103]);
            String serviceName = getParam(messages[105]);
            String maxUsers = getParam(messages[106], false);

            if (maxUsers == null) {
                maxUsers = messages[100];
            }
            String maxSyncUsers = getParam(messages[102], false);
            if (maxSyncUsers == null) {
                maxSyncUsers = messages[100];
            }
            UserDomainDatum dd = new UserDomainDatum();
            long disklimit = getDiskQuota();
            dd.setDiskQuota(disklimit);
            dd.setName(domainName);
            dd.setMaxusers(Integer.parseInt(maxUsers));
            dd.setMaxSyncMLUsers(Integer.parseInt(maxSyncUsers));
            UserService.instance.addDomain(userKey, dd, serviceName);

            out.write(messages[101] + domainName + messages[104]);
        }

        /**
         * Works in two context calls: the first, given the recipient, returns a message id, and
         * the second fills that message with subject and body. The parameter names messages[4] and
         * messages[13] are the same entries that addMailFilterMatch compares filter types against.
         */
        private void sendMailMessage() throws Exception {
            String to = getParam(messages[132]);
            String subject = getParam(messages[13]);
            String body = getParam(messages[4]);
            UserKey ukey = getUserKey();
            Long msgid = (Long) app.invokeWithTwoArgs(messages[128], messages[130], ukey, to);

            MessageDatum m = new MessageDatum();
            m.body = body;
            m.subject = subject;

            app.invokeWithThreeArgs(messages[128], messages[131], ukey, msgid, m);
            out.write(messages[129] + to + messages[3]);
        }

        /**
         * Creates a calendar with the given name for the user named in the request.
         */
        private void createCalendar() throws Exception {
            String calname = getParam(messages[54]);
            UserKey ukey = getUserKey();
            CalendarDatum cal = new CalendarDatum(calname);
            app.invokeWithTwoArgs(messages[46], messages[225], ukey, cal);
            out.write(messages[107] + calname
                    + messages[57]);
        }

        /**
         * Resolves the calendar by name first, then deletes it by the id of the returned datum.
         */
        private void deleteCalendar() throws Exception {
            String calname = getParam(messages[54]);
            UserKey ukey = getUserKey();
            CalendarDatum cal = (CalendarDatum) app.invokeWithTwoArgs(messages[46], messages[45], ukey, calname);
            app.invokeWithTwoArgs(messages[46], messages[109], ukey, new Long(cal.getId()));
            out.write(messages[107] + calname + messages[108]);
        }

        /**
         * Invokes the context call keyed by messages[15] and messages[91] with the folder name;
         * addExternalAccount, exportMailbox and importMailbox issue the same call before their own
         * work.
         */
        private void deleteFolder() throws Exception {
            String folder = getParam(messages[69]);
            UserKey ukey = getUserKey();
            app.invokeWithTwoArgs(messages[15], messages[91], ukey, folder);
            out.write(messages[92] + folder + messages[57]);
        }

        /**
         * An absent date parameter gives 0 and selects the two-argument count; any other date
         * selects the three-argument call with the parsed time, so a date that parses to exactly 0
         * ms counts as absent.
         */
        private void getMessageCount() throws Exception {
            String folder = getParam(messages[69]);
            UserKey ukey = getUserKey();
            long date = getDateParam(messages[306], false);
            int n = 0;
            if (date == 0L) {
                n = ((Integer) app.invokeWithTwoArgs(messages[15], messages[308], ukey, folder)).intValue();
            }
            if (date != 0L || RuntimeState.interruptFlag != 0) {
                n = ((Integer) app.invokeWithThreeArgs(messages[15], messages[308], ukey, folder,
                        new Long(date))).intValue();
            }
            out.write(messages[278] + n
                    + messages[307]);
        }

        /**
         * The file path is a scoped prefix from MessageCatalog in the user's locale, then '/',
         * then the file name. The context maps it to a storage path, and a null result aborts with
         * FreedomNamedObjectNotFoundException before the file store is touched.
         */
        private void removeFile() throws Exception {
            String fileName = getParam(messages[69]);
            UserKey ukey = getUserKey();
            String path = MessageCatalog.getScopedString(MessageCatalog.getUserLocaleName(ukey), messages[261], messages[262]) + '/' + fileName;
            String storagePath = (String) app.invokeWithTwoArgs(messages[265], messages[264], ukey, path);
            if (storagePath == null) {
                throw new FreedomNamedObjectNotFoundException(fileName);
            }
            UserAccount ua = userManager.getUserClassByKey(ukey);
            app.getFileStore().deleteStoredFile(ua, storagePath);
            out.write(messages[263] + fileName
                    + messages[57]);
        }

        /**
         * Calls the messages[64] operation for the user and ignores its result, then writes the
         * account's qualified name.
         */
        private void printUserInfo() throws Exception {
            UserKey ukey = getUserKey();
            UserAccount ua = userManager.getUserClassByKey(ukey);
            app.invokeWithArg(messages[15], messages[64], ukey);
            out.write(messages[63]
                    + ua.getQualifiedName()
                    + messages[3]);
        }

        /**
         * Creates an empty filter under the given name; matches and actions are added by later
         * requests to addMailFilterMatch and addMailFilterAction, which find the filter by that
         * name.
         */
        private void createMailFilter() throws Exception {
            String filterName = getParam(messages[54]);
            UserKey ukey = getUserKey();
            MailFilterDatum filter = new MailFilterDatum(filterName);
            app.invokeWithTwoArgs(messages[15], messages[56], ukey, filter);
            out.write(messages[55] + filterName
                    + messages[57]);
        }

        /**
         * Looks the filter up by name and deletes it by id through a one-element id array.
         */
        private void deleteMailFilter() throws Exception {
            String filterName = getParam(messages[54]);
            UserKey ukey = getUserKey();
            MailFilterDatum filter = MailService.instance.getMailFilterbyName(ukey, filterName);
            MailService.instance.deleteMailFilters(ukey, new long[]{filter.getId()});
            out.write(messages[260]
                    + filterName + messages[3]);
        }

        /**
         * Turns the lower-cased type parameter into a numeric match code and attaches a new match
         * to the named filter.
         */
        private void addMailFilterMatch() throws Exception {
            int max = RuntimeState.interruptFlag;
            String filterName = getParam(messages[12]);
            UserKey ukey = getUserKey();

            String type = getParam(messages[7]).toLowerCase();
            int code;
            // Tests run in order; with the flag zero, the first equal entry ends the block with
            // its code, so messages[4] gives 3 and messages[16] gives 4. A type that matches
            // nothing reaches the throw, so code is always set when the block is left normally.
            match:
            {
                if (type.equals(messages[14])) {
                    code = 1;
                    if (max == 0) {
                        break match;
                    }
                }
                if (type.equals(messages[8])) {
                    code = 0;
                    if (max == 0) {
                        break match;
                    }
                }
                if (type.equals(messages[4])) {
                    code = 3;
                    if (max == 0) {
                        break match;
                    }
                }
                if (type.equals(messages[13])) {
                    code = 2;
                    if (max == 0) {
                        break match;
                    }
                }
                if (type.equals(messages[16])) {
                    code = 4;
                    if (max == 0) {
                        break match;
                    }
                }
                throw new FreedomException(messages[10]
                        + type);
            }

            String matchStr = getParam(messages[9]);
            // The regular-expression flag defaults to false; only the text "true", in any letter
            // case, sets it.
            boolean isRegEx = getBooleanParam(messages[2], false);

            MailFilterMatchDatum match = new MailFilterMatchDatum(matchStr, code, isRegEx);
            // The filter is fetched by name only to get its id for the add call.
            MailFilterDatum filter = (MailFilterDatum) app.invokeWithTwoArgs(messages[15], messages[11], ukey, filterName);
            app.invokeWithThreeArgs(messages[15], messages[6], ukey, new Long(filter.getId()), match);
            out.write(messages[5] + filterName
                    + messages[3]);
        }

        /**
         * Acts as the account that findUserClassById returns for the effective domain id, not as
         * the system account.
         */
        private void addSharedFolder() throws Exception {
            String folderName = getParam(messages[224]);
            String memberName = getParam(messages[66]);
            long domain = getDomainId();
            UserAccount ua = userManager.findUserClassById(domain);
            UserKey ukey = ua.getUserKey();
            app.invokeWithThreeArgs(messages[223], messages[221], ukey, folderName, memberName);
            out.write(messages[222] + folderName
                    + messages[3]);
        }

        private void addSharedFolderMember() throws Exception {
            String folderName = getParam(messages[224]);
            String memberName = getParam(messages[66]);
            long domain = getDomainId();

            UserAccount ua = userManager.findUserClassById(domain);
            UserKey ukey = ua.getUserKey();
            // The single member is passed as a one-element array.
            app.invokeWithThreeArgs(messages[223], messages[259], ukey, folderName, new String[]{memberName});
            out.write(messages[258] + folderName
                    + messages[3]);
        }

        /**
         * Sets up an external mail account that delivers into the folder named by messages[69],
         * after the same messages[91] call that deleteFolder makes and a reload.
         */
        private void addExternalAccount()
                throws Exception {
            String toFolder = getParam(messages[69]);
            UserKey ukey = getUserKey();
            UserAccount ua = userManager.getUserClassByKey(ukey);

            app.invokeWithTwoArgs(messages[15], messages[91], ukey, toFolder);

            app.reload();

            // Constructed with messages[238]; the remaining fields come from the request.
            ExternalEmailAccountDatum datum = new ExternalEmailAccountDatum(
                    messages[238]);
            String tmp = getParam(messages[229]);
            datum.setServerName(tmp);
            // The port defaults to 110 when absent; a non-numeric value throws
            // NumberFormatException.
            datum.setPort(getIntParam(messages[233], 110));
            tmp = getParam(messages[231]);
            datum.setPassword(tmp);
            tmp = getParam(messages[232]);
            datum.setUserName(tmp);
            // Defaults: daemon and leave-on-server on, on-login and SSL off.
            datum.setAsDaemon(getBooleanParam(messages[236], true));
            datum.setLeaveOnServer(getBooleanParam(messages[237], true));
            datum.setOnLogin(getBooleanParam(messages[234], false));
            datum.setSsl(getBooleanParam(messages[86], false));
            datum.setToFolder(toFolder);
            app.invokeWithTwoArgs(messages[228], messages[230], ukey, datum);
            out.write(messages[235]);
        }

        /**
         * Maps the lower-cased action parameter to a numeric action and, for most actions, a
         * destination folder, then attaches the action to the named filter.
         */
        private void addMailFilterAction() throws Exception {
            int max = RuntimeState.interruptFlag;
            String filterName = getParam(messages[12]);
            UserKey ukey = getUserKey();

            String actionStr = getParam(messages[254]).toLowerCase();
            int action;
            boolean needsDestFolder = true;
            // Same ordering and flag rule as addMailFilterMatch. messages[248], messages[250] and
            // messages[243] give 4, 3 and 11 and need no folder. The other seven require the
            // messages[245] parameter, so messages[247] without a destination folder aborts with
            // messages[241].
            match:
            {
                if (actionStr.equals(messages[248])) {
                    action = 4;
                    needsDestFolder = false;
                    if (max == 0) {
                        break match;
                    }
                }
                if (actionStr.equals(messages[250])) {
                    action = 3;
                    needsDestFolder = false;
                    if (max == 0) {
                        break match;
                    }
                }
                if (actionStr.equals(messages[247])) {
                    action = 2;
                    if (max == 0) {
                        break match;
                    }
                }
                if (actionStr.equals(messages[246])) {
                    action = 1;
                    if (max == 0) {
                        break match;
                    }
                }
                if (actionStr.equals(messages[252])) {
                    action = 6;
                    if (max == 0) {
                        break match;
                    }
                }
                if (actionStr.equals(messages[256])) {
                    action = 5;
                    if (max == 0) {
                        break match;
                    }
                }
                if (actionStr.equals(messages[253])) {
                    action = 8;
                    if (max == 0) {
                        break match;
                    }
                }
                if (actionStr.equals(messages[251])) {
                    action = 7;
                    if (max == 0) {
                        break match;
                    }
                }
                if (actionStr.equals(messages[244])) {
                    action = 9;
                    if (max == 0) {
                        break match;
                    }
                }
                if (actionStr.equals(messages[243])) {
                    action = 11;
                    needsDestFolder = false;
                    if (max == 0) {
                        break match;
                    }
                }
                throw new FreedomException(messages[10]
                        + actionStr);
            }

            MailFilterActionDatum fa = new MailFilterActionDatum(action);
            if (needsDestFolder) {
                String destFolder = getParam(messages[245]);
                fa.setDestFoldername(destFolder);
            }

            MailFilterDatum filter = (MailFilterDatum) app.invokeWithTwoArgs(messages[15], messages[11], ukey, filterName);
            app.invokeWithThreeArgs(messages[15], messages[255], ukey, new Long(filter.getId()), fa);
            out.write(messages[249] + filterName
                    + messages[3]);
        }

        /**
         * Shorthand for a required date.
         */
        private long getDateParam(String string) throws Exception {
            return getDateParam(string, true);
        }

        /**
         * Parses with the pattern in messages[268]. An absent optional value gives 0, which
         * getMessageCount reads as no date, and text that does not fit the pattern throws
         * ParseException.
         */
        private long getDateParam(String string, boolean b) throws Exception {
            String d1 = getParam(string, b);
            if (d1 == null) {
                return 0L;
            }

            // A new formatter per call means no SimpleDateFormat instance is shared between
            // requests, which matters because that class is not thread-safe; parsing uses the JVM
            // default time zone.
            SimpleDateFormat sdf1 = new SimpleDateFormat(messages[268]);

            return sdf1.parse(d1).getTime();

        }

        /**
         * Shorthand for a required date in the second pattern.
         */
        private long getDateParam2(String string) throws Exception {
            return getDateParam2(string, true);
        }

        /**
         * Same as getDateParam but with the pattern in messages[127]; setAutoResponder reads its
         * begin and end dates through it.
         */
        private long getDateParam2(String string, boolean b) throws Exception {
            String d1 = getParam(string, b);
            if (d1 == null) {
                return 0L;
            }

            SimpleDateFormat sdf1 = new SimpleDateFormat(messages[127]);

            return sdf1.parse(d1).getTime();

        }

        /**
         * Absent gives defVal; present text must parse as an int, so an empty string or "12a"
         * throws NumberFormatException.
         */
        private int getIntParam(String string, int defVal) throws Exception {
            String s1 = getParam(string, false);
            if (s1 == null) {
                return defVal;
            }

            return Integer.parseInt(s1);
        }

        /**
         * Absent gives defVal; present text is true only for "true" in any letter case, so "yes",
         * "1" and an empty string all give false, not defVal.
         */
        private boolean getBooleanParam(String string, boolean defVal) throws Exception {
            String s1 = getParam(string, false);
            if (s1 == null) {
                return defVal;
            }

            return Boolean.valueOf(s1).booleanValue();
        }

        /**
         * Builds an event with required start and end times in the messages[268] pattern. The type
         * becomes 1 only when the optional type equals messages[75] after lower-casing; otherwise
         * the datum keeps its default.
         */
        private void createCalendarEvent() throws Exception {
            String calname = getParam(messages[74]);
            String evtname = getParam(messages[76]);
            String location = getParam(messages[80], false);
            String description = getParam(messages[81], false);
            long startDate = getDateParam(messages[70]);
            long endDate = getDateParam(messages[73]);
            String etype = getParam(messages[77], false);

            UserKey ukey = getUserKey();
            CalendarEventDatum evt = new CalendarEventDatum(evtname);
            evt.start_date = startDate;
            evt.end_date = endDate;
            evt.description = description;
            evt.location = location;

            if (etype != null && etype.toLowerCase().equals(messages[75])) {
                evt.etype = 1;
            }

            // The calendar is resolved by name for its id before the event is added to it.
            CalendarDatum cal = (CalendarDatum) app.invokeWithTwoArgs(messages[46], messages[45], ukey, calname);
            app.invokeWithThreeArgs(messages[46], messages[79], ukey, new Long(cal.getId()), evt);

            // The report shows both times through Date.toString, in the JVM default time zone.
            out.write(messages[78] + calname
                    + messages[71]
                    + new Date(startDate) + messages[82] + new Date(endDate) + messages[72]);
        }

        /**
         * Builds an entry of type 2 whose optional due date goes into end_date with has_due_date
         * set; no start date is set here.
         */
        private void createCalendarTask() throws Exception {
            String calname = getParam(messages[74]);
            UserKey ukey = getUserKey();
            CalendarEventDatum evt = new CalendarEventDatum(getParam(messages[76]));
            evt.description = getParam(messages[81], false);
            evt.location = getParam(messages[80], false);

            // The due-date parameter is read twice, once to test for presence and once to parse
            // it.
            if (getParam(messages[305], false) != null) {
                evt.end_date = getDateParam(messages[305]);
                evt.has_due_date = true;
            }
            evt.etype = 2;
            CalendarDatum cal = (CalendarDatum) app.invokeWithTwoArgs(messages[46], messages[45], ukey, calname);
            app.invokeWithThreeArgs(messages[46], messages[79], ukey, new Long(cal.getId()), evt);
            String str = messages[78]
                    + calname + "";
            // The due date appears in the report only when one was given.
            if (evt.has_due_date) {
                str += messages[304] + new Date(evt.end_date) + '.';
            }

            str += messages[3];
            out.write(str);
        }

        /**
         * Calls DatabaseManager.reportMasterStatus() and writes nothing of its own, so the
         * response holds only the constructor's header and trailer text.
         */
        private void reloadCache() throws Exception {
            DatabaseManager.reportMasterStatus();
        }

        /**
         * Changes JVM-wide static settings that hold for all later requests until something resets
         * them. Virus scanning and antispam availability are switched off,
         * AntispamService.expiryTime and ObjectFactory.expiry are set to 1000, and
         * CheckedSyncTask.debugFlag is set to true. Once VirusScanService.enabled is false, the
         * constructor calls VCardMapper.throwCode(19) for every action except six, this one among
         * them.
         */
        private void disableThrottling() throws Exception {
            VirusScanService.enabled = false;
            AntispamService.available = false;
            AntispamService.expiryTime = 1000L;
            CheckedSyncTask.debugFlag = true;
            ObjectFactory.expiry = 1000L;
        }

        /**
         * Casts the context to FreedomContext and destroys it; a context of another type fails
         * with ClassCastException. Nothing is written.
         */
        private void restart() throws Exception {
            ((FreedomContext) app).destroy();
        }

        /**
         * Both cache summaries are HTML-escaped before output and are separated by messages[125].
         */
        private void printServerStatus() throws Exception {
            String ret = StringUtils.escapeHtml(((FreedomContext) app).cache.summary());
            out.write(ret);
            out.write(messages[125]);
            String s = StringUtils.escapeHtml(UnitOfWork.getCache().summary());
            out.write(s);
        }

        /**
         * Writes the HTML-escaped dump of the same cache that printServerStatus summarises.
         */
        private void printServerInfo() throws Exception {
            String ret = StringUtils.escapeHtml(((FreedomContext) app).cache.dump());
            out.write(ret);
        }

        /**
         * Runs the messages[303] call for the effective domain id under the system key; nothing is
         * written.
         */
        private void resetDiskUsage() throws Exception {
            long domain = getDomainId();
            app.invokeWithTwoArgs(messages[31], messages[303], userKey, new Long(domain));
        }

        /**
         * Unlike most actions, uses the key of the settings' current account instead of the system
         * key, and passes the named user's id.
         */
        private void refreshUserCache() throws Exception {
            UserAccount ua = getUser();
            UserKey myKey = app.getSettings().getCurrentAccount().getUserKey();
            app.invokeWithTwoArgs(messages[218], messages[217], myKey, new Long(ua.getId()));
        }

        /**
         * Recalculates the named user's disk usage through UserService and reports ua.getUsage()
         * from the account object loaded before that call.
         */
        private void recalcUserDiskUsage()
                throws Exception {
            UserAccount ua = getUser();
            UserService.instance.recalcUserDiskUsage(ua.getUserKey());
            out.write(messages[53] + ua.getQualifiedName()
                    + messages[51] + ua.getUsage() + messages[52]);
        }

        /**
         * Reports the usage figure that the context returns for the effective domain, framed by
         * messages[51] and messages[52].
         */
        private void getDiskUsage()
                throws Exception {
            long domain = getDomainId();
            Long usage = (Long) app.invokeWithTwoArgs(messages[34], messages[301], userKey, new Long(domain));
            out.write(messages[302] + getDomainName() + messages[51] + usage.longValue() + messages[52]);
        }

        /**
         * Reports the single figure returned by the messages[300] call, which takes no domain.
         */
        private void getTotalDiskUsage()
                throws Exception {
            Long usage = (Long) app.invokeWithArg(messages[34], messages[300], userKey);
            out.write(messages[299] + usage.longValue() + messages[52]);
        }

        /**
         * Writes a report that repeats the name, key and salt parameters after the value computed
         * from them.
         */
        private void encryptString()
                throws Exception {
            com.b.a.i enc = new com.b.a.i();
            String name = getParam(messages[277]);
            String key = getParam(messages[8]);
            String salt = getParam(messages[283]);
            String str = messages[281] + name + messages[280]
                    + key + messages[279] + salt;
            String result = enc.a(name, key, salt);
            String report = com.b.a.i.a(result) + messages[284] + name + messages[282]
                    + key + messages[276] + salt + "";
            out.write(messages[278] + report
                    + messages[3]);
        }

        /**
         * Each newline in the connection pool statistics is replaced by messages[298] before
         * output.
         */
        private void printDiagnostics()
                throws Exception {
            ConnectionPool pool = ConnectionPool.getInstance();
            String s = pool.describeStats();
            s = StringUtils.replaceAll2(s, "\n", messages[298]);
            out.write(messages[297] + s + messages[3]);
        }

        private String getShareTarget()
                throws Exception {
            String target = null;
            return target;
        }

        /**
         * Reads the calendar name from the messages[47] parameter and resolves it for the user
         * named in the request, returning the calendar's id.
         */
        private long getCalendarId(String tag) throws Exception {
            String calname = getParam(messages[47]);
            CalendarDatum cal = (CalendarDatum) app.invokeWithTwoArgs(messages[46], messages[45], getUserKey(), calname);
            long folder = cal.getId();
            return folder;
        }

        /**
         * Each token is split at its first ':' into a lower-cased kind and a value, and the code
         * treats a null second element as no separator. A user or community value without '@' is
         * looked up in the given domain; with '@', bob@other looks up bob in the domain named
         * other. Group values stay text and domain values become domain ids.
         */
        private ACLDatum parseAcl(String str, long domain)
                throws Exception {
            int max = RuntimeState.interruptFlag;
            // Shadows the outer field with a fresh value from app.getSettings().
            CommunityManager userManager = app.getSettings();
            ACLDatum acl = new ACLDatum();
            ArrayList singleUserACL = new ArrayList();
            ArrayList singleCommunityACL = new ArrayList();
            ArrayList groupACL = new ArrayList();
            ArrayList domainACL = new ArrayList();

            StringTokenizer st = new StringTokenizer(str, "");

            // In a do-while, continue jumps to the while test, so with the flag zero each handled
            // token moves on to the next; the loop ends at the break when tokens run out, or at
            // the throw.
            do {
                if (!st.hasMoreTokens()) {
                    break;
                }
                String currTok = st.nextToken();
                String[] tokens = StringUtils.splitAtFirstIndex(currTok, ':');
                tokens[0] = tokens[0].toLowerCase();
                // The allow-all kind counts only without a value; with a value it falls through
                // the later tests and reaches the throw unless it equals another kind.
                if (tokens[1] == null && tokens[0].equals(messages[113])) {
                    acl.setAllowAll(true);
                    if (max == 0) {
                        continue;
                    }
                }
                // The password kind shares its text with the password parameter name,
                // messages[44].
                if (tokens[0].equals(messages[44])) {
                    acl.setPassword(tokens[1]);
                    if (max == 0) {
                        continue;
                    }
                }

                if (tokens[0].equals(messages[117])) {
                    UserAccount ua = null;
                    long comm = -1L;
                    String[] names = StringUtils.splitAtFirstIndex(tokens[1], '@');
                    if (names[1] == null) {
                        ua = userManager.getUserClassByNameAndId(tokens[1], domain);
                        if (max != 0) {
                            comm = userManager.getCommunityIdByName(names[1]);
                            ua = userManager.getUserClassByNameAndId(names[0], comm);
                        }
                    } else {

                        comm = userManager.getCommunityIdByName(names[1]);
                        ua = userManager.getUserClassByNameAndId(names[0], comm);
                    }
                    // A failed lookup surfaces as an error from userManager rather than as the
                    // unknown-kind error.
                    singleUserACL.add(new Long(ua.getId()));
                    if (max == 0) {
                        continue;
                    }
                }
                if (tokens[0].equals(messages[114])) {
                    long comm = -1L;
                    Community c = null;
                    String[] names = StringUtils.splitAtFirstIndex(tokens[1], '@');
                    if (names[1] == null) {
                        c = userManager.findCommunityByNameAndId(tokens[1], domain);
                        if (max != 0) {
                            comm = userManager.getCommunityIdByName(names[1]);
                            c = userManager.findCommunityByNameAndId(names[0], comm);
                        }
                    } else {
                        comm = userManager.getCommunityIdByName(names[1]);
                        c = userManager.findCommunityByNameAndId(names[0], comm);
                    }
                    singleCommunityACL.add(new Long(c.getId()));
                    if (max == 0) {
                        continue;
                    }
                }
                if (tokens[0].equals(messages[116])) {
                    // Group names are stored as given, without lookup or case change.
                    groupACL.add(tokens[1]);
                    if (max == 0) {
                        continue;
                    }
                }
                // The domain kind shares messages[103] with the domain parameter name.
                if (tokens[0].equals(messages[103])) {
                    long comm = userManager.getCommunityIdByName(tokens[1]);
                    domainACL.add(new Long(comm));
                    if (max == 0) {
                        continue;
                    }
                }
                // Any kind not matched above aborts the whole list with messages[112], the kind
                // and messages[115].
                throw new FreedomException(messages[112]
                        + tokens[0] + messages[115]);

            } while (max == 0);
            // Each category is set on the datum only when at least one entry was seen, so an
            // absent category keeps the value ACLDatum starts with.
            if (singleCommunityACL.size() > 0) {
                acl.setAllowedCommunityIds(CollectionUtils.toLongArray(singleCommunityACL));
            }
            if (singleUserACL.size() > 0) {
                acl.setAllowedUserIds(CollectionUtils.toLongArray(singleUserACL));
            }
            if (domainACL.size() > 0) {
                acl.setAllowedDomainIds(CollectionUtils.toLongArray(domainACL));
            }
            if (groupACL.size() > 0) {
                acl.setAllowedGroups((String[]) groupACL.toArray(new String[groupACL.size()]));
            }
            return acl;
        }

        /**
         * Only folder type 1 is known. The access types of a CalendarDatum are searched for one
         * whose description equals desc, ignoring case, and that type is returned. An unmatched
         * description throws messages[99]; any other folder type throws messages[98].
         */
        private int getAccessType(String desc, int folderType)
                throws Exception {
            int max = RuntimeState.interruptFlag;
            switch (folderType) {
                case 1: {
                    Shareable d = new CalendarDatum("");
                    if (max != 0) {
                        break;
                    }
                    int[] atypes = d.getAccessTypes();

                    int i = 0;
                    while (i < atypes.length) {
                        String s1 = d.getAccessDescription(atypes[i]);
                        if (s1.equalsIgnoreCase(desc)) {
                            return atypes[i];
                        }
                        i++;
                        if (max != 0) {
                            break;
                        }
                    }
                    throw new FreedomException(messages[99]
                            + desc);
                }
                default:
                    break;
            }
            throw new FreedomException(messages[98]
                    + folderType);
        }

        /**
         * Folder type 1 maps to share type 9; every other type throws messages[257].
         */
        private int mapAccessType(int folderType)
                throws Exception {
            switch (folderType) {
                case 1:
                    return 9;
            }
            throw new FreedomException(messages[257]
                    + folderType);
        }

        /**
         * Builds ShareData from the request, then shares either the target from getShareTarget,
         * for type 4, or the calendar folder named in the request, for other types.
         */
        private void shareFolder()
                throws Exception {
            int max = RuntimeState.interruptFlag;
            int type = DatumFactory.indexOfType(getParam(messages[289]));
            String folderName = DatumFactory.getFolderLabel(type);
            long domain = getUser().getDomainId();

            ShareData shareData = new ShareData();
            shareData.shareName = getParam(messages[288]);
            // Each request parameter whose name starts with messages[291] carries one access list,
            // and the rest of its name is the access description.
            Enumeration e = request.getParameterNames();
            for (; e.hasMoreElements();) {
                String key = (String) e.nextElement();
                if (key.startsWith(messages[291])) {
                    // The offset 11 assumes messages[291] is exactly 11 characters long; changing
                    // that entry requires changing this number.
                    String accessType = key.substring(11);
                    // Since getAccessType knows only type 1, an access-list parameter with any
                    // other folder type aborts the request here.
                    int atype = getAccessType(accessType, type);
                    String tmp = getParam(key);
                    if (tmp != null) {
                        // Users and communities written without '@' in the list are resolved in
                        // the domain of the user named in the request.
                        ACLDatum acl = parseAcl(tmp, domain);
                        shareData.setACL(atype, acl);
                    } else {
                        throw new FreedomException(messages[287]);
                    }
                }
                if (max != 0) {
                    break;
                }
            }

            if (type == 4) {
                String target = getShareTarget();
                app.invokeWithThreeArgs(messages[286], messages[290], getUser().getUserKey(), target, shareData);
            } else {
                // This path works only for type 1, because mapAccessType throws for every other
                // type.
                long folderId = getCalendarId(folderName);
                int shareType = mapAccessType(type);
                app.invokeWithFiveArgs(messages[285], messages[290], getUser().getUserKey(), new Long(folderId), shareData, folderName, new Integer(shareType));
            }
        }

        /**
         * Removes the share named by messages[288]: type 4 uses the messages[286] call, while
         * other types resolve the calendar folder and its share type as shareFolder does.
         */
        private void unshareFolder()
                throws Exception {
            int type = DatumFactory.indexOfType(getParam(messages[289]));
            String folderName = DatumFactory.getFolderLabel(type);
            String target = getParam(messages[288]);

            if (type == 4) {
                app.invokeWithTwoArgs(messages[286], messages[296], getUser().getUserKey(), target);
                if (RuntimeState.interruptFlag == 0) {
                    return;
                }
            }
            long folderId = getCalendarId(folderName);
            int shareType = mapAccessType(type);
            app.invokeWithFourArgs(messages[285], messages[296], getUser().getUserKey(), new Long(folderId), target, new Integer(shareType));
        }

        /**
         * After the messages[91] call and a reload, reads the uploaded multipart body into a temp
         * file and passes it with the folder to the messages[90] call; the temp file is not
         * deleted here.
         */
        private void exportMailbox() throws Exception {
            String folder = getParam(messages[69]);
            UserKey ukey = getUserKey();
            UserAccount ua = userManager.getUserClassByKey(ukey);
            app.invokeWithTwoArgs(messages[15], messages[91], ukey, folder);
            app.reload();
            File tmpFile = readMultipartFile(ua);
            app.invokeWithThreeArgs(messages[15], messages[90], ukey, folder, tmpFile);
        }

        /**
         * Stores the local file named by the messages[220] parameter, which has to lie under the
         * temp folder, imports it as mbox into the folder, then releases the stored path with
         * false; if the import throws, that release does not run.
         */
        private void importMailbox()
                throws Exception {
            String folder = getParam(messages[69]);
            UserKey ukey = getUserKey();
            UserAccount ua = userManager.getUserClassByKey(ukey);
            app.invokeWithTwoArgs(messages[15], messages[91], ukey, folder);
            app.reload();
            String storagePath = storeUploadedFile(ua, messages[220]);
            MailService.instance.importMbox(ukey, folder, storagePath);
            app.getFileStore().releasePath(ua, storagePath, false);
        }

        private void recreateMissingSources()
                throws Exception {
            // Runs for the whole server under the system key and reports the count it returns.
            int n = MailService.instance.recreateMissingSourceForAllMessages(userKey);
            out.write(messages[61] + n
                    + messages[62]);
        }

        /**
         * Schedules an import into the user named in the request from a remote account; SSL is on
         * only when messages[86] equals messages[75], ignoring case.
         */
        private void scheduleImport()
                throws Exception {
            UserKey ukey = getUserKey();
            String user = getParam(messages[85]);
            String sslStr = getParam(messages[86], false);
            boolean ssl = false;
            if (sslStr != null && sslStr.equalsIgnoreCase(messages[75])) {
                ssl = true;
            }
            // The default port follows the SSL choice: 993 with SSL and 143 without, the standard
            // IMAP ports for those modes; an explicit port overrides both.
            int port = getIntParam(messages[83], ssl ? 993 : 143);
            String serverName = getParam(messages[88]);
            String folder = getParam(messages[87]);

            ImapImportService.instance.scheduleImportJob(ukey, user, port, serverName, folder, ssl);
            out.write(messages[84]);
        }

        /**
         * Copies each contact field that has a request parameter of the same name into a new
         * contact and inserts it into the folder path resolved from messages[69].
         */
        private void addContact()
                throws Exception {
            int max = RuntimeState.interruptFlag;
            UserKey ukey = getUserKey();
            String folder = getParam(messages[69]);
            ContactDatum contact = new ContactDatum();
            int i = 0;
            do {
                if (i >= ContactDatum.fieldNames.length) {
                    break;
                }
                String fieldName = ContactDatum.fieldNames[i];
                // The field matching messages[1] is skipped because that parameter already names
                // the target user for getUserKey, so its value is not copied into the contact.
                if (fieldName.equalsIgnoreCase(messages[1])) {
                    if (max != 0) {
                        break;
                    } else {
                        i++;
                        continue;
                    }
                }

                // Absent fields stay unset; empty ones are set to an empty string.
                String fieldValue = getParam(fieldName, false);
                if (fieldValue != null) {
                    contact.setField(fieldName, fieldValue);
                }
                i++;
            } while (max == 0);

            long[] folderIdPath = ContactService.instance.getFolderIdPathByFullNamePath(ukey, folder);
            ContactService.instance.insertContact(ukey, folderIdPath, contact);
            out.write(messages[68]);
        }

        /**
         * Deletes one contact, found by name plus email or phone, in the given folder only and not
         * in its subfolders.
         */
        private void deleteContact()
                throws Exception {
            UserKey ukey = getUserKey();
            String parent = getParam(messages[69]);
            long folderIdPath[] = ContactService.instance.getFolderIdPathByFullNamePath(ukey, parent);

            String email = getParam(messages[119], false);
            String phone = getParam(messages[120], false);
            String name = getParam(messages[54], false);

            // A name is always needed, together with at least an email or a phone.
            if ((email == null && phone == null) || name == null) {
                throw new FreedomException(messages[122]);
            }

            ContactSearchParameters params = new ContactSearchParameters();
            params.baseFolderIdPath = folderIdPath;
            params.recursive = false;
            params.firstMiddleLast = new StringSearchParameter(name, 4);
            if (email != null) {
                params.email = new StringSearchParameter(email, 4);
            }
            if (phone != null) {
                params.phone = new StringSearchParameter(phone, 4);
            }

            // Exactly one hit is required: zero throws messages[123] and two or more throw
            // messages[121], so two contacts with the same name and email both stay in place.
            DatumExt[] records = ContactService.instance.searchContacts(ukey, params, 0, 10, 1, 1);
            if (records.length == 0) {
                throw new FreedomException(messages[123]);
            } else if (records.length > 1) {
                throw new FreedomException(messages[121]);
            }
            ContactDatum contact = (ContactDatum) records[0].getDatum();
            ContactService.instance.delete(ukey, folderIdPath, new long[]{contact.getId()});
            out.write(messages[124]);
        }

        private void addContactFolder()
                throws Exception {
            UserKey ukey = getUserKey();
            String parent = getParam(messages[69]);
            long folderIdPath[] = ContactService.instance.getFolderIdPathByFullNamePath(ukey, parent);

            String name = getParam(messages[54]);
            ContactService.instance.insertFolder(ukey, folderIdPath, new ContactsFolderDatum(name));
            out.write(messages[89]);
        }

        /**
         * Deletes the last folder of the resolved path from its parent: for a path [3, 7, 12] the
         * parent path is [3, 7] and folder 12 is removed. An empty path makes the array size -1
         * and throws NegativeArraySizeException.
         */
        private void deleteContactFolder()
                throws Exception {
            UserKey ukey = getUserKey();
            String parent = getParam(messages[69]);
            long folderIdPath[] = ContactService.instance.getFolderIdPathByFullNamePath(ukey, parent);
            long parentFolderIdPath[] = new long[folderIdPath.length - 1];
            System.arraycopy(folderIdPath, 0, parentFolderIdPath, 0, parentFolderIdPath.length);
            long folderId = folderIdPath[folderIdPath.length - 1];
            ContactService.instance.delete(ukey, parentFolderIdPath, new long[]{folderId});
            out.write(messages[275]);
        }

        /**
         * Splits the address at its first '@' and asks MailingListManager for the alias; a null
         * result sets status 403 and writes messages[65].
         */
        private void resolveAlias()
                throws Exception {
            String address = getParam(messages[66]);
            String[] users = StringUtils.splitAtFirstIndex(address, '@');
            if (users[0] == null) {
                users[0] = Domain.getDefaultDomainName();
            }

            String alias = MailingListManager.instance.resolveAlias(users[0], users[1]);
            if (alias == null) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                out.write(messages[65]);
                // With the flag zero the method ends here, so the success line is written only
                // when an alias was found.
                if (RuntimeState.interruptFlag == 0) {
                    return;
                }
            }
            out.write(messages[67] + alias + messages[3]);
        }

        /**
         * Saves a from/to alias pair as the account that findUserClassById returns for the
         * effective domain id.
         */
        private void saveAlias() throws Exception {
            String from = getParam(messages[50]);
            String to = getParam(messages[49]);
            UserAccount ua = userManager.findUserClassById(getDomainId());
            MailingListManager.instance.saveAlias(ua.getUserKey(), new UserPreferenceDatum(from, to));
            out.write(messages[48]);
        }

        /**
         * Saves the same kind of pair under the system key, without reference to any domain.
         */
        private void saveGlobalAlias() throws Exception {
            String from = getParam(messages[50]);
            String to = getParam(messages[49]);
            MailingListManager.instance.saveGlobalAlias(userKey, new UserPreferenceDatum(from, to));
            out.write(messages[219]);
        }

        /**
         * Splits the preference name at its first '_', so "mail_reply_to" becomes "mail" and
         * "reply_to"; a name without '_' aborts with messages[58].
         */
        private void setUserPreference() throws Exception {
            UserAccount ua = getUser();

            String fullName = getParam(messages[54]);
            String value = getParam(messages[60]);

            String[] tmp = StringUtils.splitAtFirstIndex(fullName, '_');
            if (tmp[1] == null) {
                throw new Exception(messages[58]);
            }
            UserPreferenceService.instance.setUserPreference(ua.getUserKey(), tmp[0], tmp[1], value);
            out.write(messages[59]);
        }

        /**
         * Same naming rule as setUserPreference, applied to the effective domain under the system
         * key.
         */
        private void setDomainPreference() throws Exception {
            long domain = getDomainId();
            String fullName = getParam(messages[54]);
            String value = getParam(messages[60]);

            String[] tmp = StringUtils.splitAtFirstIndex(fullName, '_');
            if (tmp[1] == null) {
                throw new Exception(messages[58]);
            }
            UserPreferenceService.instance.setPreferenceForDomain(userKey, domain, tmp[0], tmp[1], value);
            out.write(messages[59]);
        }

        /**
         * Adds the named user, by id, to the group named by messages[54]; nothing is written.
         */
        private void addUserToGroup()
                throws Exception {
            UserAccount ua = getUser();
            String name = getParam(messages[54]);
            UserService.instance.addUserToUserGroup(userKey, name, ua.getId());
        }

        /**
         * Writes the HTML-escaped description of the antispam model; a missing model aborts with
         * messages[227].
         */
        private void printBayesData()
                throws Exception {
            ModelStore model = AntispamService.getInstance().getBayesManager();
            if (model == null) {
                throw new FreedomException(messages[227]);
            }
            String data = StringUtils.escapeHtml(model.describe());
            out.write(data);
        }

        /**
         * Builds a user class named by messages[54] whose permissions are exactly those in
         * UserClassDatum.allPermissions whose request parameter reads true; a permission absent
         * from the request is left out of the datum.
         */
        private void updateUserClass()
                throws Exception {
            int max = RuntimeState.interruptFlag;
            long domain = getDomainId();

            String name = getParam(messages[54]);
            List l = new ArrayList();
            int i = 0;
            do {
                if (i >= UserClassDatum.allPermissions.length) {
                    break;
                }
                boolean instanceOf = getBooleanParam(UserClassDatum.allPermissions[i], false);
                if (instanceOf) {
                    l.add(UserClassDatum.allPermissions[i]);
                }
                i++;
            } while (max == 0);
            String[] permissions = (String[]) l.toArray(new String[l.size()]);

            // The datum is built with id 0 and passed together with the effective domain.
            UserClassDatum userClass = new UserClassDatum(0L, name, permissions);
            UserService.instance.updateUserClass(userKey, domain, userClass);
        }

        /**
         * Loads the user's current auto-response settings and sets the mode from messages[19].
         * Subject and text are overwritten only when given, and onlyIfSentToMe is always
         * overwritten.
         */
        private void setAutoResponder() throws Exception {
            int max = RuntimeState.interruptFlag;
            UserAccount ua = getUser();
            UserKey ukey = ua.getUserKey();
            AutoResponderSettings config = AutoResponderService.instance.getAutoResponse(ukey);

            String type = getParam(messages[19]);
            modeSelection:
            {
                if (type.equalsIgnoreCase(messages[22])) {
                    config.mode = 1;
                    if (max == 0) {
                        break modeSelection;
                    }
                }
                // Mode 2 takes begin and end in the messages[127] pattern and widens them to whole
                // days in the time zone CalendarService gives for the system key: a begin parsed
                // as 14:30 becomes the start of that day, and the end moves to the end of its day.
                if (type.equalsIgnoreCase(messages[21])) {
                    config.mode = 2;
                    config.begin = getDateParam2(messages[18]);
                    config.end = getDateParam2(messages[17]);

                    Calendar c = new GregorianCalendar(CalendarService.getTimeZone(userKey));
                    c.setTimeInMillis(config.begin);
                    DateUtil.truncateToDay(c);
                    config.begin = c.getTimeInMillis();
                    c.setTimeInMillis(config.end);
                    DateUtil.setEndOfDay(c);
                    config.end = c.getTimeInMillis();
                    if (max == 0) {
                        break modeSelection;
                    }
                }

                // Any other mode text aborts with messages[24] before anything is saved.
                throw new Exception(messages[24]);
            }

            String subject = getParam(messages[13], false);
            if (subject != null) {
                config.subject = subject;
            }
            String text = getParam(messages[20], false);
            if (text != null) {
                config.text = text;
            }
            // Omitting this parameter resets the flag to false rather than keeping the stored
            // value.
            config.onlyIfSentToMe = getBooleanParam(messages[23], false);
            AutoResponderService.instance.saveAutoResponse(ukey, config);
        }

        /**
         * Sets mode 0 on the stored settings and saves them; the other fields are kept.
         */
        private void disableAutoResponder()
                throws Exception {
            UserAccount ua = getUser();
            UserKey ukey = ua.getUserKey();
            AutoResponderSettings config = AutoResponderService.instance.getAutoResponse(ukey);

            config.mode = 0;
            AutoResponderService.instance.saveAutoResponse(ukey, config);
        }

        /**
         * Runs one whole request: sets content type and headers, reads the provider and action
         * parameters, resolves the system account for the provider, runs the matching action into
         * the buffer and copies the buffer to the response.
         */
        RequestHandler(HttpServletRequest req, HttpServletResponse resp)
                throws ServletException, IOException {
            int max = RuntimeState.interruptFlag;
            request = req;
            response = resp;
            response.setContentType(messages[205]);
            response.setHeader(messages[150], "");
            response.setHeader(messages[157], messages[213]);
            response.setHeader(messages[208], messages[149]);
            // Buffering lets an action still set the status, as checkLogin and resolveAlias do,
            // and lets the error path replace the whole body, since nothing is committed before
            // the end.
            StringWriter sw = new StringWriter();
            out = new PrintWriter(sw);
            out.write(messages[188] + new Date()
                    + messages[201]);

            try {
                // Both parameters are required, so a missing one goes straight to the error
                // response.
                String prov = getParam(messages[159], true);
                String action = getParam(messages[183], true);
                // Comparison uses the lower-cased action, so an action entry in messages that
                // contains an upper-case letter can never match.
                String atten = action.toLowerCase();

                // While virus scanning is disabled, every action except six causes a call to
                // VCardMapper.throwCode(19) before any work. The six are messages[200], [156],
                // [144], [161], [203] and [168], which dispatch to reloadSettings,
                // recalcUserDiskUsage, reloadCache, disableThrottling, resetDiskUsage and
                // printUserInfo.
                if (!VirusScanService.enabled) {
                    if (!atten.equals(messages[200]) && !atten.equals(messages[156])
                            && !atten.equals(messages[144]) && !atten.equals(messages[161])
                            && !atten.equals(messages[203]) && !atten.equals(messages[168])) {
                        VCardMapper.throwCode(19);
                    }
                }

                // The provider value goes into the key of the system user in the default domain;
                // the resolved account supplies userKey for actions that act as administrator.
                userRecord = userManager.findDefaultUserClass(new UserKey(UserAccount.getSystemUserName(), prov,
                        Domain.getDefaultDomainId(), Domain.getDefaultDomainName()));
                userKey = userRecord.getUserKey();
                // createUser uses this locale to translate the community name.
                userHome = MessageCatalog.getUserLocaleName(userKey);

                // Run the requested action, then send the buffered output.
                dispatch:
                {
                    // With the flag zero, the first equal action runs and ends the block; with it
                    // non-zero, every test is evaluated and the block ends in the throw below.
                    if (atten.equals(messages[196])) {
                        gcAndReport();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[200])) {
                        reloadSettings();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[206])) {
                        restart();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[198])) {
                        createUser();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[166])) {
                        updateUser();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[162])) {
                        deleteUser();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[173])) {
                        deleteGroup();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[147])) {
                        deleteDomain();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[202])) {
                        createCommunityManager();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[209])) {
                        createDomain();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[154])) {
                        checkLogin();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[210])) {
                        setDomainSetting();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[186])) {
                        checkPermission();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[169])) {
                        sendMailMessage();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[193])) {
                        createCalendar();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[192])) {
                        deleteCalendar();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[174])) {
                        removeFile();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[168])) {
                        printUserInfo();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[155])) {
                        createMailFilter();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[207])) {
                        deleteMailFilter();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[165])) {
                        addSharedFolder();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[160])) {
                        addSharedFolderMember();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[145])) {
                        addMailFilterAction();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[199])) {
                        addMailFilterMatch();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[151])) {
                        deleteFolder();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[170])) {
                        getMessageCount();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[187])) {
                        createCalendarEvent();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[176])) {
                        createCalendarTask();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[144])) {
                        reloadCache();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[161])) {
                        disableThrottling();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[203])) {
                        resetDiskUsage();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[182])) {
                        refreshUserCache();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[158])) {
                        printServerStatus();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[164])) {
                        printServerInfo();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[156])) {
                        recalcUserDiskUsage();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[204])) {
                        getTotalDiskUsage();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[216])) {
                        getDiskUsage();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[179])) {
                        updateUserClass();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[185])) {
                        encryptString();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[172])) {
                        shareFolder();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[212])) {
                        unshareFolder();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[191])) {
                        exportMailbox();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[180])) {
                        importMailbox();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[146])) {
                        addExternalAccount();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[214])) {
                        recreateMissingSources();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[190])) {
                        scheduleImport();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[171])) {
                        printDiagnostics();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[211])) {
                        resolveAlias();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[141])) {
                        addContact();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[163])) {
                        deleteContact();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[178])) {
                        addContactFolder();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[153])) {
                        deleteContactFolder();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[148])) {
                        saveGlobalAlias();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[189])) {
                        saveAlias();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[152])) {
                        setUserPreference();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[215])) {
                        setDomainPreference();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[197])) {
                        addUserToGroup();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[195])) {
                        printBayesData();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[175])) {
                        setAutoResponder();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    if (atten.equals(messages[140])) {
                        disableAutoResponder();
                        if (max == 0) {
                            break dispatch;
                        }
                    }

                    // An action that matches no entry aborts with messages[184] and the action
                    // text, which gives a 500 response.
                    throw new Exception(messages[184] + atten);
                }

                // messages[167] ends the output here and also ends the error page below.
                out.write(messages[167]);
                out.flush();
                out.close();

                StringReader sr = new StringReader(sw.toString());
                StreamCopier copier = StreamCopier.getInstance();
                // Copies the buffered text to the response writer; only at this point does
                // anything from the action reach the client.
                copier.copyBuffered(sr, resp.getWriter());
            } catch (Throwable e) {
                try {
                    // Rolls back before logging; a failing rollback is logged at level 0 and does
                    // not stop the error page.
                    app.rollback();
                } catch (Throwable t) {
                    logger.logErrorAt(0, t);
                }

                app.logError(e);
                // The status can still be set here because the action's output was only buffered
                // and never written to the response.
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                PrintWriter respwr = new PrintWriter(resp.getWriter());

                respwr.println(messages[177]);
                respwr.println(messages[143] + new Date().toString() + messages[194]);
                // The exception message is HTML-escaped before it goes into the page.
                respwr.println(messages[142] + StringUtils.escapeHtml(e.getMessage()) + messages[181]);
                respwr.println(messages[167]);
            } finally {
                try {
                    // Runs after success and failure alike; an error here is logged and does not
                    // alter the response already written.
                    app.restartServices();
                } catch (Throwable e) {
                    logger.logErrorAt(0, e);
                }
            }
        }

        /**
         * Same role as the outer toChars, but a short array's first char is XORed with 0x60 ^
         * 0x11, which is 0x71.
         */
        private static char[] toChars(String s) {
            char[] c = s.toCharArray();
            if (c.length < 2) {
                c[0] = (char) (c[0] ^ 0x60 ^ 0x11);
            }
            return c;
        }

        // Decodes an obfuscated string constant.
        private static String decode(char[] c) {
            // Same positional scheme as the outer decode with this class's own masks: index 7
            // gives remainder 2 and mask 13. Inside RequestHandler these methods shadow the outer
            // ones, so messages is built with these masks.
            for (int i = 0, len = c.length; i < len; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 13;
                        break;
                    case 2:
                        mask = 13;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    default:
                        mask = 113;
                        break;
                }
                c[i] = (char) (c[i] ^ mask);
            }
            return new String(c).intern();
        }
    }
}
