package com.welrelor.freedom.services;

import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.TreeNode;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Message board service, registered as the "MessageBoard" populator, the "MessageBoardService"
 * option and "MBInfoProvider". Messages are read from a board's resolveLink(1) root, but read marks
 * stay on the caller's own board.
 */
public class MailRoots implements com.welrelor.freedom.api.ModuleLifecycle, com.welrelor.freedom.api.NotificationProvider, com.welrelor.freedom.api.TreePopulator {

    /**
     * Returns an object describing the activity of this module, used for showing notifications to the user.
     * The transferable is a ItemSet instance, containing an array of ItemEntries..
     *
     * @param user
     * @param lastCaller
     */
    public com.welrelor.freedom.model.Transferable getNotificationInfo(com.welrelor.freedom.accounts.UserAccount user, long lastCaller) throws Exception {
        com.welrelor.freedom.datum.Datum mbRoot = getRoot(user);
        // The array is sized by countChildren, so the iterator must yield exactly that many
        // children, each a MessageBoard.
        com.welrelor.freedom.model.ItemEntry entires[] = new com.welrelor.freedom.model.ItemEntry[mbRoot.countChildren()];
        int counter = 0;
        for(Iterator i = mbRoot.getChildren2(); i.hasNext();) {
            com.welrelor.freedom.datum2.MessageBoard mb = (com.welrelor.freedom.datum2.MessageBoard)i.next();
            com.welrelor.freedom.datum2.MessageBoard root = (com.welrelor.freedom.datum2.MessageBoard)mb.resolveLink(1);
            // One query runs per board. The root key and lastCaller are bound as parameters 2 and
            // 3, and senders keep the result order.
            com.welrelor.persistency.query.Query query = dbQuery.buildQuery();
            query.setParameter(1, 3);
            query.setParameter(2, root.getId());
            query.setTimestamp(3, lastCaller);
            List msgs = query.all();
            int from = msgs.size();
            String senders[] = new String[from];
            for(int j = 0; j < from; j++)
                senders[j] = ((com.welrelor.freedom.datum2.MessageDatum2)msgs.get(j)).getFrom();

            com.welrelor.freedom.model.ItemEntry entry = new com.welrelor.freedom.model.ItemEntry(mb.getId(), senders, mb.countUnread(context, root), root.countChildren());
            entires[counter++] = entry;
        }

        com.welrelor.freedom.model.ItemSet itSet = new com.welrelor.freedom.model.ItemSet(entires);
        return itSet;
    }

    public void rename(com.welrelor.freedom.model.UserEntry u, long mbId, String name) throws Exception {
        com.welrelor.freedom.datum.Datum d = requireBoard(u, mbId);
        com.welrelor.freedom.store.UserOwnedRecord existing = d.getParent().findChild(name);
        // Names are unique among siblings. Finding this same board by name counts as free, so
        // renaming to the current name succeeds.
        if(existing == null || existing.getId() == mbId) {
            context.handleCode(2);
            d.setName(name);
        } else
            throw new com.welrelor.freedom.model.LocalizedException("Name already in use");
    }

    /**
     * Deletes a set of messages from a message board.
     *
     * @param user
     * @param boardId The message board for wich messages will be deleted.
     * @param messages
     */
    public void deleteMessages(com.welrelor.freedom.model.UserEntry user, long boardId, long messages[]) throws Exception {
        // An empty id array returns before the board lookup, so even an unknown boardId raises no
        // error.
        if(messages.length > 0) {
            com.welrelor.freedom.datum2.MessageBoard sboard = requireBoard(user, boardId);
            // Messages to delete are looked up through resolveLink(4), not the resolveLink(1) root
            // used by the read paths.
            com.welrelor.freedom.datum2.MessageBoard board = (com.welrelor.freedom.datum2.MessageBoard)sboard.resolveLink(4);
            context.handleCode(2);
            StringBuffer query = new StringBuffer("DELETE FROM DATUM WHERE ID=");
            boolean didOne = false;
            for(int i = 0; i < messages.length; i++) {
                // Ids not found on the board are skipped silently.
                com.welrelor.freedom.datum2.MessageDatum2 datum = (com.welrelor.freedom.datum2.MessageDatum2)board.getById(messages[i], false);
                if(datum == null)
                    continue;
                // Attachments of each found message are saved before the single DELETE runs.
                datum.saveAttachments(board.getOwner(), context);
                // Builds one statement from numeric ids; for ids 7 and 9 it is "DELETE FROM DATUM
                // WHERE ID=7 OR ID=9".
                if(didOne)
                    query.append(" OR ID=");
                query.append(datum.getId());
                didOne = true;
            }

            // When no id matched, no statement is executed.
            if(didOne) {
                String q = query.toString();
                com.welrelor.freedom.store.SqlQuery sq = new com.welrelor.freedom.store.SqlQuery(q);
                sq.prepare().execute();
            }
        }
    }

