/*
 * Handles attachment actions for one user's attachment cache: it adds files from an uploaded
 * multipart archive, adds files already stored in a file folder, adds contacts, deletes entries,
 * builds export links, and streams a stored attachment back as a view or a download. A new
 * AttachmentWorker is created for each call to createWorker, and its runAction sets the fields the
 * handlers read: userKey always, and cacheId for every action except view and download. Each
 * import handler fetches the cache's name-to-attachment table, stores each entry under a name made
 * unique within that table, and replies with a count and an OK reply. configure must run first,
 * because it fills the static servletName and sessionManager fields.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.ContactAttachment;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.FileAttachment;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomFileEntry;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.AttachmentService;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.QueryUrl;
import com.welrelor.util.CharUnpacker;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtils;
import com.welrelor.util.CodedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;

public class AttachmentServlet extends BaseServlet {
    /**
     * Holds the name from the servlet config; it stays null until configure has run.
     */
    public static String servletName;

    public static final String contactsParamKey = decode(toChars(""));
    public static final String searchParamKey = decode(toChars(""));
    public static final String folderParamKey = decode(toChars(""));
    public static final String contactsFolderKey = decode(toChars(""));
    public static final String attachmentFolderKey = decode(toChars(""));
    public static final String attachmentParamKey = decode(toChars(""));
    public static final String archiveEntryKey = decode(toChars(""));
    public static final String actionParamKey = decode(toChars(""));
    public static final String cacheKeyPrefix = decode(toChars(""));
    public static final String exportTemplate = decode(toChars(""));
    public static final String exportFileName = decode(toChars(""));
    public static final String fileParameterPrefix = decode(toChars(""));
    public static final String mimeTypeDefault = decode(toChars(""));

    public static final String contentDispositionHeader = decode(toChars(""));
    public static final String userKeyParam = decode(toChars(""));
    /**
     * The request parameters that the vCard and CSV export links copy from the current request;
     * all other parameters are removed.
     */
    public static final String[] exportHeaders = {decode(toChars("")), decode(toChars(""))};

    /**
     * Assigned in configure; sendAttachment calls touch on it for every view or download.
     */
    private static AccountService sessionManager;

    /**
     * Per-request handler; the userKey and cacheId fields are set by runAction and read by the
     * handlers it calls, so a handler only works when called through runAction.
     */
    class AttachmentWorker extends BaseHandler {
        private UserKey userKey;

        /**
         * The key of the attachment table in the attachment tables; it is also appended to a fixed
         * prefix to name the archive upload's temporary directory.
         */
        private String cacheId;

        /**
         * Parameter names, service and operation names, and reply texts, all looked up by index;
         * reordering these entries changes what every handler reads and sends.
         */
        private static String[] strings = {decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars("")), decode(toChars("")),
                decode(toChars("")), decode(toChars(""))};

        AttachmentWorker() {
        }

        /**
         * File imports pass true and contact imports pass false for forceUnique; the returned name
         * is the key under which the entry is stored.
         */
        private String resolveName(Hashtable names, String name, boolean forceUnique) throws Exception {
            return getAttachmentTables().uniqueName(names, name, forceUnique);
        }

        private void sendOk() throws Exception {
            reply(strings[32]);
        }

        private void sendError() throws Exception {
            reply(strings[0]);
        }

        /**
         * Reads the multipart body up to the servlet's upload limit and writes each named file
         * part into a temporary directory for this cache. Each part is then registered as a
         * FileAttachment with id 0 and the size that the store reports. An IOException raised
         * while the reader is created is wrapped before it is thrown.
         */
        private void importArchive() throws Exception {
            Hashtable names = getAttachmentTables().getTable(cacheId);
            int uploadLimit = AttachmentServlet.this.getUploadLimit();
            com.b.a.a.e multipartInput;
            try {
                multipartInput = new com.b.a.a.e(request, uploadLimit);
            } catch (IOException e) {
                throw wrap(e);
            }
            UserAccount userAccount = getAccount();
            String tempDir = strings[22] + cacheId;
            server.invoke(strings[3], strings[21], userKey, tempDir);
            // The slash is appended only after the directory has been created, so the create call
            // gets the bare path and each file path is joined beneath it.
            tempDir = tempDir + '/';
            int total = 0;
            try {
                com.b.a.a.f part;
                while ((part = multipartInput.a()) != null) {
                    // Only parts for which b() is true are cast to file parts; all other parts are
                    // skipped.
                    if (part.b()) {
                        com.b.a.a.g filePart = (com.b.a.a.g) part;
                        String rawName = filePart.d();
                        // A file part without a name is neither written nor counted.
                        if (rawName != null) {
                            String destName = resolveName(names, rawName, true);
                            String destPath = tempDir + destName;
                            OutputStream outputStream = null;
                            try {
                                outputStream = server.getFileStore().openOutput(userAccount, destPath);
                                filePart.a(outputStream);
                                outputStream.close();
                                // Clearing the reference after a successful close keeps the
                                // finally block from closing the stream a second time.
                                outputStream = null;
                            } catch (com.b.a.a.c e) {
                                // A read error on one part is logged and the loop goes on, so that
                                // part is still registered below with whatever size the store then
                                // reports.
                                server.getLogger().log(2, e);
                            } finally {
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                            }
                            server.invoke(strings[3], strings[24], getUserKey(), destPath);
                            total++;
                            // The size is asked from the file store after writing rather than
                            // counted while copying.
                            Long fileSize = (Long) server.invoke(strings[3], strings[20], userKey, destPath);
                            names.put(destName, new FileAttachment(0L, destName, destPath, fileSize.longValue()));
                        }
                    }
                }
            } catch (com.b.a.a.c e) {
                // An error while fetching the next part ends the import, but the entries added for
                // earlier parts stay in the table.
                logger.log(2, e);
                throw new FreedomException(strings[23]);
            }
            setResult(strings[19], total);
            sendOk();
        }

        /**
         * Adds, without copying them, the files named by request parameters that start with a
         * fixed prefix, taken from the folder given in a parameter. Each file's size and date come
         * from the file store, and its datum records the folder as its parent.
         */
        private void importUploadedFiles() throws Exception {
            Hashtable names = getAttachmentTables().getTable(cacheId);
            FileFolderDatum folderDatum = (FileFolderDatum) getFolder(getLongParameter(strings[5]), 4);
            String rootDir = folderDatum.getFilePath() + '/';
            int total = 0;
            for (Enumeration denum = request.getParameterNames(); denum.hasMoreElements(); ) {
                String key = (String) denum.nextElement();
                if (!key.startsWith(strings[45]))
                    continue;
                // The file name is everything after the first seven characters of the parameter
                // name; a 10-character key yields a 3-character raw name, which is then
                // URL-decoded.
                String rawName = key.substring(7);
                String name1 = URLDecoder.decode(rawName, strings[18]);
                if (hasParentStep(name1)) {
                    // A name with a parent step is rejected before it is joined to the folder
                    // path, and it is reported as a missing object.
                    throw new FreedomObjectNotFoundException();
                }
                String sourcePath = rootDir + name1;
                // finalName is only the table key and the datum's name; the store lookup still
                // uses the decoded name in sourcePath.
                String finalName = resolveName(names, name1, true);
                FreedomFileEntry fileEntry = (FreedomFileEntry) server.invoke(strings[3], strings[46], userKey, sourcePath);
                FileDatum fileDatum = new FileDatum(finalName, fileEntry.getSize(), fileEntry.getDate());
                fileDatum.setWouldBeParent(folderDatum);
                names.put(finalName, new FileAttachment(fileDatum));
                total++;
            }

            setResult(strings[7], total);
            sendOk();
        }

        /**
         * Splits on both slash and backslash and matches whole segments only: "a/../b" and
         * "a\..\b" return true, while "a..b", "..." and an empty name return false.
         */
        private boolean hasParentStep(String name) {
            String[] segments = name.split("[/\\\\]");
            for (int i = 0; i < segments.length; i++) {
                if (segments[i].equals("..")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Adds each selected contact from the given contacts folder, or from the root contacts
         * folder when the folder id is 0. Each contact is fetched by the folder's id path and
         * attached to that folder.
         */
        private void importContacts() throws Exception {
            Hashtable names = getAttachmentTables().getTable(cacheId);
            ContactsFolderDatum folderDatum;
            long folderId = getOptionalLong(strings[5], false);
            if (folderId != 0) folderDatum = (ContactsFolderDatum) getFolder(folderId, 3);
            else folderDatum = (ContactsFolderDatum) getRootFolder(3);
            long[] path = folderDatum.getIdPath();
            long[] contactIds = getSelectedIds();
            for (int i = 0; i < contactIds.length; i++) {
                ContactDatum contactDatum = (ContactDatum) server.invoke(strings[6], strings[4], userKey, path, new Long(contactIds[i]));
                String finalName = resolveName(names, contactDatum.getFullName(), false);
                contactDatum.setWouldBeParent(folderDatum);
                ContactAttachment contactAttachment = new ContactAttachment(contactDatum);
                contactAttachment.name = finalName;
                names.put(finalName, contactAttachment);
            }
            // The count reports how many ids were selected, not how many distinct keys ended up in
            // the table.
            setResult(strings[7], contactIds.length);
            sendOk();
        }

        /**
         * Adds the one contact that the contact service returns for this user and gives it a new
         * root datum as its parent.
         */
        private void importContact() throws Exception {
            Hashtable names = getAttachmentTables().getTable(cacheId);
            ContactDatum contactDatum = (ContactDatum) server.invoke(strings[6], strings[25], userKey);
            contactDatum.setWouldBeParent(new RootDatum(""));
            String finalName = resolveName(names, contactDatum.getFullName(), false);
            ContactAttachment contactAttachment = new ContactAttachment(contactDatum);
            contactAttachment.name = finalName;
            names.put(finalName, contactAttachment);
            addResult(strings[26]);
            sendOk();
        }

        /**
         * Replies with the text of a URL rather than redirecting: the file manager servlet's
         * address with only the export parameters kept and two fixed parameters set. exportCsv
         * differs only in its target servlet and in the value it gives the second parameter.
         */
        private void exportVcard() throws Exception {
            QueryUrl qu = new QueryUrl(request);
            qu.setUrl(FileManagerServlet.servletName);
            qu.retainOnly(AttachmentServlet.exportHeaders);
            qu.setParam(strings[28], strings[29]);
            qu.setParam(strings[27], strings[30]);
            reply("" + qu.toUrl());
        }

        private void exportCsv() throws Exception {
            QueryUrl qu = new QueryUrl(request);
            qu.setUrl(ContactsServlet.servletName);
            qu.retainOnly(AttachmentServlet.exportHeaders);
            qu.setParam(strings[28], strings[29]);
            qu.setParam(strings[27], strings[31]);
            reply("" + qu.toUrl());
        }

        /**
         * Uses get rather than getTable, so a missing table is not created, and the reply is still
         * OK when no table exists. A name that is missing from an existing table raises not-found.
         */
        private void deleteAttachment() throws Exception {
            Hashtable names = (Hashtable) getAttachmentTables().get(cacheId);
            if (names != null) {
                String name = getParameter(strings[2]);
                Object obj = names.get(name);
                if (obj == null) {
                    throw new FreedomObjectNotFoundException();
                }
                if (obj instanceof FileAttachment) {
                    FileAttachment fileAttachment = (FileAttachment) obj;
                    if (fileAttachment.isLocal()) {
                        String path = fileAttachment.filePath;
                        // Only local file attachments have their stored file deleted; folder files
                        // and contacts are only dropped from the table.
                        server.invoke(strings[3], strings[1], userKey, path, Boolean.TRUE);
                    }
                }
                names.remove(name);
            }
            sendOk();
        }

        /**
         * Streams attachment attachId with its size as the content length, a MIME type guessed
         * from the file name and a Content-Disposition value. The type parameter must map to index
         * 0 or 2, but the attachment name has already been looked up before that check runs.
         */
        private void sendAttachment(boolean viewonly) throws Exception {
            String ss = getParameter(strings[17]);
            long attachId = getLongParameter(strings[11]);
            String fileName = LicenseEndpoint.toFileName(AttachmentService.instance.getAttachmentname(userKey, attachId));
            switch (DatumFactory.indexOfType(ss)) {
                case 0:
                case 2:
                    break;
                default:
                    throw new Exception(strings[13] + ss);
            }
            int numBytes = (int) AttachmentService.instance.getAttachmentSize(userKey, attachId);
            ServletOutputStream out = response.getOutputStream();
            AttachmentServlet.sessionManager.touch(userKey);
            InputStream inputStream = null;
            server.getFileStore();
            response.setContentLength(numBytes);
            String contentType = AttachmentServlet.this.servletContext().getMimeType(fileName);
            // Used when the servlet context knows no MIME type for the file name.
            if (contentType == null) contentType = strings[16];
            response.setContentType(contentType);
            // an HTML attachment is only downloaded, so its script never runs on this site
            String contentDispositionHeader = viewonly && contentType.indexOf("html") < 0 ? strings[14] : strings[8];
            String bugfixedFileName = URLDecoder.decode(fileName, strings[18]);
            // The file name is added to the header only when every character fits in one byte;
            // otherwise the header is sent without a name.
            if (!TextUtils.hasCharAbove(bugfixedFileName, 255)) {
                contentDispositionHeader += strings[15] + bugfixedFileName + '"';
            }
            response.setHeader(strings[9], contentDispositionHeader);
            try {
                inputStream = (InputStream) server.invoke(strings[12], strings[10], userKey, new Long(attachId));
                StreamCopier.copyStream(inputStream, out);
            } catch (IOException e) {
                // A copy error is logged and not rethrown, because the headers and part of the
                // body may already have been sent; the finally block still closes the input.
                logger.log(2, e);
            } finally {
                if (inputStream != null) inputStream.close();
            }
        }

        private void downloadAttachment() throws Exception {
            sendAttachment(false);
        }

        private void viewAttachment() throws Exception {
            sendAttachment(true);
        }

        /**
         * View and download return before cacheId is read, because they locate the attachment by
         * its id alone. Every other action needs a cacheId without parent steps. One action only
         * sends OK, and any unknown action raises CodedException with code 1.
         */
        protected void runAction(String action) throws Exception {
            userKey = getUserKey();
            if (action.equals(strings[35])) {
                viewAttachment();
                return;
            }
            if (action.equals(strings[41])) {
                downloadAttachment();
                return;
            }
            cacheId = getParameter(strings[43]);
            if (hasParentStep(cacheId)) {
                throw new FreedomObjectNotFoundException();
            }
            if (action.equals(strings[34])) {
                sendOk();
            } else if (action.equals(strings[36])) {
                importArchive();
            } else if (action.equals(strings[40])) {
                importUploadedFiles();
            } else if (action.equals(strings[39])) {
                importContacts();
            } else if (action.equals(strings[44])) {
                importContact();
            } else if (action.equals(strings[38])) {
                sendError();
            } else if (action.equals(strings[37])) {
                exportVcard();
            } else if (action.equals(strings[42])) {
                exportCsv();
            } else if (action.equals(strings[33])) {
                deleteAttachment();
            } else {
                throw new CodedException(1, action);
            }
        }

        // Unmasks the first character of a one-character constant.
        private static char[] toChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x1d;
            }
            return chars;
        }

        // Decodes a masked string constant with a rotating five-value key.
        private static String decode(char[] chars) {
            // XOR undoes itself, so running a value through the same key twice gives it back; the
            // key repeats every five characters, so index 5 uses the same key as index 0.
            for (int i = 0; chars.length > i; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 121;
                        break;
                    case 1:
                        key = 35;
                        break;
                    case 2:
                        key = 60;
                        break;
                    case 3:
                        key = 86;
                        break;
                    default:
                        key = 29;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // intern returns the pooled instance, so equal constants share a single String object.
            return new String(chars).intern();
        }
    }

    /**
     * A fresh worker for each call keeps userKey and cacheId from carrying over between requests.
     */
    protected BaseHandler createWorker() {
        return new AttachmentWorker();
    }

    public void configure(ServletConfig config) throws ServletException {
        // The base configuration runs first, because the server field used below is read after it.
        super.configure(config);

        // Sets the static ActionServlet.interstitialPage, which is shared by every ActionServlet
        // user, by joining three values returned by CharUnpacker.
        ActionServlet.interstitialPage = CharUnpacker.unpack(-9163757087659068113L)
                + CharUnpacker.unpack(-9167352474338872089L)
                + CharUnpacker.unpack(5764607553341921140L);
        servletName = config.getServletName();
        sessionManager = server.getAccountService();
    }

    // Unmasks the first character of a one-character constant.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x7f;
        }
        return chars;
    }

    // Decodes a masked string constant with a rotating five-value key.
    private static String decode(char[] chars) {
        // Same scheme as the worker's decode but with its own keys; constants declared in the
        // outer class go through these keys, and the worker's go through the worker's keys.
        for (int i = 0; chars.length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
