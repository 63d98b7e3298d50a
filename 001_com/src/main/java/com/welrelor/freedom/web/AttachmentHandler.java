/*
 * Handles attachment actions for one request. runAction stores the user session and then routes
 * either to streaming a stored attachment or to editing a per-key table of pending attachments
 * held in TempAttachments. Files picked from the user's folders, uploaded parts and contacts are
 * each added under a name made unique within that table. The list-editing actions end by
 * forwarding to the attachment list page. Uploads are written under a Temp directory named after
 * the attachments key, then scanned and recorded with their length.
 */
package com.welrelor.freedom.web;

import app.common.StreamCopier;

import com.multipart.FilePart;
import com.multipart.MultipartParser;
import com.multipart.Part;
import com.multipart.PartTransferException;
import com.multipart.SizeLimitExceededException;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.FileItem;
import com.welrelor.freedom.model.Lease;
import com.welrelor.freedom.model.LocalAttachment;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.NonDeskContact;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.TextNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.ServletUrlBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletOutputStream;

class AttachmentHandler extends BasePage
{
    /**
     * Selects this request's table inside TempAttachments. It is read only for the list-editing
     * actions, so it stays null when streaming.
     */
    private String attachmentsKey;
    /**
     * Session handle from getUserKey, passed to the service calls made by each action.
     */
    private UserEntry userSession;

    protected void runAction(String action)
      throws Exception
    {
        // Set before dispatch because the actions below pass it to their service calls.
        this.userSession = getUserKey();

        if (action.equals(AttachmentServlet.viewInlineAction)) viewInline();
        else if (action.equals(AttachmentServlet.downloadInlineAction)) downloadInline();
        else {
            this.attachmentsKey = getRequiredParam("AttachmentsKey");

            // Action names are compared exactly and case-sensitively. Any name not listed ends in
            // a ContactException with code 1 carrying the action text.
            if (action.equals("ViewFolder")) viewFolder();
            else if (action.equals(AttachmentServlet.uploadAction)) uploadFiles();
            else if (action.equals(AttachmentServlet.storeFilesAction)) storeFiles();
            else if (action.equals(AttachmentServlet.storeContactsAction)) storeContacts();
            else if (action.equals(AttachmentServlet.addPersonalInfoAction)) addPersonalInfo();
            else if (action.equals(AttachmentServlet.viewLocalPickAction)) viewLocalPick();
            else if (action.equals(AttachmentServlet.viewRemotePickAction)) viewRemotePick();
            else if (action.equals(AttachmentServlet.viewContactPickAction)) viewContactPick();
            else if (action.equals("DeleteItem")) deleteItem();
            else throw new ContactException(1, action);
        }
    }

    private void viewInline()
      throws Exception
    {
        streamAttachment(true);
    }

    private void downloadInline()
      throws Exception
    {
        streamAttachment(false);
    }

