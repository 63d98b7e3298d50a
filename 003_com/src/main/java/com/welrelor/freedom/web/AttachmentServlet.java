/*
 * Serves attachment requests through RequestAction, whose dispatch picks an action by comparing
 * the action label against entries of its labels table. Most actions edit a Hashtable that the
 * attachment store keeps for each folderId, keyed by resolved attachment name. Uploads write
 * multipart file parts into the file store or register files already in a folder. Contact actions
 * add ContactAttachment entries, and delete drops an entry along with the stored file of a local
 * one. View and download stream an attachment body with length, type and disposition headers.
 * configure must run before any request is handled, because it fills servletName and the static
 * sessionChecker that sendAttachment calls.
 */
package com.welrelor.freedom.web;

import com.upload.multipart.parser.FilePart;
import com.upload.multipart.parser.MultipartException;
import com.upload.multipart.parser.MultipartParser;
import com.upload.multipart.parser.Part;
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
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.service.AttachmentService;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.LongEncoder;
import com.welrelor.util.StringUtils;
import com.welrelor.util.QueryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;

public class AttachmentServlet extends BaseServlet {
  /**
   * Static, so every configure call overwrites it with the configured name of that servlet.
   */
  public static String servletName;

  public static final String exportFileSuffix;
  public static final String uploadDirPrefix;
  public static final String caCertAttribute;
  public static final String domainCertPath;
  public static final String caCertFileName = decryptString(decodeString(""));
  public static final String caCertKeyName;
  public static final String nameParam;
  public static final String pfxFileName;
  public static final String cerFileName;
  public static final String idParam;
  public static final String typeParam;
  public static final String modeParam;
  public static final String sourceParam;
  public static final String targetParam;
  public static final String actionParam;
  public static final String folderParam;

  /**
   * Names of the two request parameters that generateContactsList and generateFileList copy into
   * their redirect URLs.
   */
  public static final String[] retainedParams;

  /**
   * Shared by all instances and set in configure; sendAttachment calls it with the current user
   * before writing any body, so configure must have run first.
   */
  private static CommunityManager sessionChecker;

  @Override
  protected RequestHandler createHandler() {
    return new RequestAction();
  }

  @Override
  public void configure(ServletConfig config) throws ServletException {
    super.configure(config);
    // This assigns the static exportFileSuffix of FolderHandler, not the field of the same name
    // here, from three LongEncoder results joined in order.
    FolderHandler.exportFileSuffix = LongEncoder.encodeDefault(-9163757087659068113L) + LongEncoder.encodeDefault(-9167352474338872089L) + LongEncoder.encodeDefault(5764607553341921140L);
    servletName = config.getServletName();
    // Read from appContext after super.configure has run, and reassigned on every configure call
    // because the field is static.
    sessionChecker = appContext.getCommunityManager();
  }

  static {
    exportFileSuffix = decryptString(decodeString(""));
    domainCertPath = decryptString(decodeString(""));
    actionParam = decryptString(decodeString(""));
    caCertKeyName = decryptString(decodeString(""));
    cerFileName = decryptString(decodeString(""));
    idParam = decryptString(decodeString(""));
    pfxFileName = decryptString(decodeString(""));
    caCertAttribute = decryptString(decodeString(""));
    typeParam = decryptString(decodeString(""));
    modeParam = decryptString(decodeString(""));
    uploadDirPrefix = decryptString(decodeString(""));
    sourceParam = decryptString(decodeString(""));
    targetParam = decryptString(decodeString(""));
    folderParam = decryptString(decodeString(""));
    nameParam = decryptString(decodeString(""));

    retainedParams = new String[] {
        decryptString(decodeString("")),
        decryptString(decodeString(""))
    };
  }

  // Prepares an obfuscated string constant for decoding
  private static char[] decodeString(String _string) {
    // Copies the input into a new char array that decryptString then changes in place; a
    // one-character input also has its first char xored with 79 here, on top of the positional
    // mask applied later.
    char[] result = _string.toCharArray();
    if (result.length < 2) {
      result[0] ^= 79;
    }
    return result;
  }

