package com.welrelor.freedom.download;

import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.web.DatumSortComparator;
import com.welrelor.freedom.web.FolderListing;
import com.welrelor.freedom.contactimport.RequestContext;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.files.FreedomServlet;
import com.welrelor.freedom.attachments.SharedFolder;
import com.welrelor.util.Sorting;
import com.welrelor.util.ByteEncoder;
import com.welrelor.util.RequestUtil;
import com.welrelor.util.AbstractLogger;
import com.welrelor.cluster.DirectoryConfig;
import com.welrelor.cluster.DirectoryEntry;
import com.welrelor.freedom.cache.FileSystem;
import com.welrelor.freedom.cache.FreedomException2;
import com.welrelor.freedom.user.AccountService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.SocketException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.naming.directory.Attributes;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileServlet extends HttpServlet {
    AbstractLogger logger;
    ServerContext transaction;
    FileSystem fileStore;
    AccountService sessionManager;

    static final String DEFAULT_HEADER_NAME = (unscrambleToString(scrambleToChars("")));

    public static final String PATH_ATTRIBUTE = unscrambleToString(scrambleToChars(""));

    public static final String NAME_ATTRIBUTE = unscrambleToString(scrambleToChars(""));

    public static final String SUBPATH_ATTRIBUTE = unscrambleToString(scrambleToChars(""));

    private static boolean initialized = false;

    /**
     * The set of SimpleDateFormat formats used to parse HTTP dates.
     */
    protected static final SimpleDateFormat HTTP_DATE_FORMATS[];

    public static int sentinel = 0;

    private void initialize() throws ServletException {
        initialized = true;
        try {
            if (FreedomServlet.isStarted()) {
                logger = AbstractLogger.getInstance();
                if (logger == null)
                    throw new Exception(strings[58]);
                transaction = RuntimeContext.getContext();
                sessionManager = transaction.getServerConfig();
                fileStore = transaction.getFileSystem();

                logger.logMessage(1, strings[57]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServletException(ex.getMessage());
        }
    }

    UserKey authenticate(HttpServletRequest pReq) throws Exception {
        String userpassEncoded = pReq.getHeader(strings[56]);
        if (userpassEncoded != null) {
            String userpassDecoded = null;
            String userName;
            String password;
            try {
                userpassDecoded = ByteEncoder.decodeToString(userpassEncoded.substring(6));
                userName = userpassDecoded.substring(0, userpassDecoded.indexOf(""));
                password = userpassDecoded.substring(userpassDecoded.indexOf("") + 1);
            } catch (Throwable x) {
                RuntimeContext.getLogger().logMessage(3, strings[55]);
                return null;
            }
            return RuntimeContext.getContext().getServerConfig().resolveKey(userName, password, pReq);
        } else
            return null;
    }

    /**
     * Process a GET request for the specified resource.
     *
     * @param request  The servlet request we are processing
     * @param response The servlet response we are creating
     * @throws IOException      if an input/output error occurs
     * @throws ServletException if a servlet-specified error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        int flow = sentinel;
        if (!initialized)
            initialize();
        int httpError = HttpServletResponse.SC_ACCEPTED;
        String message = null;
        try {
            String req = request.getRequestURI();

            // General validation of the PathInfo attribute:
            String pathInfo = request.getPathInfo();
            if (pathInfo == null) {
                throw new FreedomObjectNotFoundException();
            }

            int site = req.indexOf(strings[16]);
            if (site == -1)
                throw new Exception(strings[10]);

            int prefixIdx = site + 12;
            String restOfUrl = URLDecoder.decode(req.substring(prefixIdx), strings[3]);
            int slashIdx = restOfUrl.indexOf('/', 1);   // first slash after first character
            if (slashIdx == -1)
                throw new FreedomObjectNotFoundException();
            String userName = restOfUrl.substring(1, slashIdx);

            // then a file path
            String correctPathInfo;
            String filePath;
            int secondSlashIdx = restOfUrl.indexOf('/', slashIdx + 1);   // second slash
            if (secondSlashIdx == -1) {
                filePath = restOfUrl.substring(slashIdx + 1);
                correctPathInfo = "";
                if (flow != 0) {
                    filePath = restOfUrl.substring(slashIdx + 1, secondSlashIdx);
                    correctPathInfo = restOfUrl.substring(secondSlashIdx);
                }
            } else {
                filePath = restOfUrl.substring(slashIdx + 1, secondSlashIdx);
                correctPathInfo = restOfUrl.substring(secondSlashIdx);
            }
            if (containsParentReference(correctPathInfo))
                throw new FreedomObjectNotFoundException();

            if (DirectoryConfig.getInstance().isAuthEnabled()) {
                DirectoryEntry entry = DirectoryConfig.getInstance().getDirectory().lookup(userName);
                if (entry != null) {
                    // redirect to the right place
                    response.sendRedirect(DirectoryConfig.getInstance().buildUrl(entry, request));
                    return;
                } else {
                    throw new FreedomException(strings[13], new Object[]{userName});
                }
            }

            UserKey key = authenticate(request);
            UserAccount account;
            if (userName.indexOf('@') == -1) {
                long domainId;
                if (key == null) {
                    domainId = sessionManager.getSummaryFromRequest(request).getDomainId();
                    if (flow != 0) {
                        domainId = key.domainId;
                    }
                } else {
                    domainId = key.domainId;
                }
                account = sessionManager.findByNameAndId(userName, domainId);
                if (flow != 0) {
                    account = sessionManager.findByName(userName);
                }
            } else {
                account = sessionManager.findByName(userName);
            }
            request.setAttribute(NAME_ATTRIBUTE, userName);
            request.setAttribute(PATH_ATTRIBUTE, correctPathInfo);
            request.setAttribute(SUBPATH_ATTRIBUTE, filePath);
            String messageID = Messages.getMessageWithDefault(Messages.getLocaleFor(account.getUserKey()), strings[12], filePath);
            SharedFolder fm = RuntimeContext.getHandler().findFile(account, messageID);
            if (fm == null)
                throw new FreedomObjectNotFoundException();

            // anonymous requests without access are answered with 401 and nothing is served
            authorized:
            {
                if (key == null && !fm.isAllowed(null, null, 1)) {
                    httpError = HttpServletResponse.SC_UNAUTHORIZED;
                    if (flow == 0) {
                        break authorized;
                    }
                }
                if (key != null) {
                    if (key.username.equals(strings[8])) {
                        if (!fm.isAllowed(null, key.password, 1)) {
                            throw new FreedomSecurityException(strings[17],
                                    strings[0] + messageID + strings[14] + userName + "");
                        }
                    } else {
                        UserAccount sys = sessionManager.findByKeyAndName(key, request.getRemoteAddr());
                        sys.checkPermission(strings[2]);
                        try {
                            fm.checkAccessAt(sys, null, 1);
                        } catch (FreedomException2 ex) {
                            throw new FreedomSecurityException(strings[7] + ex.getMessage(),
                                    strings[4] + key.username + strings[5] + messageID + strings[14] + userName + strings[15] + ex.getMessage());
                        }
                    }
                }

                String actualFilePath = fm.getUrl() + correctPathInfo;
                if (key != null) {
                    // remember the requesting user for the rest of this request
                    RequestContext.setContext(key, strings[1], RequestUtil.getClientIp(request));
                }
                serveFile(request, response, account, actualFilePath);
            }
            transaction.shutdown();
        } catch (Throwable x) {
            try {
                transaction.restart();
            } catch (Exception e) {
                logger.logException(0, e);
            }
            if (!(x instanceof IOException) && !(x instanceof SocketException))
                transaction.reportError(x);
            if ((x instanceof FreedomSecurityException || x instanceof LogicException) && flow == 0) {
                httpError = HttpServletResponse.SC_UNAUTHORIZED;
            } else if (x instanceof FreedomObjectNotFoundException && flow == 0) {
                httpError = HttpServletResponse.SC_NOT_FOUND;
            } else {
                httpError = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }
        }
        RequestContext.clearContext();

        switch (httpError) {
            case HttpServletResponse.SC_NOT_FOUND:
                message = strings[18];
                if (flow != 0) {
                    message = null;
                }
                break;
            case HttpServletResponse.SC_ACCEPTED:
                message = null;
                break;
            case HttpServletResponse.SC_UNAUTHORIZED:
                message = strings[9];
                response.setHeader(strings[19], strings[11]);
                if (flow != 0) {
                    message = null;
                }
                break;
            default:
                httpError = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                message = strings[6];
                break;
        }
        if (message != null) {
            response.sendError(httpError, message);
        }
    }

    /**
     * Serve the specified resource.
     *
     * @param request        The servlet request we are processing
     * @param response       The servlet response we are creating
     * @param userAccount    The account that owns the resource
     * @param actualFilePath PathInfo based on path to file object
     * @throws IOException      if an input/output error occurs
     * @throws ServletException if a servlet-specified error occurs
     */
    protected void serveFile(HttpServletRequest request, HttpServletResponse response,
                             UserAccount userAccount, String actualFilePath)
            throws Exception, IOException, ServletException {
        int flow = sentinel;
        if (!fileStore.exists2(userAccount, actualFilePath)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
            return;
        }

        FileSystemDatum datum = fileStore.getMetadata(userAccount, actualFilePath);
        datum.setFilePath(actualFilePath);
        FileResource fileResource = new FileResource(userAccount, datum);

        if (!fileResource.directory) {
            if (actualFilePath.endsWith("") || actualFilePath.endsWith("")) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                        request.getRequestURI());
                return;
            }
        }
        if (fileResource.directory) {
            String reqURI = request.getRequestURI();
            if (!reqURI.endsWith("")) {
                response.sendRedirect(reqURI + '/');
                return;
            }
            FileFolderDatum folderDatum = (FileFolderDatum) transaction.invoke5(strings[36], strings[42],
                    userAccount.getUserKey(), actualFilePath, new Integer(1),
                    Boolean.TRUE);

            request.setAttribute(strings[46], folderDatum);

            Datum[] files = new Datum[folderDatum.numChildren()];
            int counter = 0;
            Enumeration enumFiles = folderDatum.children();
            while (enumFiles.hasMoreElements()) {
                files[counter] = (Datum) enumFiles.nextElement();
                counter++;
                if (flow != 0) {
                    break;
                }
            }
            // a file with one of these names is served instead of the listing
            for (int i = 0; i < files.length; i++) {
                if (files[i] instanceof FileDatum) {
                    String filename = files[i].getName();
                    if (filename.equalsIgnoreCase(strings[26])
                            || filename.equalsIgnoreCase(strings[34])
                            || filename.equalsIgnoreCase(strings[33])
                            || filename.equalsIgnoreCase(strings[41])) {
                        String redirectURL = request.getRequestURI();
                        if (!redirectURL.endsWith("")) {
                            redirectURL += "";
                        }

                        response.sendRedirect(redirectURL + filename);
                        return;
                    }
                }
                if (flow != 0) {
                    break;
                }
            }
            // otherwise sort the entries and forward the request
            String sortParam = request.getParameter(strings[45]);
            if (sortParam == null) {
                request.setAttribute(strings[27], strings[30]);
            }
            String sortType = request.getParameter(strings[25]);
            if (sortParam == null) {
                sortParam = strings[30];
            }
            if (sortType == null) {
                sortType = strings[47];
            }
            int sortField = 0;
            for (int i = 0; i < FolderListing.sortOptions.length; i++) {
                if (FolderListing.sortOptions[i].equals(sortParam)) {
                    sortField = i;
                    if (flow == 0)
                        break;
                }
                if (flow != 0) {
                    break;
                }
            }
            boolean ascending = sortType.equals(strings[29]);
            Sorting.sort(files, new DatumSortComparator(sortField, ascending));
            request.setAttribute(strings[35], files);
            getServletContext().getRequestDispatcher(strings[43])
                    .forward(request, response);
            return; // don't go any further
        }

        // Checking If headers
        if (!checkPreconditions(request, response, datum)) {
            return;
        }

        // Find content type.
        String contentType = getServletContext().getMimeType(fileResource.filePath);

        // Parse range specifier
        Vector ranges = parseRanges(request, response, datum);

        // entity tag header
        response.setHeader(strings[39], entityTag(datum));

        // last modification date header
        if (logger.isLoggable(2))
            logger.logMessage(2, strings[38] + new Date(fileResource.modifiedTime).toString() + "");

        response.setHeader(strings[31], fileResource.lastModifiedText);

        // Get content length
        long contentLength = fileResource.contentLength;
        ServletOutputStream ostream = null;
        PrintWriter writer = null;

        try {
            ostream = response.getOutputStream();
        } catch (IllegalStateException e) {
            // If it fails, fall back to a Writer for matching content types
            if ((contentType == null) || (!contentType.startsWith(strings[44]))) {
                throw e;
            } else {
                writer = response.getWriter();
            }
        }
        if (((ranges == null) || (ranges.isEmpty()))
                && (request.getHeader(strings[37]) == null)) {

            // Set content type
            if (contentType != null) {
                if (logger.isLoggable(2))
                    logger.logMessage(2, strings[28] + contentType + "");
                response.setContentType(contentType);
            }
            if ((fileResource.directory) || (contentLength < 0)) {
                // Don't set a content length
            } else {
                response.setContentLength((int) contentLength);
            }

            try {
                response.setBufferSize(2048);
            } catch (IllegalStateException e) {
                // Ignore
            }

            // Copy the resource to the output
            if (ostream != null) {
                copyResource(fileResource, ostream);
                if (flow != 0)
                    copyResourceChars(fileResource, writer);
            } else
                copyResourceChars(fileResource, writer);
            if (flow == 0)
                return;
        }
        if (ranges == null || ranges.isEmpty())
            return;
        // Partial content response.

        response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

        if (ranges.size() == 1) {

            ByteRange range = (ByteRange) ranges.elementAt(0);
            response.addHeader(strings[48],
                    strings[40] + range.start
                            + "" + range.end + "" + range.totalLength);
            response.setContentLength((int) (range.end - range.start + 1));
            if (contentType != null) {
                response.setContentType(contentType);
            }

            try {
                response.setBufferSize(2048);
            } catch (IllegalStateException e) {
                // Ignore
            }

            if (ostream != null) {
                copyResourceRange(fileResource, ostream, range);
                if (flow != 0)
                    copyResourceCharsRange(fileResource, writer, range);
            } else {
                copyResourceCharsRange(fileResource, writer, range);
            }
            if (flow == 0)
                return;
        }

        response.setContentType(strings[32]);

        try {
            response.setBufferSize(2048);
        } catch (IllegalStateException e) {
            // Ignore
        }

        if (ostream != null) {
            copyMultipart(fileResource, ostream, ranges.elements(), contentType);
            if (flow == 0)
                return;
        }
        copyMultipartChars(fileResource, writer, ranges.elements(), contentType);
    }

    /**
     * Parse the range header.
     *
     * @param request  The servlet request we are processing
     * @param response The servlet response we are creating
     */
    protected Vector parseRanges(HttpServletRequest request, HttpServletResponse response,
                                 FileSystemDatum datum)
            throws IOException {
        int flow = sentinel;

        // Checking the conditional range header
        String headerValue = request.getHeader(strings[60]);

        if (headerValue != null) {

            String eTag = entityTag(datum);
            long lastModified = datum.getDate();
            Date headerValueDate = null;
            int i = 0;
            while (headerValueDate == null && i < HTTP_DATE_FORMATS.length) {
                try {
                    // the shared formats are not thread-safe
                    synchronized (HTTP_DATE_FORMATS[i]) {
                        headerValueDate = HTTP_DATE_FORMATS[i].parse(headerValue);
                    }
                } catch (ParseException e) {
                }
                i++;
                if (flow != 0) {
                    break;
                }
            }
            if (headerValueDate == null) {
                // If the ETag the client gave does not match the entity
                // etag, then the entire entity is returned.
                if (!eTag.equals(headerValue.trim()))
                    return null;
            } else {
                // If the timestamp of the entity the client got is older than
                // the last modification date of the entity, the entire entity
                // is returned.
                if (lastModified > (headerValueDate.getTime() + 1000)) {
                    return null;
                }
            }
        }

        long fileLength = ((FileDatum) datum).getSize();

        if (fileLength == 0)
            return null;

        // Retrieving the requested ranges (if any are specified)
        String rangeHeader = request.getHeader(strings[37]);

        if (rangeHeader == null) {
            return null;
        }

        if (!rangeHeader.startsWith(strings[61])) {
            response.addHeader(strings[48], strings[59] + fileLength);
            response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            return null;
        }

        // Parsing the range list
        rangeHeader = rangeHeader.substring(6);

        Vector result = new Vector();
        StringTokenizer commaTokenizer = new StringTokenizer(rangeHeader, "");

        while (commaTokenizer.hasMoreTokens()) {
            String rangeDefinition = commaTokenizer.nextToken();

            ByteRange currentRange = new ByteRange();
            currentRange.totalLength = fileLength;

            int dashPos = rangeDefinition.indexOf('-');

            if (dashPos == -1) {
                response.addHeader(strings[48], strings[59] + fileLength);
                response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return null;
            }

            if (dashPos == 0) {

                try {
                    long offset = Long.parseLong(rangeDefinition);
                    currentRange.start = fileLength + offset;
                    currentRange.end = fileLength - 1;
                } catch (NumberFormatException e) {
                    response.addHeader(strings[48], strings[59] + fileLength);
                    response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return null;
                }

            } else {

                try {
                    currentRange.start = Long.parseLong(rangeDefinition.substring(0, dashPos));
                    if (dashPos < rangeDefinition.length() - 1) {
                        currentRange.end =
                                Long.parseLong(rangeDefinition.substring
                                        (dashPos + 1, rangeDefinition.length()));
                        if (flow != 0) {
                            currentRange.end = fileLength - 1;
                        }
                    } else {
                        currentRange.end = fileLength - 1;
                    }
                } catch (NumberFormatException e) {
                    response.addHeader(strings[48], strings[59] + fileLength);
                    response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return null;
                }

            }

            if (!currentRange.isValid()) {
                response.addHeader(strings[48], strings[59] + fileLength);
                response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return null;
            }

            result.addElement(currentRange);
            if (flow != 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Check if the if-none-match condition is satisfied.
     *
     * @param request  The servlet request we are processing
     * @param response The servlet response we are creating
     * @return boolean true if the resource meets the specified condition,
     * and false if the condition is not satisfied, in which case request
     * processing is stopped
     */
    private boolean checkNoneMatch(HttpServletRequest request, HttpServletResponse response,
                                   FileSystemDatum datum)
            throws IOException {
        int flow = sentinel;

        String eTag = entityTag(datum);
        String headerValue = request.getHeader(strings[49]);
        if (headerValue != null) {
            boolean conditionSatisfied = false;

            if (!headerValue.equals("")) {
                StringTokenizer commaTokenizer = new StringTokenizer(headerValue,
                        "");

                while (!conditionSatisfied && commaTokenizer.hasMoreTokens()) {
                    String currentToken = commaTokenizer.nextToken();
                    if (currentToken.trim().equals(eTag))
                        conditionSatisfied = true;
                    if (flow != 0) {
                        break;
                    }
                }

                if (flow != 0) {
                    conditionSatisfied = true;
                }
            } else {
                conditionSatisfied = true;
            }

            if (conditionSatisfied) {

                // The two listed methods get 304 Not Modified,
                // every other method gets 412 Precondition Failed.
                if ((strings[53].equals(request.getMethod()))
                        || (strings[54].equals(request.getMethod()))) {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return false;
                } else {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check if the if-unmodified-since condition is satisfied.
     *
     * @param request  The servlet request we are processing
     * @param response The servlet response we are creating
     * @return boolean true if the resource meets the specified condition,
     * and false if the condition is not satisfied, in which case request
     * processing is stopped
     * @throws IOException an IO error occurred
     */
    private boolean checkUnmodifiedSince(HttpServletRequest request,
                                         HttpServletResponse response, FileSystemDatum datum)
            throws IOException {
        try {
            long lastModified = datum.getDate();
            long headerValue = request.getDateHeader(strings[51]);
            if (headerValue != -1) {
                if (lastModified > headerValue) {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return false;
                }
            }
        } catch (IllegalArgumentException illegalArgument) {
            return false;
        }
        return true;
    }

    /**
     * Check if the if-modified-since condition is satisfied.
     *
     * @param request  The servlet request we are processing
     * @param response The servlet response we are creating
     * @return boolean true if the resource meets the specified condition,
     * and false if the condition is not satisfied, in which case request
     * processing is stopped
     */
    private boolean checkModifiedSince(HttpServletRequest request, HttpServletResponse response,
                                       FileSystemDatum datum) throws IOException {
        try {
            long headerValue = request.getDateHeader(strings[50]);
            long lastModified = datum.getDate();
            if (headerValue != (-1)) {
                if (request.getHeader(strings[49])
                        == null) {
                    if (lastModified <= headerValue + 1000) {
                        // The entity has not been modified since the date
                        // specified by the client. This is not an error case.
                        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                        return false;
                    }
                }
            }
        } catch (IllegalArgumentException illegalArgument) {
            return false;
        }
        return true;

    }

    /**
     * Check if the if-match condition is satisfied.
     *
     * @param request  The servlet request we are processing
     * @param response The servlet response we are creating
     * @return boolean true if the resource meets the specified condition,
     * and false if the condition is not satisfied, in which case request
     * processing is stopped
     * @throws IOException an IO error occurred
     */
    private boolean checkMatch(HttpServletRequest request, HttpServletResponse response, FileSystemDatum datum)
            throws IOException {
        int flow = sentinel;
        String eTag = entityTag(datum);
        String headerValue = request.getHeader(strings[20]);
        if (headerValue != null) {
            if (headerValue.indexOf('*') == -1) {

                StringTokenizer commaTokenizer = new StringTokenizer(headerValue, "");
                boolean conditionSatisfied = false;

                while (!conditionSatisfied && commaTokenizer.hasMoreTokens()) {
                    String currentToken = commaTokenizer.nextToken();
                    if (currentToken.trim().equals(eTag))
                        conditionSatisfied = true;
                    if (flow != 0) {
                        break;
                    }
                }

                // If none of the given ETags match, 412 Precondition failed is
                // sent back
                if (!conditionSatisfied) {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check if the conditions specified in the optional If headers are
     * satisfied.
     *
     * @param request  The servlet request we are processing
     * @param response The servlet response we are creating
     * @return boolean true if the resource meets all the specified conditions,
     * and false if any of the conditions is not satisfied, in which case
     * request processing is stopped
     * @throws IOException an IO error occurred
     */
    protected boolean checkPreconditions(HttpServletRequest request,
                                         HttpServletResponse response,
                                         FileSystemDatum datum)
            throws IOException {

        return (checkMatch(request, response, datum) && checkModifiedSince(request, response, datum)
                && checkNoneMatch(request, response, datum) && checkUnmodifiedSince(request, response, datum));

    }

    /**
     * Return an entity tag for the specified resource.
     *
     * @param datum the resource datum that is to be served
     * @return the entity tag for the specified resource
     */
    protected String entityTag(FileSystemDatum datum) {

        if (datum instanceof FileDatum) {
            return (strings[52])
                    + ((FileDatum) datum).getSize() +
                    "" + datum.getDate() + "";
        } else {
            return (strings[52])
                    + datum.getDate() +
                    "";
        }

    }

    private void copyResource(FileResource resource, ServletOutputStream ostream) throws Exception {
        InputStream istream = null;
        IOException exception = null;

        istream = resource.openStream();
        istream = new BufferedInputStream(istream, 2048);

        // Copy the input stream to the output stream
        exception = copyStream(istream, ostream);

        // Clean up the input stream
        try {
            istream.close();
        } catch (Throwable t) { /* do nothing */ }

        // Rethrow any exception that has occurred
        if (exception != null) {
            throw exception;
        }

    }

    private void copyResourceChars(FileResource resource, PrintWriter writer) throws Exception {
        Reader reader = null;
        IOException exception = null;

        InputStream istream = resource.openStream();
        reader = new InputStreamReader(istream);
        // Copy the reader to the writer
        exception = copyChars(reader, writer);

        // Clean up the reader
        try {
            reader.close();
        } catch (Throwable t) { /* do nothing */ }

        // Rethrow any exception that has occurred
        if (exception != null) {
            throw exception;
        }

    }


    /**
     * Copy the given range of the resource to the specified output stream,
     * closing the input stream before rethrowing any IOException that occurred.
     *
     * @param resource The resource to be copied
     * @param ostream  The output stream to write to
     * @param range    The range to copy
     */
    private void copyResourceRange(FileResource resource, ServletOutputStream ostream, ByteRange range) throws Exception {
        InputStream istream = null;
        IOException exception = null;

        istream = resource.openStream();
        istream = new BufferedInputStream(istream, 2048);

        // Copy the input stream to the output stream
        exception = copyStreamRange(istream, ostream, range.start, range.end);

        // Clean up the input stream
        try {
            istream.close();
        } catch (Throwable t) { /* do nothing */ }

        // Rethrow any exception that has occurred
        if (exception != null) {
            throw exception;
        }

    }

    /**
     * Copy the given range of the resource to the specified writer,
     * closing the reader before rethrowing any IOException that occurred.
     *
     * @param resource The resource to be copied
     * @param writer   The writer to write to
     * @param range    The range to copy
     */
    private void copyResourceCharsRange(FileResource resource, PrintWriter writer, ByteRange range) throws Exception {
        Reader reader = null;
        IOException exception = null;

        InputStream istream = resource.openStream();
        reader = new InputStreamReader(istream);
        // Copy the reader to the writer
        exception = copyCharsRange(reader, writer, range.start, range.end);

        // Clean up the reader
        try {
            reader.close();
        } catch (Throwable t) { /* do nothing */ }

        // Rethrow any exception that has occurred
        if (exception != null) {
            throw exception;
        }

    }

    /**
     * Copy the given ranges of the resource to the specified output stream
     * as a multipart body, rethrowing any IOException that occurred.
     *
     * @param resource    The resource to be copied
     * @param ostream     The output stream to write to
     * @param ranges      Enumeration of the ranges the client wanted to
     *                    retrieve
     * @param contentType Content type of the resource
     */
    private void copyMultipart(FileResource resource, ServletOutputStream ostream, Enumeration ranges, String contentType) throws Exception {
        int flow = sentinel;
        IOException exception = null;

        while (exception == null && ranges.hasMoreElements()) {
            InputStream istream = resource.openStream();
            istream = new BufferedInputStream(istream, 2048);
            ByteRange currentRange = (ByteRange) ranges.nextElement();

            // Writing part header.
            ostream.println(strings[23]);

            if (contentType != null)
                ostream.println(strings[21] + contentType);

            ostream.println(strings[24] + currentRange.start
                    + "" + currentRange.end + ""
                    + currentRange.totalLength);

            ostream.println();

            // Printing content
            exception = copyStreamRange
                    (istream, ostream, currentRange.start,
                            currentRange.end);

            try {
                istream.close();
            } catch (Throwable t) {
            }
            if (flow != 0) {
                break;
            }
        }

        ostream.print(strings[22]);

        // Rethrow any exception that has occurred
        if (exception != null) {
            throw exception;
        }

    }

    /**
     * Copy the given ranges of the resource to the specified writer
     * as a multipart body, rethrowing any IOException that occurred.
     *
     * @param resource    The resource to be copied
     * @param writer      The writer to write to
     * @param ranges      Enumeration of the ranges the client wanted to
     *                    retrieve
     * @param contentType Content type of the resource
     */
    private void copyMultipartChars(FileResource resource, PrintWriter writer, Enumeration ranges, String contentType) throws Exception {
        int flow = sentinel;
        IOException exception = null;

        while (exception == null && ranges.hasMoreElements()) {
            InputStream istream = resource.openStream();
            Reader reader = new InputStreamReader(istream);
            ByteRange currentRange = (ByteRange) ranges.nextElement();

            // Writing part header.
            writer.println(strings[23]);

            if (contentType != null)
                writer.println(strings[21] + contentType);

            writer.println(strings[24] + currentRange.start
                    + "" + currentRange.end + ""
                    + currentRange.totalLength);

            writer.println();

            // Printing content
            exception = copyCharsRange(reader, writer,
                    currentRange.start,
                    currentRange.end);

            try {
                reader.close();
            } catch (Throwable t) {
            }
            if (flow != 0) {
                break;
            }
        }

        writer.print(strings[22]);

        // Rethrow any exception that has occurred
        if (exception != null) {
            throw exception;
        }

    }


    protected class FileResource {

        public FileSystemDatum datum = null;
        public Attributes attributes = null;
        public long lastModified = 0;
        public String lastModifiedText = null;
        public long modifiedTime = 0;
        public long contentLength = -1;
        public boolean directory = true;
        public String entityTag = null;
        public String entityTagAlt = null;
        public boolean exists = false;
        public String filePath = null;
        public UserAccount folder = null;


        public FileResource(UserAccount ua, FileSystemDatum datum) throws Exception {
            load(ua, datum);
        }

        public void reset() {
            datum = null;
            attributes = null;
            lastModified = 0;
            lastModifiedText = null;
            modifiedTime = 0;
            contentLength = -1l;
            directory = true;
            entityTag = null;
            entityTagAlt = null;
            exists = false;
            filePath = null;
            if (AbstractLogger.level != 0)
                sentinel++;
        }

        public void load(UserAccount ua, FileSystemDatum datum) throws Exception {
            reset();
            this.datum = datum;
            this.folder = ua;
            filePath = datum.getFilePath();
            exists = fileStore.exists2(ua, filePath);
            if (exists) {
                directory = fileStore.getFlags(ua, filePath) == 0;
                lastModified = fileStore.getLastModified(ua, filePath);
                lastModifiedText = HttpDateFormat.formatDate(new Date(lastModified));
                modifiedTime = lastModified;
                entityTag = entityTagAlt = entityTag(datum);
                if (!directory) {
                    contentLength = fileStore.getSize2(ua, filePath);
                }
            }
        }

        public boolean exists() {
            return exists;
        }

        public String toString() {
            return filePath;
        }

        public InputStream openStream() throws Exception {
            InputStream in = fileStore.openInput(folder, filePath);
            RuntimeContext.getContext().shutdown();
            return in;
        }
    }


    private class ByteRange {

        public long start;
        public long end;
        public long totalLength;

        public boolean isValid() {
            if (end >= totalLength)
                end = totalLength - 1;
            return (start >= 0) && (end >= 0) && (start <= end)
                    && (totalLength > 0);
        }

        public void reset() {
            start = 0;
            end = 0;
            totalLength = 0;
        }

    }


    // Copies the whole input to the output; an IOException is returned, not thrown.
    private IOException copyStream(InputStream istream, ServletOutputStream ostream) {
        int flow = sentinel;
        IOException exception = null;
        byte buffer[] = new byte[2048];
        int len = buffer.length;
        while (true) {
            try {
                len = istream.read(buffer);
                if (len == -1 && flow == 0) {
                    break;
                }
                ostream.write(buffer, 0, len);
            } catch (IOException e) {
                exception = e;
                len = -1;
                break;
            }
        }
        return exception;
    }


    // Copies the whole reader to the writer; an IOException is returned, not thrown.
    private IOException copyChars(Reader reader, PrintWriter writer) {
        int flow = sentinel;
        IOException exception = null;
        char buffer[] = new char[2048];
        int len = buffer.length;

        while (true) {
            try {
                len = reader.read(buffer);
                if (len == -1 && flow == 0) {
                    break;
                }
                writer.write(buffer, 0, len);
            } catch (IOException e) {
                exception = e;
                len = -1;
                break;
            }
        }
        return exception;
    }


    // Copies bytes start..end (inclusive); an IOException is returned, not thrown.
    private IOException copyStreamRange(InputStream istream, ServletOutputStream ostream, long start, long end) {
        int flow = sentinel;
        int len;
        try {
            istream.skip(start);
        } catch (IOException e) {
            return e;
        }

        IOException exception = null;
        long bytesToRead = end - start + 1;

        byte buffer[] = new byte[2048];
        len = buffer.length;
        while (bytesToRead > 0 && len >= buffer.length) {
            try {
                len = istream.read(buffer);
                if (bytesToRead >= len) {
                    ostream.write(buffer, 0, len);
                    bytesToRead -= len;
                    if (flow != 0) {
                        ostream.write(buffer, 0, (int) bytesToRead);
                        bytesToRead = 0;
                    }
                } else {
                    ostream.write(buffer, 0, (int) bytesToRead);
                    bytesToRead = 0;
                }
            } catch (IOException e) {
                exception = e;
                len = -1;
            }
            if (len < buffer.length)
                break;
        }

        return exception;
    }


    // Copies characters start..end (inclusive); an IOException is returned, not thrown.
    private IOException copyCharsRange(Reader reader, PrintWriter writer, long start, long end) {
        int flow = sentinel;
        int len;
        try {
            reader.skip(start);
        } catch (IOException e) {
            return e;
        }

        IOException exception = null;
        long bytesToRead = end - start + 1;

        char buffer[] = new char[2048];
        len = buffer.length;
        while (bytesToRead > 0 && len >= buffer.length) {
            try {
                len = reader.read(buffer);
                if (bytesToRead >= len) {
                    writer.write(buffer, 0, len);
                    bytesToRead -= len;
                    if (flow != 0) {
                        writer.write(buffer, 0, (int) bytesToRead);
                        bytesToRead = 0;
                    }
                } else {
                    writer.write(buffer, 0, (int) bytesToRead);
                    bytesToRead = 0;
                }
            } catch (IOException e) {
                exception = e;
                len = -1;
            }
            if (len < buffer.length)
                break;
        }

        return exception;
    }

    private static boolean containsParentReference(String path) {
        StringTokenizer segments = new StringTokenizer(path, "/\\");
        while (segments.hasMoreTokens()) {
            if (segments.nextToken().equals(".."))
                return true;
        }
        return false;
    }

    private static char[] scrambleToChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x75;
        }
        return chars;
    }

    /**
     * Decoded string constants, by index.
     */

    private static String[] strings = new String[62];

    static {
        strings[0] = unscrambleToString(scrambleToChars(""));
        strings[1] = unscrambleToString(scrambleToChars(""));
        strings[2] = unscrambleToString(scrambleToChars(""));
        strings[3] = unscrambleToString(scrambleToChars(""));
        strings[4] = unscrambleToString(scrambleToChars(""));
        strings[5] = unscrambleToString(scrambleToChars(""));
        strings[6] = unscrambleToString(scrambleToChars(""));
        strings[7] = unscrambleToString(scrambleToChars(""));
        strings[8] = unscrambleToString(scrambleToChars(""));
        strings[9] = unscrambleToString(scrambleToChars(""));
        strings[10] = unscrambleToString(scrambleToChars(""));
        strings[11] = unscrambleToString(scrambleToChars(""));
        strings[12] = unscrambleToString(scrambleToChars(""));
        strings[13] = unscrambleToString(scrambleToChars(""));
        strings[14] = unscrambleToString(scrambleToChars(""));
        strings[15] = unscrambleToString(scrambleToChars(""));
        strings[16] = unscrambleToString(scrambleToChars(""));
        strings[17] = unscrambleToString(scrambleToChars(""));
        strings[18] = unscrambleToString(scrambleToChars(""));
        strings[19] = unscrambleToString(scrambleToChars(""));
        strings[20] = unscrambleToString(scrambleToChars(""));
        strings[21] = unscrambleToString(scrambleToChars(""));
        strings[22] = unscrambleToString(scrambleToChars(""));
        strings[23] = unscrambleToString(scrambleToChars(""));
        strings[24] = unscrambleToString(scrambleToChars(""));
        strings[25] = unscrambleToString(scrambleToChars(""));
        strings[26] = unscrambleToString(scrambleToChars(""));
        strings[27] = unscrambleToString(scrambleToChars(""));
        strings[28] = unscrambleToString(scrambleToChars(""));
        strings[29] = unscrambleToString(scrambleToChars(""));
        strings[30] = unscrambleToString(scrambleToChars(""));
        strings[31] = unscrambleToString(scrambleToChars(""));
        strings[32] = unscrambleToString(scrambleToChars(""));
        strings[33] = unscrambleToString(scrambleToChars(""));
        strings[34] = unscrambleToString(scrambleToChars(""));
        strings[35] = unscrambleToString(scrambleToChars(""));
        strings[36] = unscrambleToString(scrambleToChars(""));
        strings[37] = unscrambleToString(scrambleToChars(""));
        strings[38] = unscrambleToString(scrambleToChars(""));
        strings[39] = unscrambleToString(scrambleToChars(""));
        strings[40] = unscrambleToString(scrambleToChars(""));
        strings[41] = unscrambleToString(scrambleToChars(""));
        strings[42] = unscrambleToString(scrambleToChars(""));
        strings[43] = unscrambleToString(scrambleToChars(""));
        strings[44] = unscrambleToString(scrambleToChars(""));
        strings[45] = unscrambleToString(scrambleToChars(""));
        strings[46] = unscrambleToString(scrambleToChars(""));
        strings[47] = unscrambleToString(scrambleToChars(""));
        strings[48] = unscrambleToString(scrambleToChars(""));
        strings[49] = unscrambleToString(scrambleToChars(""));
        strings[50] = unscrambleToString(scrambleToChars(""));
        strings[51] = unscrambleToString(scrambleToChars(""));
        strings[52] = unscrambleToString(scrambleToChars(""));
        strings[53] = unscrambleToString(scrambleToChars(""));
        strings[54] = unscrambleToString(scrambleToChars(""));
        strings[55] = unscrambleToString(scrambleToChars(""));
        strings[56] = unscrambleToString(scrambleToChars(""));
        strings[57] = unscrambleToString(scrambleToChars(""));
        strings[58] = unscrambleToString(scrambleToChars(""));
        strings[59] = unscrambleToString(scrambleToChars(""));
        strings[60] = unscrambleToString(scrambleToChars(""));
        strings[61] = unscrambleToString(scrambleToChars(""));
        // Formats accepted for HTTP dates.
        HTTP_DATE_FORMATS = new SimpleDateFormat[]{
                new SimpleDateFormat(unscrambleToString(scrambleToChars("")), Locale.US),
                new SimpleDateFormat(unscrambleToString(scrambleToChars("")), Locale.US),
                new SimpleDateFormat(unscrambleToString(scrambleToChars("")), Locale.US)
        };

        TimeZone gmtZone = TimeZone.getTimeZone(unscrambleToString(scrambleToChars("")));
        HTTP_DATE_FORMATS[0].setTimeZone(gmtZone);
        HTTP_DATE_FORMATS[1].setTimeZone(gmtZone);
        HTTP_DATE_FORMATS[2].setTimeZone(gmtZone);
    }

    private static String unscrambleToString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 0x63;
                    break;
                case 1:
                    key = 0x57;
                    break;
                case 2:
                    key = 0x63;
                    break;
                case 3:
                    key = 0x79;
                    break;
                default:
                    key = 0x75;
                    break;
            }
            chars[i] ^= key;
        }
        return (new String(chars)).intern();
    }
}