    /**
     * Sends one attachment as application/octet-stream. The inline flag changes only the
     * Content-Disposition type, so viewInline and downloadInline share everything else.
     */
    private void streamAttachment(boolean inline)
      throws Exception
    {
        String holder = getRequiredParam("GroupName");
        // HolderPath is parsed into a long array by parseLongArray with 'X' as its separator
        // character.
        long[] path = BaseServlet.parseLongArray(getRequiredParam(AttachmentServlet.holderPathParam), 'X');
        long idAttachment = getRequiredLongParam(AttachmentServlet.attachmentIdParam);
        String attachmentName = getRequiredParam(AttachmentServlet.attachmentNameParam);

        int att_group;

        // Only two holder groups are accepted: group-name index 0 maps to attachment group 0 and
        // index 2 maps to group 1. Any other name fails before the response is written to.
        switch (ObjectGroupNames.indexOfGroupName(holder)) {
        case 0:
            att_group = 0;
            break;
        case 2:
            att_group = 1;
            break;
        default:
            throw new Exception("Invalid group: " + holder);
        }
        // The size is fetched before the body so Content-Length can be set ahead of any bytes.
        Long size = (Long)BaseServlet.serviceLocator.invokeService("AttachmentService", "getAttachmentSize", this.userSession, path, new Long(idAttachment), new Integer(att_group));
        ServletOutputStream out = this.response.getOutputStream();
        AttachmentServlet.getAttachmentStore().findUserByInfo(this.userSession);
        BaseServlet.serviceLocator.getResourceStore();

        this.response.setContentLength(size.intValue());
        this.response.setContentType("application/octet-stream");

        // Keep the file name from breaking out of the quoted header value
        String safeName = attachmentName.replace('"', '_').replace('\r', '_').replace('\n', '_');
        String contentDisp = inline ? "inline" : "attachment";
        contentDisp = contentDisp + "; filename=\"" + safeName + "\"";
        this.response.setHeader("Content-Disposition", contentDisp);
        // An IOException while copying is logged at level 2 and not rethrown. The finally block
        // closes the input whenever it was obtained.
        InputStream input = null;
        try {
            input = (InputStream)BaseServlet.serviceLocator.invokeService("AttachmentService", "readAttachment", this.userSession, path, new Long(idAttachment), new Integer(att_group));

            StreamCopier.copyBytes(input, out);
        }
        catch (IOException ioex)
        {
            BaseServlet.logger.log(2, ioex);
        } finally {
            if (input != null)
                input.close();
        }
    }

    /**
     * Removes one named entry from this key's table. For a LocalAttachment whose isLocal() is
     * true, the file at its path is also deleted through FileSystemService. If the key has no
     * table, the list is simply redisplayed; if the table exists but lacks the name,
     * ObjectNotFoundException is thrown.
     */
    private void deleteItem() throws Exception {
        Hashtable atts = (Hashtable)getAttachments().get(this.attachmentsKey);

        if (atts != null) {
            String name = getRequiredParam(AttachmentServlet.attachmentNameParam);

            Object objAtt = atts.get(name);
            if (objAtt == null)
                throw new ObjectNotFoundException();
            if (objAtt instanceof LocalAttachment) {
                LocalAttachment lAtt = (LocalAttachment)objAtt;
                if (lAtt.isLocal()) {
                    String path = lAtt.path;
                    BaseServlet.serviceLocator.invokeService("FileSystemService", "delete", this.userSession, path, Boolean.TRUE);
                }
            }

            // Removal comes after the file delete, so a delete that throws leaves the entry in the
            // table.
            atts.remove(name);
        }
        viewFolder();
    }

    /**
     * Forwards to the contact servlet's ViewBase action with a custom pick page, keeping the
     * AttachmentsKey and IDFolder parameters from the current request.
     */
    private void viewContactPick() throws Exception {
        ServletUrlBuilder urlBuilder = new ServletUrlBuilder(this.request);
        urlBuilder.setServletName(ContactServlet.servletName);
        urlBuilder.retainParameters(AttachmentServlet.requiredParams);
        urlBuilder.setParameter("Action", "ViewBase");
        urlBuilder.setParameter("CustomPage", "/OutAttachmentContactPick.jsp");

        forward2("/" + urlBuilder.buildUrl());
    }

    /**
     * Works like viewContactPick but targets the file servlet and its remote pick page.
     */
    private void viewRemotePick() throws Exception {
        ServletUrlBuilder urlBuilder = new ServletUrlBuilder(this.request);
        urlBuilder.setServletName(FileServlet.servletName);
        urlBuilder.retainParameters(AttachmentServlet.requiredParams);
        urlBuilder.setParameter("Action", "ViewBase");
        urlBuilder.setParameter("CustomPage", "/OutAttachmentRemotePickBase.jsp");

        forward2("/" + urlBuilder.buildUrl());
    }

    /**
     * Adds the user's own contact to the table. Its parent is a TextNode "r" rather than a folder,
     * and its key is built from getName2 with checkExt false.
     */
    private void addPersonalInfo() throws Exception
    {
        TempAttachments atts = getAttachments();
        Hashtable partics = atts.getOrCreate(this.attachmentsKey);

        Contact contact = (Contact)BaseServlet.serviceLocator.invokeService("ContactsService", "getPersonalContact", this.userSession);

        contact.setParent(new TextNode("r"));

        partics.put(uniqueKey(partics, contact.getName2(), false), new NonDeskContact(contact));

        this.showInfo("Personal details added");
        viewFolder();
    }