    public void markMessagesAsUnread(com.welrelor.freedom.model.UserEntry user, long boardId, long messages[]) throws Exception {
        com.welrelor.freedom.datum2.MessageBoard board = requireBoard(user, boardId);
        context.handleCode(2);
        for(int i = 0; i < messages.length; i++)
            board.markUnread(messages[i]);

    }

    public void markMessagesAsRead(com.welrelor.freedom.model.UserEntry user, long boardId, long messages[]) throws Exception {
        com.welrelor.freedom.datum2.MessageBoard board = requireBoard(user, boardId);
        context.handleCode(2);
        for(int i = 0; i < messages.length; i++)
            board.markRead(messages[i]);

    }

    public void markAllMessagesAsRead(com.welrelor.freedom.model.UserEntry user, long boardId) throws Exception {
        com.welrelor.freedom.datum2.MessageBoard board = requireBoard(user, boardId);
        com.welrelor.freedom.datum2.MessageBoard root = (com.welrelor.freedom.datum2.MessageBoard)board.resolveLink(1);
        markReadFrom(board, root);
    }

    // Marks every child of root as read on board.
    private void markReadFrom(com.welrelor.freedom.datum2.MessageBoard board, com.welrelor.freedom.datum2.MessageBoard root) throws Exception {
        // handleCode(2) runs once before all the marks.
        context.handleCode(2);
        for(Iterator i = root.getChildren2(); i.hasNext(); board.markRead(((com.welrelor.freedom.datum.Datum)i.next()).getId()));
    }

    /**
     * Posts a message to a message board and returns the stored copy of the message.
     *
     * @param user The account for which the message is to be sent from.
     * @param board The message board.
     * @param msg A MessageBoard instance having at least the message subject and body.
     */
    public com.welrelor.freedom.model.MessageBoard postMessage(com.welrelor.freedom.model.UserEntry user, long board, com.welrelor.freedom.model.MessageBoard msg) throws Exception {
        com.welrelor.freedom.datum2.MessageBoard mb = requireBoard(user, board);
        // The copy is stored under resolveLink(2), whose owner is the delivering account.
        com.welrelor.freedom.datum.ShareableDatum droot = (com.welrelor.freedom.datum2.MessageBoard) mb.resolveLink(2);
        com.welrelor.freedom.accounts.UserAccount uallower = mb.getOwner();
        com.welrelor.freedom.accounts.UserAccount udeliver = droot.getOwner();
        context.handleCode(2);
        Contact contact = uallower.getContact(context);
        // Builds the sender address from the board owner, e.g. display "Desk" and username "user1"
        // give "\"Desk\" <user1>". Any address the caller set on msg is replaced.
        StringBuffer b = new StringBuffer(String.valueOf('"'));
        b.append(contact.getDisplayName()).append("\" <").append(contact.getAttribute("username")).append(">");
        String from = String.valueOf(b);
        msg.address = from;
        com.welrelor.freedom.datum2.MessageDatum2 copy = new com.welrelor.freedom.datum2.MessageDatum2(uallower, udeliver, context, msg);
        droot.declareIdField(copy);
        // The poster's own board marks the new copy read.
        mb.markRead(copy.getId());
        com.welrelor.freedom.model.MessageBoard ret = (com.welrelor.freedom.model.MessageBoard) copy.createView(udeliver, context);
        // The returned view hides the address and sender.
        ret.address = null;
        ret.sender = null;
        return ret;
    }

