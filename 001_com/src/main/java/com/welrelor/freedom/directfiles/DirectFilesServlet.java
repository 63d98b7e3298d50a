/*
 * Serves files from a user's shares over HTTP GET at URLs of the form
 * /directfiles/<owner>/<share>/<path>. doGet parses the URL, authenticates the caller from a Basic
 * Authorization header, resolves the owner and the share, and applies the share's authorization
 * type before handing the joined share path to serveFile. serveFile either renders a folder
 * listing through a JSP (after redirect checks) or streams the file, honouring the conditional
 * headers (If-Match, If-None-Match, If-Modified-Since, If-Unmodified-Since) and the Range and
 * If-Range headers. Any exception in doGet becomes an HTTP error code, and the collaborators it
 * uses are only wired up by init.
 */
package com.welrelor.freedom.directfiles;

import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.FileItem;
import com.welrelor.freedom.model.FileNode;
import com.welrelor.freedom.model.FormattedError;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.web.FolderBlockList;
import com.welrelor.freedom.web.ItemComparator2;
import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.bootstrap.ServerServlet;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.datum.FileShareData;
import com.welrelor.mail.encoding.Base64Codec;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.SortUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each byte-streaming helper returns its IOException instead of throwing it, so the caller can
 * close the stream first and then rethrow.
 */
public class DirectFilesServlet extends HttpServlet {
    // ------------------------------------------------------- Static Variables

    protected static final SimpleDateFormat[] DATE_FORMATS = {
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
        new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
        new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US)
    };

    static {
        // HTTP dates are always in GMT, so every format is pinned to that zone rather than to the
        // server's default zone.
        TimeZone tz = TimeZone.getTimeZone("GMT");
        DATE_FORMATS[0].setTimeZone(tz);
        DATE_FORMATS[1].setTimeZone(tz);
        DATE_FORMATS[2].setTimeZone(tz);
    }

    /**
     * The three request attributes are set in doGet before serveFile runs, so a forwarded folder
     * JSP can read the owner, the share name and the path inside the share.
     */
    public static final String ATTR_SHARE = "DirectFiles_Share";
    public static final String ATTR_OWNER = "DirectFiles_Owner";
    public static final String ATTR_PATH_INFO = "DirectFiles_PathInfo";

    /**
     * Separates the parts of a multipart/byteranges body; the same value goes into the
     * Content-Type boundary parameter and into each part's delimiter line.
     */
    protected static final String MIME_BOUNDARY = "VALNOREL_MIME_BOUNDARY";

    /**
     * authService, fileStore, serviceLocator and logger are assigned only in init, and only when
     * ServerServlet reports that it is initialized; otherwise they stay null.
     */
    DomainDao authService;