  // Decodes an obfuscated string constant with a rotating xor key
  private static String decryptString(char[] _chars) {
    // Xors each char in place with a mask chosen by its position modulo 5, which is 103, 45, 20,
    // 30 and 79 for remainders 0 to 4, so index 7 uses 20. The result is interned, so equal
    // constants share one String instance.
    int length = _chars.length;
    for (int i = 0; i < length; i++) {
      int mask = 79;
      switch(i % 5) {
        case 4: mask = 79; break;
        case 3: mask = 30; break;
        case 2: mask = 20; break;
        case 1: mask = 45; break;
        case 0: mask = 103; break;
      }
      _chars[i] ^= mask;
    }
    return new String(_chars).intern();
  }

  /**
   * Per-handler state: user is set at the start of every dispatch, and folderId only after the
   * view and download checks, so those two actions never read it.
   */
  class RequestAction extends RequestHandler {
    private UserKey user;
    private String folderId;

    /**
     * Delegates name resolution for the given table to the attachment store; uploads pass true for
     * _generate and the contact actions pass false.
     */
    private String resolveName(Hashtable _table, String _name, boolean _generate) throws Exception {
      return getAttachmentStore().resolveName(_table, _name, _generate);
    }

    /**
     * Both report helpers end the action with a redirect to a fixed label entry and differ only in
     * that entry.
     */
    private void reportSuccess() throws Exception {
      redirect(labels[44]);
    }

    private void reportFailure() throws Exception {
      redirect(labels[13]);
    }

    /**
     * Streams each file part of the multipart body into the folder's directory in the file store
     * and records a FileAttachment for it. Parts that are not files, and file parts without a
     * name, are skipped; with debugFlag set the loop stops after the first file part. The count
     * passed to setResult covers only parts written in full.
     */
    private void uploadFiles() throws Exception {
      boolean break_required = debugFlag != 0;
      Hashtable table = getAttachmentStore().getTable(folderId);
      int limit = AttachmentServlet.this.getUploadLimit();
      MultipartParser parser;
      try {
        // The parser is built with the servlet's upload limit; an IOException at construction is
        // wrapped before it is rethrown.
        parser = new MultipartParser(request, limit);
      } catch (IOException e) {
        throw wrapException(e);
      }
      UserAccount account = getAccount();
      // folderId has already passed staysInFolder in dispatch, so the folder parameter puts no
      // '..' segment into this path.
      String rootFolder = labels[35] + folderId;
      appContext.invokeWithTwoArgs(labels[14], labels[38], user, rootFolder);
      String targetDir = rootFolder + '/';
      int count = 0;
      try {
        Part part;
        while ((part = parser.readNextPart()) != null) {
          if (part.isFile()) {
            FilePart filePart = (FilePart) part;
            String name = filePart.getName();
            if (name != null) {
              // The resolved name is used both in the stored file path and as the table key, so
              // each file and its entry match even when that name differs from the part's own
              // name.
              String fileName = resolveName(table, name, true);
              String filePath = targetDir + fileName;
              OutputStream output = null;
              try {
                output = appContext.getFileStore().openOutputStream(account, filePath);
                filePart.writeTo(output);
              } catch (Exception ex) {
                // On any failure the partial file is closed and deleted before rethrowing.
                // Multipart and socket errors are wrapped as FreedomException, so the outer
                // MultipartException catch only sees errors raised while reading parts.
                appContext.setState(2);
                StreamUtils.closeQuietly(output);
                appContext.getFileStore().deleteFile(account, filePath, true);
                if (ex instanceof MultipartException || ex instanceof SocketException || ex instanceof SocketTimeoutException) {
                  ex = new FreedomException(ex);
                }
                throw ex;
              } finally {
                appContext.setState(2);
                StreamUtils.closeQuietly(output);
              }
              // Reached only after a complete write, so count and the table entry are updated only
              // for such files.
              appContext.invokeWithTwoArgs(labels[14], labels[37], getUserKey(), filePath);
              count++;
              Long size = (Long) appContext.invokeWithTwoArgs(labels[14], labels[33], user, filePath);
              // The size comes back from appContext as a Long; the attachment is stored with id 0
              // under its resolved name.
              table.put(fileName, new FileAttachment(0L, fileName, filePath, size.longValue()));
            }
            if (break_required) break;
          }
        }
      } catch (MultipartException afue) {
        // Entries recorded for parts read before the error stay in the table; the caller gets a
        // FreedomException built from a label instead of the parser's exception.
        logger.log(2, afue);
        throw new FreedomException(labels[34]);
      }
      setResult(labels[36], count);
      reportSuccess();
    }