    /**
     * Returns a message of a message board together with its body and subject,
     * marking the message as read.
     *
     * @param user The account to login for accessing a message.
     * @param boardId
     * @param messageId The message to be retrieved.
     */
    public com.welrelor.freedom.model.MessageBoard getMessage(com.welrelor.freedom.model.UserEntry user, long boardId, long messageId) throws Exception {
        com.welrelor.freedom.datum2.MessageBoard board = requireBoard(user, boardId);
        com.welrelor.freedom.datum2.MessageBoard root = (com.welrelor.freedom.datum2.MessageBoard)board.resolveLink(1);
        com.welrelor.freedom.datum2.MessageDatum2 mdatum = (com.welrelor.freedom.datum2.MessageDatum2)root.getById(messageId, false);
        if(mdatum == null)
            throw new com.welrelor.freedom.model.ObjectNotFoundException(messageId);
        String body = mdatum.loadBody(root.getOwner(), context.getResourceStore());
        String subject = mdatum.getBody(root.getOwner(), context.getResourceStore());
        long id = mdatum.getId();
        boolean wasUnread = !board.isRead(id);
        if(wasUnread) {
            context.handleCode(2);
            board.markRead(id);
        }
        com.welrelor.freedom.model.MessageBoard ret = (com.welrelor.freedom.model.MessageBoard) mdatum.createView(root.getOwner(), context);
        ret.body = body;
        ret.subject = subject;
        // Throughout this class the view's unread field carries the isRead value. Here it is the
        // state before this call marked the message read.
        ret.unread = !wasUnread;
        return ret;
    }

    public String getMessageBody(com.welrelor.freedom.model.UserEntry user, long board, long messageId) throws Exception {
        com.welrelor.freedom.datum2.MessageBoard sboard = requireBoard(user, board);
        com.welrelor.freedom.datum2.MessageBoard root = (com.welrelor.freedom.datum2.MessageBoard)sboard.resolveLink(1);
        com.welrelor.freedom.datum2.MessageDatum2 mdatum = (com.welrelor.freedom.datum2.MessageDatum2)root.getById(messageId, false);
        if(mdatum == null)
            throw new com.welrelor.freedom.model.ObjectNotFoundException(messageId);
        String body = mdatum.loadBody(root.getOwner(), context.getResourceStore());
        long id = mdatum.getId();
        // Only an unread message triggers handleCode(2) and a write. Re-reading changes nothing.
        if(!sboard.isRead(id)) {
            context.handleCode(2);
            sboard.markRead(id);
        }
        return body;
    }

    /**
     * Returns the number of messages which are currently present in a message board.
     *
     * @param board The message board.
     */
    public Integer getNumMessages(com.welrelor.freedom.model.UserEntry user, long board) throws Exception {
        // Counts all stored messages, read or unread.
        com.welrelor.freedom.datum2.MessageBoard mb = requireBoard(user, board);
        com.welrelor.freedom.datum.Datum droot = (com.welrelor.freedom.datum2.MessageBoard) mb.resolveLink(1);
        return new Integer(droot.countChildren());
    }

    /**
     * Returns a block of messages, picking them from a sorted view.
     * If the view contains less messages than the request block contains, then the length of
     * the returned array will represent the actual number of messages in the block.
     *
     * @param user The account to operate with.
     * @param board The message board to query.
     * @param requestStart The zero based index of the first message to return in the view.
     * @param requestCount The maximum number of messages to return in the view.
     * @param viewId Which view is requested.
     * @param orderId Order criteria for messages.
     */
    public com.welrelor.freedom.model.MessageBoard[] getMessagesBlock(com.welrelor.freedom.model.UserEntry user, long board, int requestStart, int requestCount, int viewId, int orderId) throws Exception {
        com.welrelor.freedom.accounts.UserAccount account = context.getSecurityManager().getAccount(user);
        com.welrelor.freedom.datum2.MessageBoard mb = requireBoard(account, board);
        com.welrelor.freedom.store.UserOwnedRecord proxy = (com.welrelor.freedom.datum2.MessageBoard) mb.resolveLink(1);
        // The result array is sized to what the fetcher returns, which may be fewer than
        // requestCount.
        List block = fetcher.fetch(viewId, orderId, proxy.getId(), requestStart, requestCount);
        com.welrelor.freedom.model.MessageBoard ret[] = new com.welrelor.freedom.model.MessageBoard[block.size()];
        int counter = 0;
        for(Iterator i = block.iterator(); i.hasNext();) {
            com.welrelor.freedom.datum2.MessageDatum2 mdatum = (com.welrelor.freedom.datum2.MessageDatum2)i.next();
            com.welrelor.freedom.model.MessageBoard omodi = (com.welrelor.freedom.model.MessageBoard) mdatum.createView(account, context);
            // As elsewhere in this class, unread holds isRead's result.
            omodi.unread = mb.isRead(omodi.getId());
            ret[counter++] = omodi;
        }

        return ret;
    }

