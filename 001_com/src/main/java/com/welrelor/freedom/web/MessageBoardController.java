/*
 * Handles message board requests for a user who holds the use_messageboards right. runAction
 * routes by action name: the board list and the announcements view need no folder, and every other
 * action first loads the folder named by IDFolder. Item actions reuse the message block cached
 * under the folder id, building a new one when none is cached or the cached one belongs to another
 * folder. Actions that change messages call the service and commit, then re-render the folder
 * through refreshFolder.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.Contact2;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.MessageBoard;
import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.model.NodeValue;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.util.SortUtil;

import java.util.Enumeration;

class MessageBoardController extends BasePage {

    protected void runAction(String action) throws Exception {
        request.setAttribute("Manage_GroupName", "Message");
        getUserAccount().checkRight("use_messageboards");
        user = getUserKey();
        if (action.equals("ViewBase")) {
            showFolderList();
        } else if (action.equals(MessageBoardServlet.ACTION_GET_ANNOUNCEMENTS)) {
            showAnnouncements();
        } else {
            loadFolder();
            if (action.equals("ViewFolder")) {
                refreshFolder();
            } else {
                // The cache key is the id of the folder just loaded. An entry of another type, or
                // one for a different folder, is replaced by a block built from the request's sort
                // and paging parameters.
                Object existing = getCachedNumber("Base_BlockNav_Cache", folder.getId());
                if (existing == null || !(existing instanceof MessageBoardBlock)) {
                    loadBlockPage();
                } else {
                    block = (MessageBoardBlock) existing;
                    if (block.getFolderId() != folderId) {
                        loadBlockPage();
                    }
                }
                if (action.equals("ViewItem")) {
                    viewMessage(getRequiredLongParam("IDItem"));
                } else if (action.equals("SaveInAttachment")) {
                    saveAttachment(getRequiredLongParam("IDItem"));
                } else if (action.equals("PostMessage")) {
                    postMessage();
                } else if (action.equals(MessageBoardServlet.ACTION_REPLY)) {
                    reply();
                } else if (action.equals(MessageBoardServlet.ACTION_DELETE)) {
                    deleteMessage();
                } else if (action.equals(MessageBoardServlet.ACTION_DELETE_GROUP)) {
                    deleteGroup();
                } else if (action.equals(MessageBoardServlet.ACTION_MARK_GROUP_READ)) {
                    markRead();
                } else if (action.equals(MessageBoardServlet.ACTION_MARK_GROUP_UNREAD)) {
                    markUnread();
                } else if (action.equals(MessageBoardServlet.ACTION_COMPOSE)) {
                    compose();
                } else if (action.equals("GetInlineAtt")) {
                    // FileSrcCid is compared with each attachment's contentType. Every matching
                    // attachment has its stored file path fetched and is sent; when nothing
                    // matches, nothing is sent.
                    String cid = getRequiredParam("FileSrcCid");
                    MessageBoard mb = getCurrentMessage();
                    Attachment2[] arr = mb.getAttachments();
                    if (arr != null) {
                        for (int i = 0; i < arr.length; i++) {
                            if (arr[i].contentType != null &&
                                    arr[i].contentType.equals(cid)) {
                                NodeValue nodeValue = (NodeValue) BaseServlet.serviceLocator.invokeService("AttachmentService", "getAttachmentFilePath",
                                        user, mb.getIdPath(), new Long(arr[i].id),
                                        new Integer(1));
                                String path = (String) nodeValue.getValue();
                                sendFile((Contact2) nodeValue.getNode(), path);
                            }
                        }
                    }
                } else {
                    throw new ContactException(1, action);
                }
            }
        }
    }

    /**
     * Shows the last n messages of the announcements board; the board id and n are domain preferences.
     */
    private void showAnnouncements() throws Exception {
        // The account is looked up by the id held in user.timestamp, and the user entry is
        // replaced with that account's own entry before the two preferences are read.
        UserAccount ua = BaseServlet.serviceLocator.getDomainDao().findUserById(user.timestamp);
        user = ua.getUserEntry();
        String mboardid = (String) BaseServlet.serviceLocator.invokeService("UserPref", "getUserPreference",
                ua.getUserEntry(), "domain.custom", "announcements_mboardid");
        String numValue = (String) BaseServlet.serviceLocator.invokeService("UserPref", "getUserPreference",
                ua.getUserEntry(), "domain.custom", "announcements_num");
        if (mboardid != null && numValue != null) {
            // numValue must parse as an int and mboardid as a long, or a NumberFormatException
            // ends the request. For example, an announcements_num of 5 shows the five newest
            // messages, sorted by date descending from offset 0.
            int blockSize = Integer.parseInt(numValue);
            folderId = Long.parseLong(mboardid);
            try {
                folder = (MessageBoardCollection) BaseServlet.serviceLocator.invokeService(MessageBoardServlet.SERVICE_NAME, "getMessageBoardDatum",
                        ua.getUserEntry(), new Long(folderId));
            } catch (ObjectNotFoundException notFound) {
                // When the configured board does not exist, a new board named Announcements is
                // created for the account found by the same id.
                folder = new MessageBoardCollection("Announcements");
                UserAccount owner = BaseServlet.serviceLocator.getDomainDao().findUserById(user.timestamp);
                folder = (MessageBoardCollection) BaseServlet.serviceLocator.invokeService(MessageBoardServlet.SERVICE_NAME, "createMessageBoard",
                        owner.getUserEntry(), folder);
            }
            request.setAttribute("Base_Folder", folder);
            // Unlike the normal folder view, every listed message is fetched in full.
            loadMessageBlock("desc", "date", blockSize, 0, true);
            showFolder();
        } else {
            throw new LocalizedException("Announcements not configured");
        }
    }

    private void saveAttachment(long targetId) throws Exception {
        // Imports the attachment first, then renders the target message again.
        importAttachment();
        viewMessage(targetId);
    }

    private void compose() throws Exception {
        MessageBoard mb = new MessageBoard();
        request.setAttribute("Base_Item", mb);
        forward2("/MessageCompose.jsp");
    }

    private void markUnread() throws Exception {
        long ids[] = getSelectedIds();
        // The service call is committed before the tree and folder are reloaded and the page is
        // rebuilt. The reported count is the number of selected ids, not the number of messages
        // that changed.
        BaseServlet.serviceLocator.invokeService(MessageBoardServlet.SERVICE_NAME, "markMessagesAsUnread", user, new Long(folderId), ids);
        BaseServlet.serviceLocator.commit();
        loadTree(2);
        loadFolder();
        showMessageWithNumber("{0} message(s) marked as unread", ids.length);
        refreshFolder();
    }

    private void markRead() throws Exception {
        long ids[] = getSelectedIds();
        BaseServlet.serviceLocator.invokeService(MessageBoardServlet.SERVICE_NAME, "markMessagesAsRead", user, new Long(folderId), ids);
        BaseServlet.serviceLocator.commit();
        loadTree(2);
        loadFolder();
        showMessageWithNumber("{0} message(s) marked as read", ids.length);
        refreshFolder();
    }

    private void deleteGroup()
            throws Exception {
        long ids[] = getSelectedIds();
        // Same sequence as marking read or unread: service call, commit, reload of tree and
        // folder, report of the selected count, re-render.
        BaseServlet.serviceLocator.invokeService(MessageBoardServlet.SERVICE_NAME, "deleteMessages", user, new Long(folderId), ids);
        BaseServlet.serviceLocator.commit();
        loadTree(2);
        loadFolder();
        showMessageWithNumber("{0} message(s) deleted", ids.length);
        refreshFolder();
    }

    private void deleteMessage() throws Exception {
        long targetId = getRequiredLongParam("IDItem");
        BaseServlet.serviceLocator.invokeService(MessageBoardServlet.SERVICE_NAME, "deleteMessages", user, new Long(folderId), new long[]{targetId});
        BaseServlet.serviceLocator.commit();
        // The folder is not reloaded here; its stored count is lowered by one locally instead.
        folder.setStoredCount(folder.getMessageCount() - 1);
        showInfo("1 message deleted");
        refreshFolder();
    }

    private void reply()
            throws Exception {
        long targetId = getRequiredLongParam("IDItem");
        MessageBoard original = (MessageBoard) BaseServlet.serviceLocator.invokeService(MessageBoardServlet.SERVICE_NAME, "getMessage", user, new Long(folderId), new Long(targetId));
        MessageBoard reply = new MessageBoard();
        // The reply quotes the original body under a separator. The Re: prefix goes on the sender
        // field, because postMessage stores the Subject parameter there.
        reply.body = "\n\n-----------------------------------------\nOriginal Message:\n" + original.body;
        reply.sender = "Re: " + original.sender;
        request.setAttribute("Base_Item", reply);
        request.setAttribute("MBoard_IsReply", Boolean.TRUE);
        forward2("/MessageCompose.jsp");
    }

    private void postMessage() throws Exception {
        MessageBoard mb = new MessageBoard();
        mb.body = getParam("Body", false);
        mb.sender = getParam("Subject", false);
        // Attachments come from the temporary store keyed by AttachmentsKey and are removed from
        // it only after the post has been committed.
        mb.setAttachments(getAttachments().getFiles(getParam("AttachmentsKey", false)));
        mb = (MessageBoard) BaseServlet.serviceLocator.invokeService(MessageBoardServlet.SERVICE_NAME, "postMessage", user, new Long(folderId), mb);
        BaseServlet.serviceLocator.commit();
        folder.setStoredCount(folder.getMessageCount() + 1);
        showInfo("Message posted");
        getAttachments().removeTemp(getParam("AttachmentsKey", false));
        refreshFolder();
    }

    private void viewMessage(long messageId)
            throws Exception {
        // The item is taken from the cached block; on a miss, ensureLoaded is called and the
        // lookup is retried. The body and subject are then fetched from the service, and inline
        // image references in the subject are rewritten against this servlet's name.
        MessageBoard mb = (MessageBoard) block.findItem(messageId);
        if (mb == null) {
            block.ensureLoaded(messageId);
            mb = (MessageBoard) block.findItem(messageId);
        }
        MessageBoard loaded = (MessageBoard) BaseServlet.serviceLocator.invokeService(MessageBoardServlet.SERVICE_NAME,
                "getMessage", user, new Long(folder.getId()), new Long(messageId));
        mb.body = loaded.body;
        mb.subject = replaceInlineImages(MessageBoardServlet.servletName,
                loaded.subject, folder.getId(), mb.getId());
        request.setAttribute("Base_Item", mb);
        if (!mb.unread) {
            mb.unread = true;
            folder.setCount(folder.getUnreadCount() - 1);
            markTreeChanged();
        }
        forward2("/MessageView.jsp");
    }

    private MessageBoard getCurrentMessage()
            throws Exception {
        long messageId = getRequiredLongParam("IDItem");
        MessageBoard mb = (MessageBoard) block.findItem(messageId);
        if (mb == null) {
            block.ensureLoaded(messageId);
            mb = (MessageBoard) block.findItem(messageId);
        }
        return mb;
    }

    private void showFolder() throws Exception {
        TreeNode items[] = block.getItems();
        request.setAttribute("Base_Objects", items);
        request.setAttribute("Base_RepeatAction", "ViewFolder");
        forward2("/MessageBoard.jsp");
    }

    private void refreshFolder()
            throws Exception {
        loadBlockPage();
        showFolder();
    }

    private void showFolderList() throws Exception {
        // Children of the board list are copied into an array so they can be sorted with the
        // shared helper before rendering.
        app.common.TreeNode folderList = getList(2);
        TreeNode mboards[] = new TreeNode[folderList.childCount()];
        int i = 0;
        for (Enumeration enumeration = folderList.children(); enumeration.hasMoreElements(); ) {
            TreeNode mb = (TreeNode) enumeration.nextElement();
            mboards[i++] = mb;
        }

        SortUtil.sort(mboards, BaseServlet.helper);
        request.setAttribute("Base_Folder", folderList);
        request.setAttribute("Base_Objects", mboards);
        request.setAttribute("Base_RepeatAction", "ViewBase");
        forward2("/MessageBoardBase.jsp");
    }

    private void loadMessageBlock(String sortDir, String sortField, int blockSize, int start, boolean loadFullMessages)
            throws Exception {
        // A new block is built on every call, so listMessages always reloads because its sort
        // codes start at -1. The block is cached under the folder id for later item actions.
        block = new MessageBoardBlock(this, BaseServlet.serviceLocator, user, folder);
        TreeNode[] messages = block.listMessages(sortDir, sortField, blockSize, start);
        for (int i = 0; i < messages.length; i++) {
            if (loadFullMessages) {
                // With loadFullMessages, each summary is replaced by the full message fetched by
                // its id.
                messages[i] = (MessageBoard) BaseServlet.serviceLocator.invokeService(MessageBoardServlet.SERVICE_NAME, "getMessage", user, new Long(folderId), new Long(messages[i].getId()));
            }
            messages[i].setParent(folder);
        }

        putCachedNumber("Base_BlockNav_Cache", folder.getId(), block);
    }

    private void loadBlockPage()
            throws Exception {
        String field = getParam("SortField", false);
        // With no SortField, the page is told that date descending is the default. This matches
        // listMessages, where a null field sorts by date and a null direction then gives code 0,
        // descending.
        if (field == null) {
            request.setAttribute("Base_DefautSortField", "date");
            request.setAttribute("Base_DefautSortDir", "desc");
        }
        loadMessageBlock(getParam("SortDir", false), field, getIntParam("BlockSize", false), getIntParam("BlockStart", false), false);
    }

    private void loadFolder()
            throws Exception {
        // IDFolder is required. The folder comes from the user's cached board list and is exposed
        // to the page as Base_Folder.
        folderId = getRequiredLongParam("IDFolder");
        folder = (MessageBoardCollection) getFolderList(folderId, 2);
        request.setAttribute("Base_Folder", folder);
    }

    MessageBoardController(MessageBoardServlet service) {
        super(service);
    }

    /**
     * Block for the current folder, either taken from the session cache or built by
     * loadMessageBlock.
     */
    private MessageBoardBlock block;
    private MessageBoardCollection folder;
    private UserEntry user;
    /**
     * Set from IDFolder or from the announcements preference, and used as the board id in most
     * service calls. viewMessage and the cache key use folder.getId() instead.
     */
    private long folderId;
}
