/*
 * Caches one block of messages from one message board, loaded through the message board service
 * using the current sort field and direction. listMessages turns sort names into codes, reloads
 * the block when either code changed, and returns the cached items. fetchItems sets the board as
 * the parent of every loaded message before handing them back as TreeNodes.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.MessageBoard;
import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.api.ServerContext;

class MessageBoardBlock extends BlockCache {


    public long getFolderId() {
        return folder.getId();
    }

    protected int countItems() throws Exception {
        return ((Integer) dataService.invokeService(MessageBoardServlet.SERVICE_NAME,
                "getNumMessages", user, new Long(getFolderId()))).intValue();
    }

    protected TreeNode[] fetchItems(int blockSize, int start) throws Exception {
        Object args[] = new Object[6];
        args[0] = user;
        args[1] = new Long(getFolderId());
        args[2] = new Integer(start);
        args[3] = new Integer(blockSize);
        args[4] = new Integer(sortField);
        args[5] = new Integer(sortDirection);
        MessageBoard msgBoards[] = (MessageBoard[]) dataService.invokeServiceWithArray(MessageBoardServlet.SERVICE_NAME, "getMessagesBlock", args);
        for (int k = 0; k < msgBoards.length; k++) {
            msgBoards[k].setParent(folder);
        }

        TreeNode mb[] = new TreeNode[msgBoards.length];
        System.arraycopy(msgBoards, 0, mb, 0, msgBoards.length);
        return mb;
    }

    public TreeNode[] listMessages(String direction, String field, int blockSize, int start)
            throws Exception {
        int sfield;

        // Field codes: null or date gives 0, author gives 1, any other value gives 2. Direction
        // codes: desc gives 0 and any other value gives 1; with no direction, date gets 0 and
        // other fields get 1. For example, field author with no direction yields field 1,
        // direction 1.
        if (field == null || field.equals("date")) {
            sfield = 0;
        } else if (field.equals("author")) {
            sfield = 1;
        } else {
            sfield = 2;
        }
        int dir;
        if (direction == null) {
            if (sfield == 0) {
                dir = 0;
            } else {
                dir = 1;
            }
        } else if (direction.equals("desc")) {
            dir = 0;
        } else {
            dir = 1;
        }
        // Both codes start at -1, so the first call on a new block always forces a reload.
        boolean forceReload = dir != sortDirection || sfield != sortField;
        sortDirection = dir;
        sortField = sfield;
        super.fetchBlock(blockSize, start, forceReload);
        return getItems();
    }

    public MessageBoardBlock(MessageBoardController controller, ServerContext serverContext, UserEntry user1, MessageBoardCollection messageBoard)
            throws Exception {
        super(controller, serverContext);
        sortField = -1;
        sortDirection = -1;
        folder = messageBoard;
        user = user1;
    }

    protected UserEntry user;
    protected MessageBoardCollection folder;
    protected int sortField;
    protected int sortDirection;
}