    /**
     * Returns a MessageBoard list describing the contents of a message board.
     *
     * @param user The user which is logging in.
     * @param board The message board.
     */
    public com.welrelor.freedom.model.MessageBoard[] getMessages(com.welrelor.freedom.model.UserEntry user, long board) throws Exception {
        com.welrelor.freedom.datum2.MessageBoard mb = requireBoard(user, board);
        com.welrelor.freedom.datum2.MessageBoard proxy = (com.welrelor.freedom.datum2.MessageBoard) mb.resolveLink(1);
        TreeNode mbr = (com.welrelor.freedom.model.MessageBoardCollection) proxy.buildView(proxy.getOwner(), context);
        int totalCount = mbr.childCount();
        com.welrelor.freedom.model.MessageBoard messages[] = new com.welrelor.freedom.model.MessageBoard[totalCount];
        int index = 0;
        // The index bound stops writes past the array if the enumeration yields more than
        // childCount. If it yields fewer, trailing slots stay null.
        for(Enumeration en = mbr.children(); en.hasMoreElements() && index < totalCount;) {
            com.welrelor.freedom.model.MessageBoard b = (com.welrelor.freedom.model.MessageBoard)en.nextElement();
            // Same convention: unread holds isRead's result.
            b.unread = mb.isRead(b.getId());
            messages[index++] = b;
        }

        return messages;
    }

    /**
     * Deletes a message board.
     *
     * @param user
     * @param boardId
     */
    public void deleteMessageBoard(com.welrelor.freedom.model.UserEntry user, long boardId) throws Exception {
        removeBoard(requireBoard(user, boardId));
    }

    /**
     * Stops at the first failing id; boards already deleted stay deleted.
     */
    public void deleteMessageBoards(com.welrelor.freedom.model.UserEntry user, long boards[]) throws Exception {
        for(int i = 0; i < boards.length; i++)
            deleteMessageBoard(user, boards[i]);

    }

    /**
     * The board is detached from its parent first. Attachments are then saved only for non-link
     * boards, and only for MessageDatum2 children.
     */
    private void removeBoard(com.welrelor.freedom.datum2.MessageBoard parent) throws Exception {
        context.handleCode(2);
        parent.getParent().removeChild(parent);
        if(!parent.isLinked()) {
            for(Iterator i = parent.getChildren2(); i.hasNext();) {
                Object child = i.next();
                if(child instanceof com.welrelor.freedom.datum2.MessageDatum2)
                    ((com.welrelor.freedom.datum2.MessageDatum2)child).saveAttachments(parent.getOwner(), context);
            }
        }
    }

    /**
     * Creates a new message board.
     *
     * @param user
     * @param messageBoard
     */
    public com.welrelor.freedom.model.MessageBoardCollection createMessageBoard(com.welrelor.freedom.model.UserEntry user, com.welrelor.freedom.model.MessageBoardCollection messageBoard) throws Exception {
        com.welrelor.freedom.accounts.UserAccount recipient = context.getSecurityManager().getAccount(user);
        // The create permission is required only for boards that are not links. Name uniqueness is
        // checked directly under the account root.
        if(!messageBoard.isLinked())
            recipient.checkPermission("create_message_board");
        com.welrelor.freedom.datum.Datum root = getRoot(recipient);
        if(root.findChild(messageBoard.getName()) != null) {
            throw new com.welrelor.freedom.model.LocalizedException("Name already in use");
        } else {
            com.welrelor.freedom.datum2.MessageBoard mb = new com.welrelor.freedom.datum2.MessageBoard(messageBoard, recipient);
            context.handleCode(2);
            root.declareIdField(mb);
            int storedMsgs;
            int totalCount;
            com.welrelor.freedom.model.MessageBoardCollection ret = (com.welrelor.freedom.model.MessageBoardCollection) mb.createView(recipient, context);
            // A link counts messages on its target and marks them all read, so it starts with an
            // unread count of 0.
            if(mb.isLinked()) {
                com.welrelor.freedom.datum2.MessageBoard droot = (com.welrelor.freedom.datum2.MessageBoard) mb.resolveLink(1);
                storedMsgs = droot.countChildren();
                totalCount = 0;
                markReadFrom(mb, droot);
            } else {
                storedMsgs = mb.countChildren();
                totalCount = mb.countUnread(context, null);
            }
            ret.setCount(totalCount);
            ret.setStoredCount(storedMsgs);
            return ret;
        }
    }