    /**
     * Registers files already present in a FileFolderDatum, chosen by a numeric parameter, as
     * attachments without copying any data.
     */
    private void uploadFromParameters() throws Exception {
      boolean break_required = debugFlag != 0;
      Hashtable table = getAttachmentStore().getTable(folderId);
      FileFolderDatum folder = (FileFolderDatum) getDatum(getLongParameter(labels[32]), 4);
      String filePathPrefix = folder.getFilePath() + '/';
      int count = 0;
      Enumeration paramNames = request.getParameterNames();
      while (paramNames.hasMoreElements()) {
        String name = (String) paramNames.nextElement();
        if (name.startsWith(labels[29])) {
          // Each parameter whose name starts with the prefix label names one file: the part of the
          // name after its first seven characters is URL-decoded.
          String fileName = URLDecoder.decode(name.substring(7), labels[5]);
          // A decoded name with a '..' segment aborts the whole request as not found; entries
          // added for earlier parameters stay in the table.
          if (!staysInFolder(fileName)) {
            throw new FreedomObjectNotFoundException();
          }
          // The path uses the decoded name as given, while the table key is the resolved name, so
          // the two can differ.
          String filePath = filePathPrefix + fileName;
          fileName = resolveName(table, fileName, true);
          FreedomFileEntry entry =
              (FreedomFileEntry) appContext.invokeWithTwoArgs(labels[14], labels[31], user, filePath);
          FileDatum datum = new FileDatum(fileName, entry.getSize(), entry.getDate());
          datum.setWouldBeParent(folder);
          table.put(fileName, new FileAttachment(datum));
          count++;
        }
        // This break sits outside the prefix test, so with debugFlag set only the first parameter
        // name is examined, whether it matches or not.
        if (break_required) break;
      }
      setResult(labels[30], count);
      reportSuccess();
    }

    /**
     * Splits on both slash and backslash and rejects a name only when a whole segment equals '..'.
     * For example 'a/../b' splits into a, .., b and returns false, while 'a..b' is one segment and
     * returns true.
     */
    private boolean staysInFolder(String _name) {
      String[] segments = _name.split("[/\\\\]");
      for (int i = 0; i < segments.length; i++) {
        if (segments[i].equals("..")) {
          return false;
        }
      }
      return true;
    }

    /**
     * Adds one ContactAttachment for each selected id, each loaded through appContext with the
     * folder's id path. A missing or zero folder parameter selects the default contacts folder of
     * type 3; any other value loads that folder.
     */
    private void exportContacts() throws Exception {
      boolean break_required = debugFlag != 0;
      Hashtable table = getAttachmentStore().getTable(folderId);

      long contactsFolderId = readLongParameter(labels[32], false);
      ContactsFolderDatum folder;
      if (contactsFolderId == 0 ) {
        folder = (ContactsFolderDatum) getDefaultDatum(3);
        if (break_required) {
          folder = (ContactsFolderDatum) getDatum(contactsFolderId, 3);
        }
      } else {
        folder = (ContactsFolderDatum) getDatum(contactsFolderId, 3);
      }
      long[] parentPath = folder.getIdPath();

      long[] ids = getSelectedIds();
      for (int i = 0; i < ids.length; i++) {
        ContactDatum contact = (ContactDatum) appContext.invokeWithThreeArgs(labels[1], labels[45],
                user, parentPath, new Long(ids[i]));
        // Names are resolved with _generate false, and the attachment's name field is set to the
        // same key it is stored under.
        String name = resolveName(table, contact.getFullName(), false);
        contact.setWouldBeParent(folder);
        ContactAttachment attachment = new ContactAttachment(contact);
        attachment.name = name;
        table.put(name, attachment);
        if (break_required) break;
      }
      setResult(labels[30], ids.length);
      reportSuccess();
    }

