/*
 * Entry servlet for message boards. Each call to getHandler returns a new MessageBoardController,
 * and the constants hold the service name, request parameter names and action names that the
 * controller matches.
 */
package com.welrelor.freedom.web;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Lets users view message boards and post messages to them.
 */
public class MessageBoardServlet extends BaseServlet {

    final static String SERVICE_NAME = "MessageBoardService";
    /**
     * Request parameters read by the controller to pick the folder, the item, the sort and the
     * paging.
     */
    public static final String PARAM_NAMES[] = {
            "IDFolder", "IDItem", "SortField", "SortDir", "BlockSize", "BlockStart"
    };
    public static final String SORT_SUBJECT = "subject";
    public static final String SORT_AUTHOR = "author";
    public static final String SORT_DATE = "date";
    public static final String IS_REPLY_ATTR = "MBoard_IsReply";
    public static final String ACTION_GET_ANNOUNCEMENTS = "GetAnnouncements";
    public static final String ACTION_COMPOSE = "Compose";
    public static final String ACTION_MARK_GROUP_UNREAD = "MarkGroupUnread";
    public static final String ACTION_MARK_GROUP_READ = "MarkGroupRead";
    public static final String ACTION_DELETE_GROUP = "DeleteGroup";
    public static final String ACTION_DELETE = "Delete";
    public static final String ACTION_REPLY = "Reply";
    public static final String ACTION_POST_MESSAGE = "PostMessage";
    /**
     * Static and set on every init, so with several instances it holds the name from the most
     * recent init. The controller passes it to replaceInlineImages.
     */
    public static String servletName;

    public void init(ServletConfig servletConfig)
            throws ServletException {
        super.init(servletConfig);
        servletName = servletConfig.getServletName();
    }

    protected BasePage getHandler() {
        // Each call returns a fresh controller, so its per-request fields start empty.
        return new MessageBoardController(this);
    }

}