ResourceStore fileStore;
    ServerContext serviceLocator;
    LeveledLogger logger;




    /**
     * Parse the range header.
     *
     * @param request The servlet request we are processing
     * @param response The servlet response we are creating
     * @param resourceInfo The resource being served
     * @return Vector of ranges
     */
    protected Vector parseRanges(HttpServletRequest request, HttpServletResponse response, FileNode resourceInfo)
        throws IOException
    {
        // Checking If-Range
        String headerValue = request.getHeader("If-Range");
        // If-Range makes the Range header conditional: when the resource has changed, the method
        // returns an empty Vector so the caller sends the full entity instead of the parts.
        if (headerValue != null) {
            String eTag = entityTag(resourceInfo);
            long lastModified = resourceInfo.getLastModified();
            Date lastModifiedDate = null;
            int index = 0;
            // Each format is tried until one parses; an If-Range value that no date format accepts
            // is treated as an entity tag.
            for (index = 0; (lastModifiedDate == null) && (index < DATE_FORMATS.length); index++) {
                try {
                    synchronized (DATE_FORMATS) {
                        lastModifiedDate = DATE_FORMATS[index].parse(headerValue);
                    }
                } catch(ParseException e) {
                    // Ignore
                }
            }
            if (lastModifiedDate == null) {    // Try to match ETag
                if (!eTag.equals(headerValue.trim())) {
                    return new Vector();
                }
            } else {
                // A one-second margin absorbs the millisecond part that HTTP dates cannot carry.
                // For example, with a header date of 10000 ms and a lastModified of 10800 ms the
                // range still applies; with 11500 ms the full file is sent.
                if (lastModified > (lastModifiedDate.getTime() + 1000)) {
                    return new Vector();
                }
            }
        }
        // This cast assumes the node is a FileItem. A zero-length file yields an empty Vector,
        // which means "send the whole (empty) body".
        long fileLength = ((FileItem)resourceInfo).getSize();
        if (fileLength == 0) {
            return new Vector();
        }
        String rangeHeader = request.getHeader("Range");   // Retrieving the range header (if any is specified
        // A null return has two meanings: here it means no Range header at all, while later a null
        // means a 416 has already been sent. serveFile tells the two apart by checking the Range
        // header again.
        if (rangeHeader == null) {
            return null;
        }
        if (!rangeHeader.startsWith("bytes")) {
            response.addHeader("Content-Range", "bytes */" + fileLength );
            response.sendError(416);  // 416 Bad Range
            return null;
        }
        // Skips the six characters of "bytes=", leaving a comma-separated list such as
        // "0-99,200-".
        String rangeList = rangeHeader.substring(6);   // Vector for all ranges
        Vector ranges = new Vector();
        StringTokenizer hdrcomp = new StringTokenizer(rangeList, ",");     // Parsing the range list
        String colonRange;
        long rangeStart;
        long rangeEnd;
        while(hdrcomp.hasMoreTokens()) {
            colonRange = hdrcomp.nextToken();
            // Every range carries the full file length so that it can later be written as the
            // "/total" part of Content-Range.
            ByteRange range = new ByteRange(this);
            range.length = fileLength;
            int dashPos = colonRange.indexOf('-');
            if (dashPos == -1) {
                response.addHeader("Content-Range", "bytes */" + fileLength );
                response.sendError(416);  // 416 Bad Range
                return null;
            }
            // A leading dash is a suffix range. parseLong("-500") gives -500, so with a 2000-byte
            // file the range becomes 1500 to 1999, the last 500 bytes.
            if (dashPos == 0) {
                try {
                    long offset = Long.parseLong(colonRange);
                    range.start = fileLength + offset;
                    range.end = fileLength - 1;
                } catch (NumberFormatException e) {
                    response.addHeader("Content-Range", "bytes */" + fileLength );
                    response.sendError(416);  // 416 Bad Range
                    return null;
                }
            } else {
                try {
                    range.start = Long.parseLong
                    (colonRange.substring(0, dashPos));
                    // An open-ended range such as "100-" runs to the last byte. For a 2000-byte
                    // file it becomes 100 to 1999.
                    if (dashPos < colonRange.length() - 1) {
                        range.end = Long.parseLong
                        (colonRange.substring(dashPos + 1, colonRange.length()));
                    } else {
                        range.end = fileLength - 1;
                    }
                } catch(NumberFormatException e) {
                    response.addHeader("Content-Range", "bytes */" + fileLength );
                    response.sendError(416);  // 416 Bad Range
                    return null;
                }
            }
            // Any range that ByteRange.validate rejects aborts the whole header with 416 and a
            // Content-Range that gives only the total length; no partial list is returned.
            if (!range.validate()) {
                response.addHeader("Content-Range", "bytes */" + fileLength );
                response.sendError(416);  // 416 Bad Range
                return null;
            }
            ranges.addElement(range);
        }
        return ranges;
    }


    /**
     * Builds a weak ETag from size and modification time for files, and from modification time
     * alone for other nodes. For example, a size of 1024 and a lastModified of 5000 give
     * W/"1024-5000". The same function feeds the ETag header and every If-Match, If-None-Match and
     * If-Range comparison, so they always agree.
     */
    protected String entityTag(FileNode nn) {
        String tag;
        if (nn instanceof FileItem) {
            tag = "W/\"" + ((FileItem)nn).getSize() + "-" + nn.getLastModified() + "\"";
        } else {
            tag = "W/\"" + nn.getLastModified() + "\"";
        }
        return tag;
    }

    protected boolean checkPreconditions(HttpServletRequest request, HttpServletResponse response, FileNode resourceInfo) throws IOException {
        // Short-circuit order matters: the first failing check has already set the status or sent
        // the error, and the remaining checks are skipped. A false result tells serveFile to write
        // no body.
        return (checkIfMatch(request, response, resourceInfo)
            && checkIfModifiedSince(request, response, resourceInfo)
            && checkIfNoneMatch(request, response, resourceInfo)
            && checkIfUnmodifiedSince(request, response, resourceInfo));
    }


    private boolean checkIfMatch(HttpServletRequest request, HttpServletResponse response, FileNode resourceInfo) throws IOException {
        String eTag = entityTag(resourceInfo);
        String headerValue = request.getHeader("If-Match");
        if (headerValue != null) {
            // A wildcard anywhere in If-Match matches any existing resource. Otherwise one of the
            // comma-separated tags must equal the current tag exactly after trimming, or 412 is
            // sent.
            if (headerValue.indexOf('*') == -1) {
                StringTokenizer commaTokenizer = new StringTokenizer(headerValue, ",");
                boolean conditionSatisfied = false;
                while (!conditionSatisfied && commaTokenizer.hasMoreTokens()) {
                    String currentToken = commaTokenizer.nextToken();
                    if (currentToken.trim().equals(eTag))
                        conditionSatisfied = true;
                }
                if (!conditionSatisfied) {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return false;
                }
            }
        }
        return true;
    }
    private boolean checkIfModifiedSince(HttpServletRequest request, HttpServletResponse response, FileNode resourceInfo) throws IOException {
        try {
            long headerValue = request.getDateHeader("If-Modified-Since");
            long lastModified = resourceInfo.getLastModified();
            // If-Modified-Since is ignored when If-None-Match is present, so the ETag check
            // decides. The same one-second margin as in parseRanges applies before answering 304.
            if (headerValue != -1 && request.getHeader("If-None-Match") == null && lastModified <= headerValue + 1000) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return false;
            }
            return true;
        } catch(IllegalArgumentException ee) {
            return true;
        }
    }
    private boolean checkIfUnmodifiedSince(HttpServletRequest request, HttpServletResponse response, FileNode resourceInfo) throws IOException {
        try {
            long lastModified = resourceInfo.getLastModified();
            long headerValue = request.getDateHeader("If-Unmodified-Since");
            // The file counts as modified when it is at least one second newer than the header
            // date, and the answer is then 412.
            if (headerValue != -1 && lastModified >= headerValue + 1000) {
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                return false;
            }
            return true;
        } catch(IllegalArgumentException ee) {
            return true;
        }
    }
    private boolean checkIfNoneMatch(HttpServletRequest request, HttpServletResponse response, FileNode resourceInfo) throws IOException {
        String eTag = entityTag(resourceInfo);
        String headerValue = request.getHeader("If-None-Match");
        if (headerValue != null) {
            boolean conditionSatisfied = false;
            // Only the exact value "*" is a wildcard here, unlike If-Match, where any asterisk
            // counts.
            if (!headerValue.equals("*")) {
                StringTokenizer commaTokenizer = new StringTokenizer(headerValue, ",");
                while (!conditionSatisfied && commaTokenizer.hasMoreTokens()) {
                    String currentToken = commaTokenizer.nextToken();
                    if (currentToken.trim().equals(eTag))
                        conditionSatisfied = true;
                }
            } else {
                conditionSatisfied = true;
            }
            if (conditionSatisfied) {
                // A matching tag means 304 for GET and HEAD and 412 for any other method. Both
                // paths return false so that no body is written.
                if (!("GET".equals(request.getMethod()) || "HEAD".equals(request.getMethod()))) {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return false;
                } else {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Copies the inclusive range start..end from a character reader. The reader's offset is
     * counted in characters, not bytes, so for multi-byte text the positions differ from the byte
     * positions announced in Content-Range.
     */
    private IOException writeRangeChars(Reader reader, PrintWriter writer, long start, long end) {
        try {
            reader.skip(start);
        } catch (IOException e) {
            return e;
        }
        IOException exception = null;
        // The end is inclusive, so 100..4195 means 4096 units, which takes two full 2048-unit
        // reads.
        long bytesToRead = end - start + 1;

        char buffer[] = new char[2048];
        int len = buffer.length;
        while ((bytesToRead > 0) && (len >= buffer.length)) {
            try {
                len = reader.read(buffer);
                // The last read is cut to the remaining count, so no more than the requested
                // number of units is written.
                if (bytesToRead >= len) {
                    writer.write(buffer, 0, len);
                    bytesToRead -= len;
                } else {
                    writer.write(buffer, 0, (int) bytesToRead);
                    bytesToRead = 0;
                }
            } catch (IOException e) {
                exception = e;
                len = -1;
            }
            // The loop also ends as soon as a read returns fewer than a full buffer, and the
            // exception, if any, is returned rather than thrown.
            if (len < buffer.length)
                break;
        }

        return exception;

    }


    /**
     * This is the byte version of writeRangeChars: it skips to start, copies in 2048-byte blocks,
     * and truncates the final block to the inclusive end.
     */
    private IOException writeRangeBytes(InputStream istream, ServletOutputStream ostream, long start, long end) {
        try {
            istream.skip(start);
        } catch (IOException e) {
            return e;
        }
        IOException exception = null;
        long bytesToRead = end - start + 1;
        byte buffer[] = new byte[2048];
        int len = buffer.length;
        while ((bytesToRead > 0) && (len >= buffer.length)) {
            try {
                len = istream.read(buffer);
                if (bytesToRead >= len) {
                    ostream.write(buffer, 0, len);
                    bytesToRead -= len;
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

    /**
     * Copies until end of stream. An IOException stops the copy and is returned, not thrown.
     */
    private IOException copyChars(Reader reader, PrintWriter writer) {
        IOException exception = null;
        char buffer[] = new char[2048];
        int len = buffer.length;
        while (true) {
            try {
                len = reader.read(buffer);
                if (len == -1) {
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
    /**
     * Copies until read returns -1, returning the first IOException rather than throwing it.
     */
    private IOException copyBytes(InputStream istream, ServletOutputStream ostream) {
        IOException exception = null;
        byte buffer[] = new byte[2048];
        int len = buffer.length;
        while (true) {
            try {
                len = istream.read(buffer);
                if (len == -1) {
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

    private void writeMultipartChars(ContentSource content, PrintWriter writer, Enumeration ranges, String contentType) throws Exception {
        IOException exception = null;
        // A new stream is opened for each range, so each skip counts from the beginning of the
        // content, and ranges need not be in ascending order. Writing stops at the first error.
        while ((exception == null) && (ranges.hasMoreElements())) {
            InputStream resourceInputStream = content.openStream();
            Reader reader = new InputStreamReader(resourceInputStream);
            ByteRange currentRange = (ByteRange) ranges.nextElement();
            writer.println("--" + MIME_BOUNDARY);
            if (contentType != null)
                writer.println("Content-Type: " + contentType);
            writer.println("Content-Range: bytes " + currentRange.start + "-" + currentRange.end + "/" + currentRange.length);
            writer.println();
            exception = writeRangeChars(reader, writer, currentRange.start, currentRange.end);
            try {
                reader.close();
            } catch (Throwable t) {
            }
        }
        // The closing boundary is written even after a failure, and the stored exception is
        // rethrown only afterwards.
        writer.print("--" + MIME_BOUNDARY + "--");
        if (exception != null) {
            throw exception;
        }
    }
    /**
     * Writes one part per range, each part headed by a boundary line, an optional Content-Type and
     * a Content-Range. The finally block closes each per-range stream even if the header writes
     * throw.
     */
    private void writeMultipartBytes(ContentSource content, ServletOutputStream ostream, Enumeration ranges, String contentType) throws Exception {
        IOException exception = null;
        while ((exception == null) && (ranges.hasMoreElements())) {
            InputStream resourceInputStream = content.openStream();
            InputStream istream =
                new BufferedInputStream(resourceInputStream, 2048);
            try {
                ByteRange currentRange = (ByteRange) ranges.nextElement();

                // Writing MIME header.
                ostream.println("--" + MIME_BOUNDARY);
                if (contentType != null)
                    ostream.println("Content-Type: " + contentType);
                ostream.println("Content-Range: bytes " + currentRange.start + "-" + currentRange.end + "/" + currentRange.length);
                ostream.println();
                exception = writeRangeBytes(istream, ostream, currentRange.start, currentRange.end);
            } finally {
                try {
                    istream.close();
                } catch (Throwable t) {
                }
            }
        }
        ostream.print("--" + MIME_BOUNDARY + "--");
        if (exception != null) {
            throw exception;
        }
    }
    /**
     * Opens the content, writes one range and closes the reader before any copy error is rethrown.
     */
    private void writeSingleRangeChars(ContentSource content, PrintWriter writer, ByteRange currentRange) throws Exception {
        IOException exception = null;
        InputStream resourceInputStream = null;
        resourceInputStream = content.openStream();
        Reader reader = new InputStreamReader(resourceInputStream);
        exception = writeRangeChars(reader, writer, currentRange.start, currentRange.end);
        try {
            reader.close();
        } catch (Throwable t) {
        }
        if (exception != null) {
            throw exception;
        }
    }
    /**
     * This is the byte form of the single-range write, using a 2048-byte buffered stream.
     */
    private void writeSingleRangeBytes(ContentSource content, ServletOutputStream ostream, ByteRange currentRange) throws Exception {
        IOException exception = null;
        InputStream resourceInputStream = null;
        resourceInputStream = content.openStream();
        InputStream istream =
            new BufferedInputStream(resourceInputStream, 2048);
        exception = writeRangeBytes(istream, ostream, currentRange.start, currentRange.end);
        try {
            istream.close();
        } catch (Throwable t) {
        }
        if (exception != null) {
            throw exception;
        }
    }
    /**
     * Sends the whole content through a reader; this path is used only when getOutputStream was
     * refused and the type is text.
     */
    private void writeFullChars(ContentSource content, PrintWriter writer) throws Exception {
        IOException exception = null;
        InputStream resourceInputStream = null;
        resourceInputStream = content.openStream();
        Reader reader = new InputStreamReader(resourceInputStream);
        exception = copyChars(reader, writer);
        try {
            reader.close();
        } catch (Throwable t) {
        }
        if (exception != null) {
            throw exception;
        }
    }
    /**
     * Sends the whole content as bytes, closing the stream before any copy error is rethrown.
     */
    private void writeFullBytes(ContentSource content, ServletOutputStream ostream) throws Exception {
        IOException exception = null;
        InputStream resourceInputStream = null;
        resourceInputStream = content.openStream();
        InputStream istream =
            new BufferedInputStream(resourceInputStream, 2048);
        exception = copyBytes(istream, ostream);
        try {
            istream.close();
        } catch (Throwable t) {
        }
        if (exception != null) {
            throw exception;
        }
    }


    /**
     * Serves one virtual path of the owner's store: it answers 404 for missing paths, shows folder
     * listings, redirects, and sends full or partial file bodies.
     */
    protected void serveFile(HttpServletRequest request, HttpServletResponse response, UserAccount user, String vpath) throws Exception, IOException, ServletException {
        FileNode resourceInfo = null;
        if (!fileStore.exists2(user, vpath)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
            return;
        }

        resourceInfo = fileStore.getFileInfo(user, vpath);
        resourceInfo.setPath(vpath);
        ContentSource content = new ContentSource(this, user, resourceInfo);

        // A trailing slash or backslash is only accepted on folders; a file requested that way
        // answers 404.
        if (!content.collection && (vpath.endsWith("/") || vpath.endsWith("\\"))) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
            return;
        }
        if (content.collection) {
            String url = request.getRequestURI();
            // Folder URLs must end in a slash, so that relative links in the listing resolve
            // inside the folder.
            if (! url.endsWith("/")) { // If URL not ends with / redirect to the valid one.
                response.sendRedirect (url + '/');
                return;
            }
            // Loads the folder through the service locator; the Integer and Boolean arguments are
            // passed to getFolder as they stand.
            FileFolder2 folder = (FileFolder2)serviceLocator.invokeService("FileSystemService", "getFolder", user.getUserEntry(), vpath, new Integer(1), Boolean.TRUE);
            request.setAttribute ("Base_Folder", folder);

            int childCount = folder.childCount();
            TreeNode[] children = new TreeNode [childCount];

            int i = 0;
            // The children are copied into an array so that they can be scanned for an index page
            // and then sorted.
            for(Enumeration e = folder.children(); e.hasMoreElements();) {
                children[i++] = (TreeNode)e.nextElement();
            }
            // Redirect to an index page if the folder contains one.

            for ( i = 0; i < children.length; i++) {

                if (children[i] instanceof FileItem) {
                    String name = children[i].getName2();
                    // The first child file named index.html, index.htm, default.html or
                    // default.htm (compared without case) wins, and the client is redirected to it
                    // instead of getting a listing.
                    if (name.equalsIgnoreCase("index.html") ||
                        name.equalsIgnoreCase("index.htm") ||
                        name.equalsIgnoreCase("default.html") ||
                        name.equalsIgnoreCase("default.htm") ) {
                        url = request.getRequestURI();
                        if (! url.endsWith("/")) {
                                    url += '/';
                                }
                        response.sendRedirect(url+name);
                        return;
                    }
                }

            }

            String sortField = request.getParameter("SortField");
            // The default-sort attribute is set only when no SortField was given, before sortField
            // is defaulted on the next lines.
            if (sortField == null) {
                request.setAttribute ("Base_DefautSortField", "name");
            }

            String sortDir = request.getParameter("SortDir");
            if (sortField == null)
                sortField = "name";
            if (sortDir == null)
                sortDir = "asc";
            int sortColNo = 0;
            // An unknown SortField leaves the column index at 0; any SortDir other than "desc"
            // sorts ascending.
            for ( i = 0; i < FolderBlockList.sortColumns.length; i++) {
                if (FolderBlockList.sortColumns [i].equals(sortField)) {
                    sortColNo = i;
                    break;
                }
            }
            boolean desc = sortDir.equals("desc");

            SortUtil.sort (children, new ItemComparator2 (sortColNo, desc));

            request.setAttribute ("Base_Objects", children);
            // The sorted children and the folder are handed to the JSP as request attributes, and
            // the method returns without writing a body itself.
            getServletContext().getRequestDispatcher ("/jsp/original/DirectFilesFolder.jsp").forward (request, response);
            return;
        }
        // Conditional headers are checked only for files, after the folder handling.
        if (!checkPreconditions(request, response, resourceInfo)) {
            return;
        }
        // The MIME type comes from the servlet context's mapping of the file name, and may be
        // null.
        String contentType = getServletContext().getMimeType(content.fileName);
        // Parse range specifier
        Vector ranges = parseRanges(request, response, resourceInfo);
        // ETag header
        response.setHeader("ETag", entityTag(resourceInfo));
        // Last-Modified header
        if (logger.isLevelEnabled(2))
            logger.log(2, "DirectFilesServlet.serveFile:  lastModified='" + (new Date(content.lastModified)).toString() + "'");
        // The Last-Modified value is taken from ContentSource, while the ETag above is derived
        // from resourceInfo.
        response.setHeader("Last-Modified", content.lastModifiedHeader);
        ServletOutputStream ostream = null;

        PrintWriter writer = null;
        try {
            // The output stream is preferred. If the response already handed out a writer, a text
            // type falls back to that writer and any other type rethrows the
            // IllegalStateException.
            ostream = response.getOutputStream();
        } catch (IllegalStateException e) {
            if (contentType == null || !contentType.startsWith("text"))
                throw e;
            writer = response.getWriter();
        }

        // A full response is sent when parseRanges returned an empty Vector (If-Range mismatch or
        // zero-length file) or when there was no Range header at all.
        if ((ranges != null && ranges.isEmpty()) || (ranges == null && request.getHeader("Range") == null)) {
            // Set the appropriate output headers
            if (contentType != null) {
                if (logger.isLevelEnabled(2))
                    logger.log(2, "DefaultServlet.serveFile:  contentType='" + contentType + "'");
                response.setContentType(contentType);
            }
            long contentLength = content.contentLength;
            // Don't set a content length header for a collection.
            if (!content.collection && contentLength >= 0) {
                // Content-Length is set through an int cast of the content length.
                response.setContentLength((int)contentLength);
            }
            try {
                // setBufferSize throws IllegalStateException once content has been written; that
                // case is ignored and the current buffer is kept.
                response.setBufferSize(2048);
            } catch (IllegalStateException e) {
            }
            if (ostream != null) {
                writeFullBytes(content, ostream);
            } else {
                writeFullChars(content, writer);
            }
        } else {
            // A null here with a Range header present means parseRanges has already sent 416, so
            // nothing more is written.
            if (ranges == null || ranges.isEmpty())
                return;
            // Partial content response.
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            if (ranges.size() == 1) {
                ByteRange range = (ByteRange) ranges.elementAt(0);
                response.addHeader("Content-Range", "bytes " + range.start + "-" + range.end + "/" + range.length);
                // Content-Length is the inclusive span, so the range 0-99 gives 100.
                response.setContentLength((int) (range.end - range.start + 1));
                if (contentType != null)
                    response.setContentType(contentType);
                try {
                    response.setBufferSize(2048);
                } catch (IllegalStateException e) {
                }
                if (ostream != null) {
                    writeSingleRangeBytes(content, ostream, range);
                } else {
                    writeSingleRangeChars(content, writer, range);
                }
            } else {
                // Two or more ranges are sent as multipart/byteranges; the file's own type appears
                // only in each part's headers.
                response.setContentType("multipart/byteranges; boundary=" + MIME_BOUNDARY);
                try {
                    response.setBufferSize(2048);
                } catch (IllegalStateException e) {
                }
                if (ostream != null) {
                    writeMultipartBytes(content, ostream, ranges.elements(), contentType);
                } else {
                    writeMultipartChars(content, writer, ranges.elements(), contentType);
                }
            }
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
// SC_ACCEPTED serves as a "no error" marker: if it survives to the final switch, no error is sent.
int errCode = HttpServletResponse.SC_ACCEPTED;
        String errMsg = null;

        try
        {
            // A null user means no Authorization header or a malformed one; a failed login is
            // decided by the security manager.
            UserEntry ui = authenticate (request);

            String fileUrl = request.getRequestURI();

            if (request.getPathInfo() == null) {
                throw new ObjectNotFoundException();
            }

            // Only the first occurrence of /directfiles/ counts; anything before it, such as a
            // context path, is ignored.
            int startUrlVpath = fileUrl.indexOf("/directfiles/");
            if (startUrlVpath == -1) {
                throw new Exception("Could not find /directfiles/ in the URL");
            }
            // Adding 12 instead of the marker's 13 characters keeps its trailing slash, so vpath
            // starts with "/". For example, "/x/directfiles/u1/docs/a.txt" gives "/u1/docs/a.txt".
            startUrlVpath += 12;

            String vpath = URLDecoder.decode (fileUrl.substring (startUrlVpath), "UTF-8"); // /user_login/file_name

            // The owner is the first segment; a path with no second slash, such as "/u1", answers
            // 404.
            int slashIndex = vpath.indexOf ('/', 1);
            if (slashIndex == -1) {
                throw new ObjectNotFoundException();
            }
            String owner = vpath.substring (1, slashIndex);

            int slashIndex2 = vpath.indexOf ('/', slashIndex + 1);
            String share, pathInfo;
            // For "/u1/docs" the share is "docs" and the path is "/"; for "/u1/docs/sub/a.txt" the
            // path is "/sub/a.txt".
            if (slashIndex2 == -1) {
                share = vpath.substring (slashIndex + 1);
                pathInfo = "/";
            } else {
                share = vpath.substring (slashIndex + 1, slashIndex2);
                pathInfo = vpath.substring (slashIndex2);
            }
            // Any ".." segment, split on either slash kind, answers 404 before the path is joined
            // to the share's root.
            if (hasParentSegment (pathInfo)) {
                throw new ObjectNotFoundException();
            }
            long timestamp;
            // Anonymous requests take their timestamp from parseUserDomainRequest, and logged-in
            // ones from the UserEntry; the timestamp is passed to findUserByLogin.
            if (ui == null) {
                timestamp = authService.parseUserDomainRequest (request).getTimestamp ();
            } else {
                timestamp = ui.timestamp;
            }
            UserAccount user = authService.findUserByLogin (owner, timestamp);

            request.setAttribute (ATTR_OWNER, owner);
            request.setAttribute (ATTR_PATH_INFO, pathInfo);
            request.setAttribute (ATTR_SHARE, share);

            // The share name from the URL is resolved through Messages in the owner's language
            // before the share registry is searched.
            String shName = Messages.lookupOrFallback (Messages.getUserLanguage (user.getUserEntry ()), "filefolder", share);
            FileShareData sh = ServiceRegistry.getShareRegistry().findShare(user, shName);
            if (sh == null) {
                throw new ObjectNotFoundException ();
            }

            // Only authorization type 4 admits anonymous callers; for any other type without a
            // login, errCode becomes 401 and serveFile is not called.
            if (sh.getAuthorizationType () != 4 && ui == null) {
                errCode = HttpServletResponse.SC_UNAUTHORIZED;
            } else {
                switch (sh.getAuthorizationType ()) {
                    // Types 1 and 2 both run the share's checkAccess against the logged-in user's
                    // account.
                    case 1: {
                        if (ui != null) {
                            UserAccount remoteUser = authService.findUserByInfo (ui);
                            sh.checkAccess(remoteUser, null);
                        }
                    }   break;

                    case 2: {
                        if (ui != null) {
                            UserAccount remoteUser = authService.findUserByInfo (ui);
                            sh.checkAccess(remoteUser, null);
                        }
                    }   break;


                    case 3: {
                        boolean invalidPassword2 = true;
                        if (ui != null) {
                            // Type 3 requires the user name "guest" and an address field equal to
                            // the share password; anything else throws LocalizedMessage, which
                            // becomes 401.
                            invalidPassword2 = ! (ui.username.equals ("guest") && ui.address.equals (sh.getPassword ()));
                            if (invalidPassword2) {
                                throw new LocalizedMessage ("Invalid password", "Invalid password for share '"+shName+"' of user '"+owner+"'");
                            }
                        }
                    }   break;
                }

                // Logged-in callers on shares other than type 3 must also hold the "use_files"
                // permission, looked up with their remote address.
                if (ui != null && sh.getAuthorizationType () != 3) {
                    UserAccount userEntry = authService.findUserByInfo (ui, request.getRemoteAddr ());
                    userEntry.checkPermission ("use_files");
                }

                // The share's own root path is joined to the checked path inside the share.
                serveFile (request, response, user, sh.getVpath ()+pathInfo);
            }
            // shutdown is called on the success path, and initialize at the start of the failure
            // path, before the error is logged.
            serviceLocator.shutdown ();
        } catch (Exception e) {
            try {
                serviceLocator.initialize ();
            } catch (Exception ee) {
                logger.log (0, ee);
            }
            serviceLocator.logError (e);
            // LocalizedMessage and FormattedError become 401, ObjectNotFoundException becomes 404,
            // and every other exception becomes 500.
            if (e instanceof LocalizedMessage || e instanceof FormattedError) {
                errCode = HttpServletResponse.SC_UNAUTHORIZED;
            } else if (e instanceof ObjectNotFoundException) {
                errCode = HttpServletResponse.SC_NOT_FOUND;
            } else {
                errCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            }
        }
        switch (errCode) {
            case HttpServletResponse.SC_ACCEPTED: {
                errMsg = null;
            }   break;

            case HttpServletResponse.SC_UNAUTHORIZED: {
                errMsg = "Authentication required";
                // A 401 carries a Basic challenge, so the client can retry with credentials that
                // authenticate() will parse.
                response.setHeader ("WWW-Authenticate", "Basic realm=\"ValnoRel \"");
            }   break;

            case HttpServletResponse.SC_NOT_FOUND: {
                errMsg = "Object not found";
            }   break;

            default: {
                errCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                errMsg = "Internal server error";
            }   break;
        }

        if (errMsg != null)
            response.sendError (errCode, errMsg);
    }


    /**
     * Splits on both '/' and '\' so that a backslash cannot hide a ".." segment.
     */
    private static boolean hasParentSegment(String path) {
        String[] segments = path.split("[/\\\\]");
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].equals("..")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Decodes a Basic Authorization header and logs in through the security manager, returning
     * null when the header is missing or malformed.
     */
    UserEntry authenticate(HttpServletRequest request) throws Exception {

        //get the Authorize header from the request.
        //If the authorization header is null return null
        String authHeader = request.getHeader("Authorization");
        if (authHeader == null)
            return null;

        //get the encoded username and password and decode it
        String username;
        String password;

        try {
            // substring(6) drops the six-character "Basic " prefix. The first colon splits the
            // user from the password, so the password may itself contain colons.
            String userPass = Base64Codec.decode(authHeader.substring(6));
            username = userPass.substring(0, userPass.indexOf(":"));
            password = userPass.substring(userPass.indexOf(":") + 1);
        } catch (Throwable e) {
            ServiceRegistry.getLogger().log(3, "Malformed Authorization header in WebDAV request");
            return null;
        }

        UserEntry ui = ServiceRegistry.getContext().getSecurityManager().login(username, password, request);
        return ui;
    }



    /**
     * The fields are wired only when ServerServlet is already initialized; otherwise init succeeds
     * but leaves them null.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            if (ServerServlet.isInitialized()) {
                logger = LeveledLogger.getInstance ();
                // A null logger turns into a ServletException, which makes the container fail this
                // servlet's start.
                if (logger == null) {
                    throw new Exception ("MainServlet must be initialized first");
                }
                serviceLocator = ServiceRegistry.getContext ();
                authService = serviceLocator.getSecurityManager ();
                fileStore = serviceLocator.getResourceStore ();

                logger.log (1, "DirectFilesServlet successfully initialized");

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServletException(e.getMessage());
        }
    }
}