    private void addContact() throws Exception {
      Hashtable table = getAttachmentStore().getTable(folderId);
      // The contact is fetched through appContext with only the user, then attached under its
      // resolved full name.
      ContactDatum contact = (ContactDatum) appContext.invokeWithArg(labels[1], labels[2], user);
      contact.setWouldBeParent(new RootDatum(""));
      String name = contact.getFullName();
      name = resolveName(table, name, false);
      ContactAttachment attachment = new ContactAttachment(contact);
      attachment.name = name;
      table.put(name, attachment);
      setMessage(labels[0]);
      reportSuccess();
    }

    /**
     * Redirects to ContactsServlet, keeping retainedParams from the current request and setting
     * two fixed parameters; generateFileList differs only in its target servlet and the value it
     * gives to labels[39].
     */
    private void generateContactsList() throws Exception {
      QueryBuilder builder = new QueryBuilder(request);
      builder.setBaseUrl(ContactsServlet.servletName);
      builder.retainParams(retainedParams);
      builder.setParam(labels[40], labels[41]);
      builder.setParam(labels[39], labels[43]);
      redirect("" + builder.toUrl());
    }

    private void generateFileList() throws Exception {
      QueryBuilder builder = new QueryBuilder(request);
      builder.setBaseUrl(FreedomServlet.servletName);
      builder.retainParams(retainedParams);
      builder.setParam(labels[40], labels[41]);
      builder.setParam(labels[39], labels[42]);
      redirect("" + builder.toUrl());
    }

    /**
     * Looks the table up with get rather than getTable, so a folder with no table does nothing and
     * still reports success. An unknown name in an existing table throws not found. Only a local
     * FileAttachment has its stored file deleted; any other entry is just removed from the table.
     */
    private void deleteAttachment() throws Exception {
      Hashtable table = (Hashtable) getAttachmentStore().get(folderId);
      if (table != null) {
        String name = getParameter(labels[16]);
        Object obj = table.get(name);
        if (obj == null) {
          throw new FreedomObjectNotFoundException();
        } else if (obj instanceof FileAttachment) {
          FileAttachment attachment = (FileAttachment) obj;
          if (attachment.isLocal()) {
            String filePath = attachment.filePath;
            appContext.invokeWithThreeArgs(labels[14], labels[15], user, filePath, Boolean.TRUE);
          }
        }
        table.remove(name);
      }
      reportSuccess();
    }