    /**
     * Adds each selected contact from one contact folder. An IDFolder of 0 uses the list from
     * getList(3) instead of getFolderList. The message reports ids.length as the count.
     */
    private void storeContacts() throws Exception
    {
        TempAttachments atts = getAttachments();
        Hashtable contacts = atts.getOrCreate(this.attachmentsKey);

        long idFolder = getLongParam("IDFolder", false);
        ContactFolder folder = (idFolder == 0L) ? (ContactFolder)getList(3) : (ContactFolder)getFolderList(idFolder, 3);

        long[] folderId = folder.getIdPath();

        long[] ids = getSelectedIds();
        for (int i = 0; i < ids.length; i++) {
            Contact contact = (Contact)BaseServlet.serviceLocator.invokeService("ContactsService", "getContact", this.userSession, folderId, new Long(ids[i]));

            // The live table is passed, so contacts added earlier in this loop are already present
            // when the next key is chosen.
            String cntKey = uniqueKey(contacts, contact.getName2(), false);
            contact.setParent(folder);

            contacts.put(cntKey, new NonDeskContact(contact));
        }
        showMessageWithNumber("{0} attachments added", ids.length);
        viewFolder();
    }

    /**
     * Adds files chosen from one remote folder. Each parameter named select_ plus a URL-encoded
     * name picks that name under the folder path. For example, select_a%20b.txt in folder /docs
     * gives the name "a b.txt" and the path /docs/a b.txt.
     */
    private void storeFiles() throws Exception
    {
        TempAttachments atts = getAttachments();
        Hashtable files = atts.getOrCreate(this.attachmentsKey);

        long idFolder = getRequiredLongParam("IDFolder");
        FileFolder2 folder = (FileFolder2)getFolderList(idFolder, 4);

        String basePath = folder.resolvePath();

        // The slash is appended once here, so each selected name is joined directly after it.
        basePath = basePath + '/';

        int added = 0;
        Enumeration paramNames = this.request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String name2 = (String)paramNames.nextElement();

            // Parameters without the select_ prefix, such as Action and IDFolder, are skipped.
            // substring(7) drops exactly the seven-character prefix.
            if (!name2.startsWith("select_"))
                continue;
            name2 = URLDecoder.decode(name2.substring(7), "UTF-8");

            String path = basePath + name2;

            String uniqueName = uniqueKey(files, name2, true);
            Lease lease = (Lease)BaseServlet.serviceLocator.invokeService("FileSystemService", "getFileEntry", this.userSession, path);

            FileItem file = new FileItem(name2, lease.getDelay(), lease.getTimestamp());
            file.setParent(folder);

            files.put(uniqueName, new LocalAttachment(file));

            // added counts only select_ parameters, so the message reports how many files were
            // chosen.
            added++;
        }
        showMessageWithNumber("{0} attachments added", added);
        viewFolder();
    }

    /**
     * Accepts a multipart upload of at most 52428800 bytes (50 x 1024 x 1024). Each file part is
     * written under /Temp//key/uniqueName, scanned, and recorded with its length as a
     * LocalAttachment.
     */
    private void uploadFiles() throws Exception
    {
        TempAttachments atts = getAttachments();
        Hashtable files = atts.getOrCreate(this.attachmentsKey);

        MultipartParser parser = null;
        try {
            // A parse failure becomes a LocalizedException. A size-limit failure reports both
            // sizes in kilobytes by integer division: an actual size of 60000000 and a maximum of
            // 52428800 give 58593 kb and 51200 kb.
            parser = new MultipartParser(this.request, 52428800);
        } catch (IOException ioex) {
            int totalBytes = 0;
            byte[] buf = new byte[4096];
            int bytesRead = 0;
            InputStream bodyStream = this.request.getInputStream();

            // Read away part of the remaining request body before reporting the failure
            while (((bytesRead = bodyStream.read(buf)) != -1) && 
                (totalBytes < BaseServlet.maxFileUploadSize * 5)) {
                // totalBytes is checked only after each read, so the loop can read up to one
                // 4096-byte buffer past maxFileUploadSize * 5.
                totalBytes += bytesRead;
            }

            if ((ioex instanceof SizeLimitExceededException)) {
                SizeLimitExceededException ulEx = (SizeLimitExceededException)ioex;
                throw new LocalizedException("The upload size ({0} kb) exceeds the limit of {1} kb", new Object[] { new Integer(ulEx.getActualSize() / 1024), new Integer(ulEx.getMaxSize() / 1024) });
            }

            throw new LocalizedException(ioex);
        }

        UserAccount account = getUserAccount();

        // The directory is requested through FileSystemService mkdirs before any part is written,
        // and the doubled slash from the literal is passed on as is.
        String basePath = "/Temp//" + this.attachmentsKey;

        BaseServlet.serviceLocator.invokeService("FileSystemService", "mkdirs", this.userSession, basePath);

        basePath = basePath + '/';
        int addedFiles = 0;

        Part part = null;
        // Non-file parts are ignored. File parts with no file name, or whose base name comes out
        // empty, are skipped without being counted.
        while ((part = parser.readNextPart()) != null)
            if (part.isFile()) {
                FilePart file = (FilePart)part;
                String name = file.getFileName();
                if (name == null) {
                    continue;
                }
                name = baseFileName(name);
                if (name.length() == 0) {
                    continue;
                }
                // The unique name doubles as the stored file name, so the table key and the last
                // segment of the path match.
                String uniqueName = uniqueKey(files, name, true);
                String fullPath = basePath + uniqueName;
                OutputStream out = null;
                try {
                    out = BaseServlet.serviceLocator.getResourceStore().openOutputStream(account, fullPath);

                    file.writeTo(out);
                    // Closing inside the try and then nulling the stream stops the finally block
                    // from closing it twice, while a stream left open by a throwing writeTo is
                    // still closed.
                    out.close();
                    out = null;
                } catch (PartTransferException writeEx) {
                    BaseServlet.serviceLocator.getLogger().log(2, writeEx);
                    continue;
                } finally {
                    if (out != null)
                        out.close();
                }
                // The scan runs before the file is counted and recorded. If the scan throws, the
                // action ends, and files recorded in earlier iterations stay in the table.
                BaseServlet.serviceLocator.invokeService("FileSystemService", "scan", getUserKey(), fullPath);

                addedFiles++;

                Long fsize = (Long)BaseServlet.serviceLocator.invokeService("FileSystemService", "getLength", this.userSession, fullPath);

                // The entry holds id 0, the unique name, the full path and the length the file
                // service reports after the write.
                files.put(uniqueName, new LocalAttachment(0L, uniqueName, fullPath, fsize.longValue()));
            }
        showMessageWithNumber("{0} attachments uploaded", addedFiles);
        viewFolder();
    }

    private void viewLocalPick() throws Exception {
        forward2("/OutAttachmentLocalPick.jsp");
    }

    private void viewFolder() throws Exception {
        forward2("/OutAttachmentList.jsp");
    }

    /**
     * Keeps only what follows the last '/' or '\'. For example, C:\docs\a.txt gives "a.txt", and
     * "a.txt" (cut -1) stays whole. "x/.." gives "", so the caller skips that part.
     */
    private static String baseFileName(String name)
    {
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(cut + 1);
        if (base.equals(".") || base.equals(".."))
            return "";
        return base;
    }

    /**
     * Delegates to TempAttachments.uniqueName on the given table. File names pass checkExt true
     * and contact names pass false.
     */
    private String uniqueKey(Hashtable entries, String baseKey, boolean checkExt) throws Exception
    {
        return getAttachments().uniqueName(entries, baseKey, checkExt);
    }

    /**
     * Bound to its servlet through BasePage; AttachmentServlet.getHandler creates a new one on
     * each call.
     */
    AttachmentHandler(AttachmentServlet servlet)
    {
        super(servlet);
    }
}