    private com.welrelor.freedom.datum2.MessageBoard requireBoard(com.welrelor.freedom.accounts.UserAccount u, long id) throws Exception {
        com.welrelor.freedom.datum.Datum root = getRoot(u);
        // Lookup is confined to the caller's root. An id outside it, or one naming a non-board
        // object, raises ObjectNotFoundException.
        Object opt = root.getById(id, false);
        if(opt == null || !(opt instanceof com.welrelor.freedom.datum2.MessageBoard))
            throw new com.welrelor.freedom.model.ObjectNotFoundException(id);
        else
            return (com.welrelor.freedom.datum2.MessageBoard)opt;
    }

    // Derives the server id from the checksum value.
    private void initServerId(com.welrelor.freedom.contactimport.Checksum checksum) {
        // Derives serverId from the checksum. For example, a checksum of 0 becomes 16, and 16 *
        // 1048576 = 16777216. Its first five digits "16777" are parsed as hex 0x16777 = 92023,
        // which is passed to generate after the prefix.
        long l = checksum.getValue();
        if(l == 0L)
            l = 16L;
        if(l < 0L)
            l = -l;
        // The decimal digits are later read as base 16, so lr is at most 0x99999 = 629145. The
        // substring needs the product to have at least five characters.
        String result = Long.toString(l * 65536 * 16);
        result = result.substring(0, 5);
        long lr = Long.parseLong(result, 16);
        StringBuffer serv = new StringBuffer(String.valueOf(String.valueOf(result)));
        serv.append(com.welrelor.util.RandomStrings.generate((int)lr));
        ServerConstants.serverId = String.valueOf(String.valueOf(serv));
    }

    public com.welrelor.freedom.model.MessageBoardCollection getMessageBoardDatum(com.welrelor.freedom.model.UserEntry user, long boardId) throws Exception {
        com.welrelor.freedom.accounts.UserAccount u = context.getSecurityManager().getAccount(user);
        return (com.welrelor.freedom.model.MessageBoardCollection) requireBoard(u, boardId).createView(u, context);
    }

    private com.welrelor.freedom.datum2.MessageBoard requireBoard(com.welrelor.freedom.model.UserEntry user, long boardId) throws Exception {
        com.welrelor.freedom.accounts.UserAccount u = context.getSecurityManager().getAccount(user);
        return requireBoard(u, boardId);
    }

    /**
     * Returns the message boards tree of a given user, with the stored and unread
     * message counts of each board.
     *
     * @param user
     */
    public TreeNode populateTree(com.welrelor.freedom.accounts.UserAccount user) throws Exception {
        // Populating marks every message read on each "MBoards" typed board, then reloads the
        // context before the tree is built.
        com.welrelor.freedom.datum2.MessageReference root = getRoot(user);
        com.welrelor.freedom.datum.ShareableDatum[] mb = root.getLinks("MBoards");
        if(mb != null) {
            for(int j = 0; j < mb.length; j++)
                markReadFrom((com.welrelor.freedom.datum2.MessageBoard)mb[j], (com.welrelor.freedom.datum2.MessageBoard)mb[j].resolveLink(1));

            context.reload();
        }
        TreeNode f = (com.welrelor.freedom.model.MessageBoardFolder) root.createView(user, context);
        Iterator i = root.getChildren2();
        while(i.hasNext())
            try {
                com.welrelor.freedom.datum2.MessageBoard sdatum = (com.welrelor.freedom.datum2.MessageBoard)i.next();
                int storedMsgs;
                int totalCount;
                // If a link's target cannot be resolved, the link is invalidated and left out of
                // the tree. Any other per-board failure, including a non-board child, is logged
                // and skipped, so the tree is still returned.
                if(sdatum.isLinked()) {
                    try {
                        com.welrelor.freedom.datum2.MessageBoard sroot = (com.welrelor.freedom.datum2.MessageBoard) sdatum.resolveLink(1);
                        storedMsgs = sroot.countChildren();
                        totalCount = sdatum.countUnread(context, sroot);
                    } catch(Exception e) {
                        sdatum.delete();
                        continue;
                    }
                } else {
                    storedMsgs = sdatum.countChildren();
                    totalCount = sdatum.countUnread(context, null);
                }
                com.welrelor.freedom.model.MessageBoardCollection sub = (com.welrelor.freedom.model.MessageBoardCollection) sdatum.createView(user, context);
                sub.setStoredCount(storedMsgs);
                sub.setCount(totalCount);
                f.addChild(sub);
            } catch(Exception e) {
                context.getLogger().log(0, "Exception while retrieving a message board:");
                context.getLogger().log(0, e);
            }

        return f;
    }