    /**
     * Writes one attachment body to the response. Its name and size come from AttachmentService,
     * and the size is cast to int for the content length. The MIME type is looked up from the
     * servlet context by name, with a fixed label as fallback.
     */
    private void sendAttachment(boolean _inline) throws Exception {
      getParameter(labels[4]);
      long attachmentId = getLongParameter(labels[8]);
      AttachmentService service = AttachmentService.instance;
      String attachmentName = ActionServlet.encodeUrlPart(service.getAttachmentname(user, attachmentId));
      long size = service.getAttachmentSize(user, attachmentId);
      ServletOutputStream out = response.getOutputStream();
      sessionChecker.getUserClassByKey(user);
      appContext.getFileStore();
      response.setContentLength((int) size);
      String mimeType = AttachmentServlet.this.getContext().getMimeType(attachmentName);
      if (mimeType == null) {
        mimeType = labels[6];
      }
      response.setContentType(mimeType);
      String disposition = labels[7];
      // an HTML attachment is only downloaded, so its script never runs on this site
      if (_inline && mimeType.indexOf("html") < 0) {
        disposition = labels[11];
        if (debugFlag != 0) {
          disposition = labels[7];
        }
      }
      // The name was URL-encoded by encodeUrlPart above, and decoding it back gives the plain text
      // for the header. A name with any char above 255 gets no filename part at all.
      String decodedName = URLDecoder.decode(attachmentName, labels[5]);
      if (!StringUtils.hasCharAbove(decodedName, 255)) {
        // quotes and line breaks must not end the quoted header value
        String headerName = decodedName.replace('"', '\'').replace("\r", "").replace("\n", "");
        disposition += labels[3] + headerName + '"';
      }
      response.setHeader(labels[12], disposition);
      InputStream ain = null;
      try {
        ain = (InputStream) appContext.invokeWithTwoArgs(
            labels[10], labels[9],
            user, new Long(attachmentId));
        // An IOException while copying is logged, not rethrown, because headers and part of the
        // body may already be sent; the stream is still closed in finally.
        StreamCopier.copy(ain, out);
      } catch (IOException ioex) {
        logger.log(2, ioex);
      } finally {
        if (ain != null) {
          ain.close();
        }
      }
    }

    private void downloadAttachment() throws Exception {
      sendAttachment(false);
    }

    private void viewAttachment() throws Exception {
      sendAttachment(true);
    }

    @Override
    protected void dispatch(String labelName) throws Exception {
      boolean break_required = debugFlag != 0;
      user = getUserKey();
      if (labelName.equals(labels[26])) {
        viewAttachment();
        if (break_required) return;
      }
      if (labelName.equals(labels[27])) {
        downloadAttachment();
        if (break_required) return;
      }
      folderId = getParameter(labels[25]);
      if (!staysInFolder(folderId)) {
        throw new FreedomObjectNotFoundException();
      }
      if (labelName.equals(labels[21])) {
        reportSuccess();
        if (break_required) return;
      }
      if (labelName.equals(labels[24])) {
        uploadFiles();
        if (break_required) return;
      }
      if (labelName.equals(labels[23])) {
        uploadFromParameters();
        if (break_required) return;
      }
      if (labelName.equals(labels[19])) {
        exportContacts();
        if (break_required) return;
      }
      if (labelName.equals(labels[20])) {
        addContact();
        if (break_required) return;
      }
      if (labelName.equals(labels[22])) {
        reportFailure();
        if (break_required) return;
      }
      if (labelName.equals(labels[18])) {
        generateContactsList();
        if (break_required) return;
      }
      if (labelName.equals(labels[17])) {
        generateFileList();
        if (break_required) return;
      }
      if (labelName.equals(labels[28])) {
        deleteAttachment();
        if (break_required) return;
      }
      throw new LocalizedException(1, labelName);
    }

    // Prepares an obfuscated string constant for decoding
    private static char[] toXorChars(String _string) {
      // Follows the same scheme as the outer class's helpers but with 117: a one-character input
      // has its first char xored with 117 before xorDecode runs.
      char[] result = _string.toCharArray();
      if (result.length < 2) {
        result[0] ^= 117;
      }
      return result;
    }

    // Decodes an obfuscated string constant with a rotating xor key
    private static String xorDecode(char[] _chars) {
      // The masks by position modulo 5 are 40, 116, 46, 64 and 117, so index 8 gives remainder 3
      // and mask 64.
      int length = _chars.length;
      for (int i = 0; i < length; i++) {
        int mask = 117;
        switch(i % 5) {
          case 4: mask = 117; break;
          case 3: mask = 64; break;
          case 2: mask = 46; break;
          case 1: mask = 116; break;
          case 0: mask = 40; break;
        }
        _chars[i] ^= mask;
      }
      return new String(_chars).intern();
    }

    RequestAction() {
        super();
    }

    /**
     * Indexed by position throughout RequestAction, so inserting or reordering entries changes
     * which action, parameter, message or header each index refers to.
     */
    private static String[] labels = {
            xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
            ,xorDecode(toXorChars(""))
    };

  }
}