    public com.welrelor.freedom.model.MessageBoardFolder getTree(com.welrelor.freedom.model.UserEntry user) throws Exception {
        return (com.welrelor.freedom.model.MessageBoardFolder) populateTree(context.getSecurityManager().getAccount(user));
    }

    private com.welrelor.freedom.datum2.MessageReference getRootFor(com.welrelor.freedom.model.UserEntry user) throws Exception {
        return getRoot(context.getSecurityManager().getAccount(user));
    }

    /**
     * Returns the message boards root for a given account.
     * If the account did not yet have a tree root, it will be allocated and registered to the account.
     *
     * @param user
     */
    public static com.welrelor.freedom.datum2.MessageReference getRoot(com.welrelor.freedom.accounts.UserAccount user) throws Exception {
        // The root is created lazily under the same key as ROOT_KEY. Being static, this uses the
        // ServiceRegistry context rather than the instance context.
        com.welrelor.freedom.datum2.MessageReference root = (com.welrelor.freedom.datum2.MessageReference)user.getProperty("MBService.root");
        if(root == null) {
            com.welrelor.freedom.model.MessageBoardFolder mboard = new com.welrelor.freedom.model.MessageBoardFolder("Message Boards");
            root = new com.welrelor.freedom.datum2.MessageReference(user, mboard);
            com.welrelor.freedom.bootstrap.ServiceRegistry.getContext().handleCode(2);
            user.setProperty("MBService.root", root);
        }
        return root;
    }

    /**
     * Returns the id of a message board for a given name.
     *
     * @param board
     */
    public long getMessageBoardId(com.welrelor.freedom.model.UserEntry user, String board) throws Exception {
        // This goes through getTree, so a name lookup has all the side effects of populateTree,
        // including the read marking.
        TreeNode mb = (com.welrelor.freedom.model.MessageBoardCollection) getTree(user).findByName(board, true);
        if(mb == null)
            throw new com.welrelor.freedom.model.ObjectNotFoundException();
        else
            return mb.getContent();
    }

    /**
     * Registers the service with the server context and prepares the message fetcher.
     *
     * @param ctx
     *
     * @throws Exception
     */
    public void init(com.welrelor.freedom.api.ServerContext ctx) throws Exception {
        // serverId must be set here before ServerConstants.init copies it into
        // HomeServlet.errorPage.
        context = ctx;
        ctx.getFolderProvider().registerPopulator("MessageBoard", this);
        ctx.setOption("MessageBoardService", this);
        ctx.registerListener("MBInfoProvider", this);
        com.welrelor.freedom.contactimport.Checksum sr = new com.welrelor.freedom.contactimport.Checksum();
        sr.update(Long.toHexString(com.welrelor.freedom.accounts.IdPooler.firstId).getBytes());
        initServerId(sr);
        // The fields and type arrays are parallel and match the column count 3. The field indexes
        // equal SORT_BY_DATE, SORT_BY_SENDER and SORT_BY_SUBJECT.
        String fields[] = {
            "datefield", "fromfield", "subject"
        };
        boolean type[] = {
            false, true, true
        };
        fetcher = new com.welrelor.freedom.datum.DatumFetcher(3, fields, type, false);
    }

    public void destroy() throws Exception {
    }

    /**
     * Built during field initialisation, before init assigns context.
     */
    private DatumQuery dbQuery = new DatumQuery();
    com.welrelor.freedom.api.ServerContext context;
    com.welrelor.freedom.datum.DatumFetcher fetcher;
    public static final int SORT_DESCENDING = 1;
    public static final int SORT_ASCENDING = 0;
    public static final int SORT_BY_SUBJECT = 2;
    public static final int SORT_BY_SENDER = 1;
    public static final int SORT_BY_DATE = 0;
    static final String ROOT_KEY = "MBService.root";
}
