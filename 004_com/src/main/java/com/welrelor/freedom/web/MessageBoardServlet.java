/*
 * Serves message-board requests. An inner handler receives each action name in dispatchAction and
 * sends it to one of several private methods. Those methods load a board, topic list, topic or
 * message, call freedomService operations, set request attributes and forward to a view. Topic
 * lists and message lists are held as pager objects registered in the session, so the ensure
 * methods can reuse them on later requests and rebuild them when the stored pager belongs to
 * another board. Most actions run loadBoard first, because the later steps read boardId, board and
 * boardFound. Key and label strings are decoded once in static initializers and are referred to
 * only by field name or array index.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.MessageBoardFolderDatum;
import com.welrelor.freedom.common.MessageDatum;
import com.welrelor.freedom.common.MessageTopicDatum;
import com.welrelor.freedom.common.MessageTopicSearchParameters;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.CodedException;
import com.welrelor.util.DirectiveFilter;
import com.welrelor.util.Sorting;
import com.welrelor.util.TextUtils;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet whose static initializer builds its key strings; per-action work is done by the
 * MessageBoardHandler returned from createHandler.
 */
public class MessageBoardServlet extends BaseServlet
{
    /**
     * Assigned once in the static block like the public keys, but visible only inside the package.
     */
    static final String fallbackKey;
    /**
     * Static, so it is shared by every instance; each call to initialize overwrites it, and
     * rewriteLinks passes it to buildLinks.
     */
    public static String servletName;
    public static final String FIRST_KEY;
    public static final String SECOND_KEY;
    public static final String THIRD_KEY;
    public static final String FOURTH_KEY;
    public static final String FIFTH_KEY;
    public static final String SIXTH_KEY;
    public static final String SEVENTH_KEY;
    public static final String EIGHTH_KEY;
    public static final String NINTH_KEY;
    public static final String TENTH_KEY;
    public static final String ELEVENTH_KEY;
    public static final String TWELFTH_KEY;
    public static final String THIRTEENTH_KEY;
    public static final String FOURTEENTH_KEY;
    public static final String FIFTEENTH_KEY;
    public static final String SIXTEENTH_KEY;
    public static final String SEVENTEENTH_KEY;
    public static final String EIGHTEENTH_KEY;
    public static final String NINETEENTH_KEY;
    public static final String TWENTIETH_KEY;
    public static final String TWENTY_FIRST_KEY;
    public static final String TWENTY_SECOND_KEY;
    /**
     * Field initializers and static blocks run in textual order, so this inline initializer runs
     * before the static block below.
     */
    public static final String TWENTY_THIRD_KEY = unscramble(xorChars(""));
    public static final String TWENTY_FOURTH_KEY;
    public static final String TWENTY_FIFTH_KEY;
    public static final String TWENTY_SIXTH_KEY;
    public static final String TWENTY_SEVENTH_KEY;
    public static final String TWENTY_EIGHTH_KEY;
    public static final String TWENTY_NINTH_KEY;
    public static final String[] KEY_LIST;

    /**
     * Assignment order here differs from declaration order, which is harmless except that KEY_LIST
     * reads NINETEENTH_KEY. Java requires that final field to be assigned before it is read, so
     * its assignment must stay above the array.
     */
    static
    {
        FIRST_KEY = unscramble(xorChars(""));
        TWENTIETH_KEY = unscramble(xorChars(""));
        TWENTY_EIGHTH_KEY = unscramble(xorChars(""));
        FOURTH_KEY = unscramble(xorChars(""));
        SEVENTEENTH_KEY = unscramble(xorChars(""));
        TENTH_KEY = unscramble(xorChars(""));
        TWENTY_FIFTH_KEY = unscramble(xorChars(""));
        FIFTH_KEY = unscramble(xorChars(""));
        TWENTY_SIXTH_KEY = unscramble(xorChars(""));
        THIRD_KEY = unscramble(xorChars(""));
        EIGHTH_KEY = unscramble(xorChars(""));
        NINETEENTH_KEY = unscramble(xorChars(""));
        TWENTY_FOURTH_KEY = unscramble(xorChars(""));
        SIXTEENTH_KEY = unscramble(xorChars(""));
        NINTH_KEY = unscramble(xorChars(""));
        EIGHTEENTH_KEY = unscramble(xorChars(""));
        SECOND_KEY = unscramble(xorChars(""));
        FOURTEENTH_KEY = unscramble(xorChars(""));
        TWELFTH_KEY = unscramble(xorChars(""));
        FIFTEENTH_KEY = unscramble(xorChars(""));
        SIXTH_KEY = unscramble(xorChars(""));
        TWENTY_SECOND_KEY = unscramble(xorChars(""));
        TWENTY_FIRST_KEY = unscramble(xorChars(""));
        THIRTEENTH_KEY = unscramble(xorChars(""));
        fallbackKey = unscramble(xorChars(""));
        TWENTY_SEVENTH_KEY = unscramble(xorChars(""));
        TWENTY_NINTH_KEY = unscramble(xorChars(""));
        ELEVENTH_KEY = unscramble(xorChars(""));
        SEVENTH_KEY = unscramble(xorChars(""));
        // Seven entries; the second is the already decoded NINETEENTH_KEY and the other six are
        // decoded inline.
        KEY_LIST = new String[] {unscramble(xorChars("")), NINETEENTH_KEY, unscramble(xorChars("")),
            unscramble(xorChars("")), unscramble(xorChars("")), unscramble(xorChars("")),
            unscramble(xorChars(""))};
    }

    /**
     * Extract tag text.
     *
     * @param html the html
     * @return the string
     */
    public static String extractTagText(String html)
    {
        // Returns the text between the first '<' and the first '>' after it; for "a<b>c", start is
        // 1, end is 3, and substring(2, 3) gives "b". For "<>" the result is the empty string.
        int start = html.indexOf('<', 0);
        // No '<' at all means there is no tag, so null rather than an empty string.
        if (start == -1)
        {
            return null;
        }

        int end = html.indexOf('>', start);
        // A '>' that appears only before the first '<' does not count, because the search starts
        // at start.
        if (end == -1)
        {
            return null;
        }

        return html.substring(start + 1, end);
    }

    /* (non-Javadoc)
     * @see com.welrelor.freedom.web.BaseServlet#createHandler()
     */
    protected BaseHandler createHandler()
    {
        // Each call yields a fresh handler, and that handler keeps its working state (board,
        // topic, pagers) in instance fields.
        return new MessageBoardHandler();
    }

    /**
     * Only a one-character value has its single character XORed with an extra mask before
     * unscramble. Longer values pass through unchanged.
     */
    private static char[] xorChars(String value) {
        char[] ret = value.toCharArray();
        if (ret.length < 2) {
            ret[0] ^= 0x75;
        }
        return ret;
    }

    /**
     * XORs each character in place with a five-entry mask chosen by i % 5. For example, index 7
     * uses code[2]. The result is interned so equal decoded strings share one instance.
     */
    private static String unscramble(char[] stuff) {
        final int[] code = {0x3b, 0x6b, 0x52, 0x5e, 0x75};
        char[] enc = stuff;
        int len = enc.length;
        for (int i = 0; i < len; i++) {
            enc[i] ^= code[i % code.length];
        }
        return new String(enc).intern();
    }

    /**
     * Initializes the servlet and remembers its name.
     *
     * @param config the servlet config
     * @throws ServletException the servlet exception
     */
    public void initialize(ServletConfig config) throws ServletException
    {
        // The base class is initialized before the name is recorded.
        super.initialize(config);
        servletName = config.getServletName();
    }

    /**
     * Inner class, so it can reach servletName and the outer instance. Its fields carry state
     * between the private steps of one dispatchAction call, which makes call order matter:
     * loadBoard before the folder pager, the folder pager before loadTopic.
     */
    class MessageBoardHandler extends BaseHandler
    {
        /**
         * Set by loadBoard from the request, or by handleBoardAction from a service lookup. It is
         * compared against each pager's getBoardId to decide reuse.
         */
        private long boardId;
        /**
         * Zero means not yet known; loadTopic then reads it from the request.
         */
        private long topicId;
        /**
         * Set at the start of dispatchAction; handleBoardAction replaces it with the domain
         * owner's key.
         */
        private UserKey userKey;
        private MessageBoardDatum board;
        private MessageTopicDatum topic;
        /**
         * Message pager for one topic, registered under strings[52] plus the topic id.
         */
        private MessageBoardMessagePager topicSession;
        /**
         * Declared as MessageTopicPager but may hold a MessageTopicSearchPager, which
         * openTopicList and openSearch assign.
         */
        private MessageTopicPager folderSession;
        /**
         * Set true only in loadBoard, when the session already holds a search pager for this board
         * id. When true, the topic's own parent is used as the board and the stored search pager
         * is reused.
         */
        private boolean boardFound;
        /**
         * Checked case-insensitively in ensurePrefix.
         */
        private static final String prefix;
        private static String[] strings;

        static
        {
            // Sized 97 to match indices 0 through 96, each filled below. Handler code refers to
            // these values only by index.
            String[] values = new String[97];
            prefix = decodeChars(prepareChars(""));
            values[0] = decodeChars(prepareChars(""));
            values[1] = decodeChars(prepareChars(""));
            values[2] = decodeChars(prepareChars(""));
            values[3] = decodeChars(prepareChars(""));
            values[4] = decodeChars(prepareChars(""));
            values[5] = decodeChars(prepareChars(""));
            values[6] = decodeChars(prepareChars(""));
            values[7] = decodeChars(prepareChars(""));
            values[8] = decodeChars(prepareChars(""));
            values[9] = decodeChars(prepareChars(""));
            values[10] = decodeChars(prepareChars(""));
            values[11] = decodeChars(prepareChars(""));
            values[12] = decodeChars(prepareChars(""));
            values[13] = decodeChars(prepareChars(""));
            values[14] = decodeChars(prepareChars(""));
            values[15] = decodeChars(prepareChars(""));
            values[16] = decodeChars(prepareChars(""));
            values[17] = decodeChars(prepareChars(""));
            values[18] = decodeChars(prepareChars(""));
            values[19] = decodeChars(prepareChars(""));
            values[20] = decodeChars(prepareChars(""));
            values[21] = decodeChars(prepareChars(""));
            values[22] = decodeChars(prepareChars(""));
            values[23] = decodeChars(prepareChars(""));
            values[24] = decodeChars(prepareChars(""));
            values[25] = decodeChars(prepareChars(""));
            values[26] = decodeChars(prepareChars(""));
            values[27] = decodeChars(prepareChars(""));
            values[28] = decodeChars(prepareChars(""));
            values[29] = decodeChars(prepareChars(""));
            values[30] = decodeChars(prepareChars(""));
            values[31] = decodeChars(prepareChars(""));
            values[32] = decodeChars(prepareChars(""));
            values[33] = decodeChars(prepareChars(""));
            values[34] = decodeChars(prepareChars(""));
            values[35] = decodeChars(prepareChars(""));
            values[36] = decodeChars(prepareChars(""));
            values[37] = decodeChars(prepareChars(""));
            values[38] = decodeChars(prepareChars(""));
            values[39] = decodeChars(prepareChars(""));
            values[40] = decodeChars(prepareChars(""));
            values[41] = decodeChars(prepareChars(""));
            values[42] = decodeChars(prepareChars(""));
            values[43] = decodeChars(prepareChars(""));
            values[44] = decodeChars(prepareChars(""));
            values[45] = decodeChars(prepareChars(""));
            values[46] = decodeChars(prepareChars(""));
            values[47] = decodeChars(prepareChars(""));
            values[48] = decodeChars(prepareChars(""));
            values[49] = decodeChars(prepareChars(""));
            values[50] = decodeChars(prepareChars(""));
            values[51] = decodeChars(prepareChars(""));
            values[52] = decodeChars(prepareChars(""));
            values[53] = decodeChars(prepareChars(""));
            values[54] = decodeChars(prepareChars(""));
            values[55] = decodeChars(prepareChars(""));
            values[56] = decodeChars(prepareChars(""));
            values[57] = decodeChars(prepareChars(""));
            values[58] = decodeChars(prepareChars(""));
            values[59] = decodeChars(prepareChars(""));
            values[60] = decodeChars(prepareChars(""));
            values[61] = decodeChars(prepareChars(""));
            values[62] = decodeChars(prepareChars(""));
            values[63] = decodeChars(prepareChars(""));
            values[64] = decodeChars(prepareChars(""));
            values[65] = decodeChars(prepareChars(""));
            values[66] = decodeChars(prepareChars(""));
            values[67] = decodeChars(prepareChars(""));
            values[68] = decodeChars(prepareChars(""));
            values[69] = decodeChars(prepareChars(""));
            values[70] = decodeChars(prepareChars(""));
            values[71] = decodeChars(prepareChars(""));
            values[72] = decodeChars(prepareChars(""));
            values[73] = decodeChars(prepareChars(""));
            values[74] = decodeChars(prepareChars(""));
            values[75] = decodeChars(prepareChars(""));
            values[76] = decodeChars(prepareChars(""));
            values[77] = decodeChars(prepareChars(""));
            values[78] = decodeChars(prepareChars(""));
            values[79] = decodeChars(prepareChars(""));
            values[80] = decodeChars(prepareChars(""));
            values[81] = decodeChars(prepareChars(""));
            values[82] = decodeChars(prepareChars(""));
            values[83] = decodeChars(prepareChars(""));
            values[84] = decodeChars(prepareChars(""));
            values[85] = decodeChars(prepareChars(""));
            values[86] = decodeChars(prepareChars(""));
            values[87] = decodeChars(prepareChars(""));
            values[88] = decodeChars(prepareChars(""));
            values[89] = decodeChars(prepareChars(""));
            values[90] = decodeChars(prepareChars(""));
            values[91] = decodeChars(prepareChars(""));
            values[92] = decodeChars(prepareChars(""));
            values[93] = decodeChars(prepareChars(""));
            values[94] = decodeChars(prepareChars(""));
            values[95] = decodeChars(prepareChars(""));
            values[96] = decodeChars(prepareChars(""));
            strings = values;
        }

        /**
         * Load board.
         *
         * @throws Exception the exception
         */
        private void loadBoard() throws Exception
        {
            // Both the board id and the search-pager lookup key come from this value.
            boardId = getLong(strings[55]);

            Object sessionObject = findInSession(strings[28], boardId);

            // A search pager stored by openSearch under this board id stands in for the board. Its
            // destination may be the unsaved board built in createBoard.
            if (sessionObject instanceof MessageTopicSearchPager
                && ((MessageTopicSearchPager)sessionObject).getDestinationId() == boardId)
            {
                board = ((MessageTopicSearchPager)sessionObject).getDestination();
                boardFound = true;

                if (loopGuard != 0)
                {
                    // When loopGuard is nonzero, the board is fetched by id even though a search
                    // pager matched.
                    board = (MessageBoardDatum)getById(boardId, 2);
                }
            }
            else
            {
                board = (MessageBoardDatum)getById(boardId, 2);
            }

            // Published under strings[16], which createBoard, createFolder, saveTopic and
            // handleBoardAction also use for the current board or folder.
            request.setAttribute(strings[16], board);
        }

        /**
         * Load topic.
         *
         * @throws Exception the exception
         */
        private void loadTopic() throws Exception
        {
            if (topicId == 0)
            {
                // Callers such as postMessage set topicId beforehand; this fallback covers
                // saveTopic and startTopicPager.
                topicId = getLong(strings[53]);
            }

            // Requires folderSession to be open already, which is why saveTopic calls
            // ensureFolderSession first and postMessage calls loadFolderSession before this.
            topic = (MessageTopicDatum)folderSession.getTopic(topicId, true);
            request.setAttribute(strings[54], topic);
        }

        /**
         * Load topic session.
         *
         * @throws Exception the exception
         */
        private void loadTopicSession() throws Exception
        {
            // The page number comes from getPage and the page size from the strings[3] parameter.
            startTopicPager(getPage(), getInt(strings[3], false));
        }

        /**
         * Start topic pager.
         *
         * @param pageIt the page it
         * @param size the size
         * @throws Exception the exception
         */
        private void startTopicPager(int pageIt, int size) throws Exception
        {
            MessageBoardDatum parent;

            // With a search pager, the topic may belong to any of the searched boards, so its own
            // parent board becomes the pager's parent instead of board.
            if (boardFound)
            {
                loadTopic();

                parent = (MessageBoardDatum)topic.getWouldBeParent();

                if (loopGuard != 0)
                {
                    parent = board;
                }
            }
            else
            {
                parent = board;
            }

            // The pager is rebuilt on every call and opened before it is registered. The key
            // strings[52] plus topicId is the same one ensureTopicSession looks up.
            topicSession = new MessageBoardMessagePager(this, freedomService, userKey, parent, topicId);
            topicSession.openPage(pageIt, size, true);
            registerObject(strings[28], strings[52] + topicId,
                topicSession);
        }

        /**
         * Load folder session.
         *
         * @throws Exception the exception
         */
        private void loadFolderSession() throws Exception
        {
            // Never forces a reset; only a missing paging parameter makes resetPaging publish
            // default attributes.
            resetPaging(false);
        }

    private void  resetPaging(final boolean forceReset) throws Exception
    {
            // In the condition below, && binds tighter than ||. Defaults are set when the
            // parameter is absent, or when a reset is forced and the parameter differs from
            // strings[0]. With forceReset false and the parameter present, nothing is set.
            String enabledParam = getParam(strings[2], false);
            if (enabledParam == null || forceReset && !enabledParam.equals(strings[0]))
            {
                request.setAttribute(strings[6], strings[0]);
                request.setAttribute(strings[1], strings[5]);
            }

            // Hands the same parameter value on to the pager together with the strings[4]
            // parameter, page number and page size.
            openTopicList(getParam(strings[4], false), enabledParam, getPage(),
                getInt(strings[3], false));
    }

    private void openTopicList(final String requestPage, final String param, final int page, final int pageSize)
        throws Exception
    {
        // Without a matching search pager, a plain topic pager is built and registered under
        // strings[27] plus the board id. That key matches what ensureFolderSession searches for.
        if (!boardFound)
            {
                folderSession = new MessageTopicPager(this, freedomService, userKey, board);
        registerObject(strings[28], strings[27] + board.getId(), folderSession);

    if (loopGuard != 0)
            {
            // When loopGuard is nonzero, the fresh pager is replaced by whatever is stored under
            // boardId.
            folderSession = (MessageTopicSearchPager)findInSession(strings[28], boardId);
            }
        }
        else
    {
            // Reuses the search pager that openSearch registered under the destination id and that
            // loadBoard found under boardId.
            folderSession = (MessageTopicSearchPager)findInSession(strings[28], boardId);
            }

            // Whichever pager was chosen is reopened with the current paging values.
            folderSession.openList(requestPage, param, page, pageSize);
    }

    private void openSearch(final MessageBoardDatum destination) throws Exception
    {
        // Each id returned by getIds(false) must be a direct child of the root folder from
        // getDatum(2). One missing id aborts the whole search with FreedomObjectNotFoundException
        // carrying that id.
        final long[] targetBoardIds = getIds(false);
        final MessageBoardFolderDatum rootFolder =
            (MessageBoardFolderDatum)getDatum(2);
        final MessageBoardDatum[] targetBoards = new MessageBoardDatum[targetBoardIds.length];

        for (int i = 0; i < targetBoards.length; i++)
        {
            targetBoards[i] = (MessageBoardDatum)rootFolder.getChildByID(targetBoardIds[i]);

            if (targetBoards[i] == null)
            {
                throw new FreedomObjectNotFoundException(targetBoardIds[i]);
            }

            // When loopGuard is nonzero, the loop stops after the first board.
            if (loopGuard != 0)
            {
                break;
            }
        }

        // Three values come through getParamOr and two through getFlagParam, each from a pair of
        // keys. strings[32] and strings[35] are also the body and subject parameters read in
        // postMessage.
        final MessageTopicSearchParameters searchParams = new MessageTopicSearchParameters(
            getParamOr(strings[37], strings[40]),
            getParamOr(strings[35], strings[39]),
            getParamOr(strings[32], strings[38]),
            getFlagParam(strings[34], strings[36]),
            getFlagParam(strings[41], strings[33]));

        folderSession = new MessageTopicSearchPager(this, freedomService, userKey, destination, targetBoards,
            searchParams);

        // Same default handling as resetPaging when the paging parameter is absent, but with no
        // forced-reset case.
        String olParam = getParam(strings[2], false);
        if (olParam == null)
        {
            request.setAttribute(strings[6], strings[0]);
            request.setAttribute(strings[1], strings[5]);
        }

        folderSession.openList(getParam(strings[4], false), olParam, getPage(), getInt(strings[3], false));
        // Keyed by the destination id alone. loadBoard's findInSession(strings[28], boardId) uses
        // the same key, so a later request with that board id finds this pager and sets
        // boardFound.
        registerObject(strings[28], destination.getId(), folderSession);
    }

    private void createBoard() throws Exception
    {
        // Builds an unsaved board used only as the search destination. Its parent is getDatum(2),
        // and its id comes from strings[55], the same parameter loadBoard reads. That is how the
        // pager is found again on the next request.
        final MessageBoardDatum desired = new MessageBoardDatum(strings[85]);
        desired.setWouldBeParent(getDatum(2));
        desired.setId(getLong(strings[55]));

        openSearch(desired);
        // openSearch has just replaced folderSession, so these are the search results rather than
        // a board listing.
        final Datum[] candidates = folderSession.getTopics();

        request.setAttribute(strings[16], desired);
        request.setAttribute(strings[24], candidates);
        // The value strings[30] is the same action string dispatchAction matches for
        // refreshTopics. showTopicList sets the same pair, so this view is marked like a topic
        // list.
        request.setAttribute(strings[31], strings[30]);
        forwardView(strings[84]);
    }

    private void createFolder() throws Exception
    {
            // The array is sized from numChildren before the enumeration fills it in order.
            Datum parent = getDatum(2);

            Datum[] children = new Datum[parent.numChildren()];
            int ix = 0;
            for (Enumeration e = parent.children(); e.hasMoreElements(); )
                {
            Datum child = (Datum)e.nextElement();
            children[ix++] = child;

            if (loopGuard != 0)
                {
                    break;
                    }
                }

            // Sorted with comparator, a field not declared in this class.
            Sorting.sort(children, comparator);

            request.setAttribute(strings[16], parent);
            request.setAttribute(strings[24], children);
            // strings[65] is also the action name that routes to this method.
            request.setAttribute(strings[31], strings[65]);
            forwardView(strings[78]);
    }

    private void refreshTopics() throws Exception
    {
        // Requests a paging reset, which reopens the topic list before it is shown.
        finishAction(true);
    }

    private void finishAction(final boolean resetRequested) throws Exception
    {
        if (resetRequested)
        {
            // The reset is forced only when the current action equals strings[87]; otherwise
            // resetPaging only fills in missing defaults.
            resetPaging(getAction().equals(strings[87]));
        }

        // Drops the attribute that loadTopic publishes under strings[54]. postMessage and
        // replyToMessage publish the topic under strings[12] before calling here.
        request.removeAttribute(strings[54]);

        showTopicList();
    }

    private void showTopicList() throws Exception
    {
        // Needs folderSession opened by openTopicList, openSearch or loadFolderSession.
        final Datum[] matches = folderSession.getTopics();

        request.setAttribute(strings[24], matches);
        request.setAttribute(strings[31], strings[30]);
        forwardView(strings[29]);
    }

    /**
     * Rewrites the message object passed in. Body, subject and attachment names are run through
     * sanitize. The HTML body also goes through stripMarker and buildLinks. Callers pass the board
     * id as edition and the topic id as messageId.
     */
    private void rewriteLinks(final MessageDatum message, final long edition, final long messageId)
        throws Exception
    {
        message.body = sanitize(message.body);
        message.subject = sanitize(message.subject);
        Attachment ca[] = message.getAttachments();
        if (ca != null)
        {
            for (int j = 0; j < ca.length; j++)
            {
                ca[j].name = sanitize(ca[j].name);
                // When loopGuard is nonzero, only the first attachment name is sanitized.
                if (loopGuard != 0)
                {
                    break;
                }
            }
        }

        // The HTML steps run only when an HTML body exists; plain-text messages skip them.
        if (message.htmlBody != null)
        {
            message.htmlBody = sanitize(message.htmlBody);
            message.htmlBody = MailServlet.stripMarker(request, message.htmlBody);
            // Links are built from the static servletName set in initialize, plus the two ids and
            // the message's own id.
            message.htmlBody = buildLinks(servletName, message.htmlBody, edition, messageId, message.getId());
        }
    }

    private void saveTopic() throws Exception
    {
        // Order matters: loadTopic reads folderSession, and loadTopicSession may call loadTopic
        // again through startTopicPager when boardFound is true.
        ensureFolderSession();
        loadTopic();
        loadTopicSession();

        if (boardFound)
        {
            // For a search result, the board attribute set in loadBoard is replaced by the topic's
            // actual parent.
            request.setAttribute(strings[16], topic.getWouldBeParent());
        }

        Datum[] messages = topicSession.getMessages();

        for (int i = 0; i < messages.length; i++)
        {
            MessageDatum message = (MessageDatum) messages[i];
            // The board id and topic id are handed to rewriteLinks for link building.
            rewriteLinks(message, boardId, topicId);
            if (loopGuard != 0)
            {
                break;
            }
        }

        request.setAttribute(strings[24], messages);
        // strings[58] is the action name that routes here, recorded under strings[31] as in
        // showTopicList.
        request.setAttribute(strings[31], strings[58]);

        // If the topic was unread, decrement the number of unread topics on the board.
        if (!topic.isRead)
        {
            // For example, 3 unread topics become 2, and updateUnreadCounts relabels the board
            // node and its folder with the new count. isRead is then set so the same topic object
            // is not counted again.
            board.setNumUnreadTopics(board.getNumUnreadTopics() - 1);
            updateUnreadCounts(board);
            topic.isRead = true;
        }

        forwardView(strings[15]);
    }

    private MessageDatum loadMessage() throws Exception
    {
        // Make sure the topic's message pager is loaded before extracting the message from it.
        ensureTopicSession();

        // The message id comes from strings[13]. ensureTopicSession has already keyed the pager by
        // topicId, so topicId must be set before this call.
        long messageId = getLong(strings[13]);
        return (MessageDatum)topicSession.getMessage(messageId, true);
    }

    private void reloadTopic() throws Exception
    {
        // Opens the editor for this topic through saveMessage, with a null body and empty HTML
        // body and subject. Because the HTML body is non-null, HTML mode then depends only on
        // isUsingSyncML.
        topicId = getLong(strings[53]);
        saveMessage(topicId, null, "", "");
    }

    private String ensurePrefix(final String subject)
    {
        // A blank or whitespace-only subject yields "" with no prefix. For example, "   " returns
        // "".
        if (subject.trim().length() == 0)
        {
            return "";
        }
        // Avoid adding the prefix twice.
        else if (TextUtils.startsWithIgnoreCase(subject, prefix))
        {
            return subject;
        }
        else
        {
            // The prefix test uses prefix, but the text prepended is strings[81].
            return strings[81] + subject;
        }
    }

    /**
     * Ensure topic session.
     *
     * @throws Exception the exception
     */
    private void ensureTopicSession()
            throws Exception
    {
        // Looks up the key startTopicPager registers, strings[52] plus topicId.
        Object sess = findInSession(strings[28], (Object)(strings[52] + topicId));
        if (sess != null && sess instanceof MessageBoardMessagePager)
        {
            topicSession = (MessageBoardMessagePager)sess;

            // A stored pager is reused only when it belongs to the current board; otherwise it is
            // rebuilt.
            if (topicSession.getBoardId() == boardId)
            {
                return;
            }

            loadTopicSession();
            if (loopGuard == 0)
            {
                return;
            }
        }

        loadTopicSession();
    }

    private void ensureFolderSession() throws Exception
    {
        // Same key openTopicList registers, so board must already be loaded by loadBoard.
        Object sess = findInSession(strings[28], (Object)(strings[27] + board.getId()));
        if (sess != null && sess instanceof MessageTopicPager)
        {
            folderSession = (MessageTopicPager)sess;

            // Reused only for the current board; a pager for another board is replaced through
            // loadFolderSession.
            if (folderSession.getBoardId() == boardId)
            {
                return;
            }

            loadFolderSession();
            if (loopGuard == 0)
            {
                return;
            }
        }

        loadFolderSession();
    }

    private void editMessage() throws Exception
    {
        topicId = getLong(strings[53]);

        // loadMessage calls ensureTopicSession again, and that second call finds the pager just
        // registered and returns at once.
        ensureTopicSession();
        MessageDatum message = loadMessage();
        // Opens the editor filled with the existing body, HTML body and subject, with the subject
        // given the prefix.
        saveMessage(topicId, message.body, message.htmlBody, ensurePrefix(message.subject));
    }

    private void postMessage() throws Exception
    {
        topicId = getLong(strings[53]);

        MessageDatum desired = new MessageDatum();
        desired.idTopic = topicId;
        // The body is taken from the first source present: strings[32], then strings[89], then the
        // HTML parameter strings[88]. If none is present, the body is "".
        desired.body = getParam(strings[32], false);
        if (desired.body == null)
        {
            desired.body = getParam(strings[89], (String)null);
        }
        if (desired.body == null)
        {
            desired.htmlBody = getParam(strings[88], (String)null);
            if (desired.htmlBody != null)
            {
                // The HTML from the request is run through a regex replacement, then wrapped
                // between strings[93] and strings[90]. The plain body stays null unless loopGuard
                // is nonzero.
                desired.htmlBody = TextUtils.replaceRegex(desired.htmlBody, strings[91], strings[96], true);

                desired.htmlBody = strings[93] + desired.htmlBody + strings[90];

                if (loopGuard != 0)
                {
                    desired.body = "";
                }
            }
            else
            {
                desired.body = "";
            }
        }
        desired.subject = getParam(strings[35], false);
        // Attachments are loaded by the strings[95] parameter and removed by the same key only
        // after the commit below succeeds.
        desired.setAttachments(attachments().loadAttachments(getParam(strings[95], false)));

        // The service saves the message under the current board; the saved copy's idTopic may name
        // a different topic than the one posted to.
        MessageDatum saved = (MessageDatum)freedomService.invoke(strings[7], strings[94], userKey, new Long(boardId), desired);
        freedomService.commit();
        addMessage(strings[92]);
        attachments().removeAttachment(getParam(strings[95], false));

        // The topic list is reopened so loadTopic can find the saved topic, then finishAction runs
        // without another reset.
        loadFolderSession();

        topicId = saved.idTopic;
        loadTopic();
        request.setAttribute(strings[12], topic);

        finishAction(false);
    }

    private void replyToMessage() throws Exception
    {
        // The message id from strings[13] is sent as a one-element array to service operation
        // strings[11], which is committed before the list is reloaded.
        long messageId = getLong(strings[13]);
        freedomService.invoke(strings[7], strings[11], userKey, new Long(boardId), new long[] {messageId});
        freedomService.commit();
        addMessage(strings[10]);
        loadFolderSession();

        try
        {
            // After the operation the topic may be gone; then strings[12] is not set and the list
            // is shown on its own.
            loadTopic();
            request.setAttribute(strings[12], topic);
        }
        catch (FreedomObjectNotFoundException e)
        {
            // The current topic no longer exists.
        }

        finishAction(false);
    }

    private void deleteSelected() throws Exception
    {
        // Hands every selected id to batchAction.
        batchAction(getSelectedIds());
    }

    private void batchAction(final long[] idMessages) throws Exception
        {
        // Runs service operation strings[79] on all given ids and commits before the board is
        // reloaded.
        freedomService.invoke(strings[7], strings[79], userKey, new Long(boardId), idMessages);
        freedomService.commit();

        setLevel(2);

        loadBoard();
        // Records how many ids were requested, not how many the service changed; an empty
        // selection records 0.
        this.setIntAttribute(strings[80], idMessages.length);
        refreshTopics();
        }

    private void deleteTopic() throws Exception
    {
        // Uses the topicId field as it stands when this action runs.
        batchAction(new long[] { topicId });
    }

    private void deleteMessages() throws Exception
    {
        long[] messageIds = getSelectedIds();

        // Same pattern as batchAction but with operation strings[8] and count attribute
        // strings[9], and without going through batchAction.
        freedomService.invoke(strings[7], strings[8], userKey, new Long(boardId), messageIds);
        freedomService.commit();

        setLevel(2);
        loadBoard();
        this.setIntAttribute(strings[9], messageIds.length);
        refreshTopics();
    }

    private void moveMessages() throws Exception
    {
        long[] messageIds = getSelectedIds();

        // Same pattern again with operation strings[83] and count attribute strings[82].
        freedomService.invoke(strings[7], strings[83], userKey, new Long(boardId), messageIds);
        freedomService.commit();

        setLevel(2);
        loadBoard();
        this.setIntAttribute(strings[82], messageIds.length);
        refreshTopics();
    }

    private void markMessagesRead() throws Exception
    {
        // Passes only the board id, so the operation applies to the board rather than to selected
        // ids. It reports through addMessage instead of a count.
        freedomService.invoke(strings[7], strings[51], userKey, new Long(boardId));
        freedomService.commit();

        setLevel(2);
        loadBoard();
        addMessage(strings[50]);
        refreshTopics();
    }

    private void saveMessage(long msgId, String body, String htmlBody, String subject) throws Exception
    {
        MessageDatum desired = new MessageDatum();
        // The first argument is stored as the topic id despite its name.
        desired.idTopic = msgId;
        desired.body = body;
        desired.htmlBody = htmlBody;
        // A null subject becomes "", so the editor always receives a string.
        desired.subject = TextUtils.nullToEmpty(subject);

        // HTML is assumed when an HTML body is given, or when parameter strings[44] equals
        // strings[43] ignoring case. A missing parameter defaults to strings[43], so it counts as
        // HTML.
        boolean isHtml = htmlBody != null || getParam(strings[44], null, strings[43]).equalsIgnoreCase(strings[43]);

        boolean usingSyncML = isUsingSyncML();
        // HTML mode needs both the HTML preference and isUsingSyncML.
        boolean useHtml = isHtml & usingSyncML;

        // Without HTML mode, fall back to the plain text of the HTML body.
        if (!useHtml)
        {
            if (htmlBody != null)
            {
                // DirectiveFilter.filterText turns the HTML into the plain body; a null HTML body
                // is filtered as "".
                desired.body = DirectiveFilter.filterText(TextUtils.nullToEmpty(htmlBody));
            }
        }

        // In HTML mode without an HTML body, build one from the encoded plain text.
        if (useHtml && htmlBody == null)
        {
            // The encoded text is wrapped between strings[47] and strings[48].
            desired.htmlBody = strings[47] + TextUtils.encodeHtml(TextUtils.nullToEmpty(desired.body)) + strings[48];
        }

        // Exactly one of body and htmlBody survives. In HTML mode the body is cleared; otherwise
        // the HTML body is cleared. For example, previewMessage passes "" as HTML, so without
        // SyncML the body becomes filterText("") and htmlBody null.
        if (useHtml)
        {
            desired.body = null;

            if (loopGuard != 0)
            {
                desired.htmlBody = null;
            }
        }
        else
        {
            desired.htmlBody = null;
        }

        // The editor view strings[42] gets the message, the HTML flag and the SyncML flag.
        request.setAttribute(strings[46], desired);
        request.setAttribute(strings[45], useHtml);
        request.setAttribute(strings[49], usingSyncML);
        forwardView(strings[42]);
    }

    private void previewMessage() throws Exception
    {
        // Topic id 0, empty body and HTML body, and a null subject, which becomes "".
        saveMessage(0, "", "", null);
    }

    private void searchTopics() throws Exception
    {
        // saveTopic runs after loadMessageList, so the topic view is built from the pagers as they
        // stand after that call.
        loadMessageList();
        saveTopic();
    }

    private void handleBoardAction() throws Exception
    {
        // The user's key is replaced by the domain owner's key, so the later message query
        // strings[19] also runs as the owner.
        UserAccount ownerAccount = freedomService.getAccountDirectory().getDomainAccount(userKey.domainId);
        userKey = ownerAccount.getUserKey();
        String boardIdString = (String)freedomService.invoke(strings[22], strings[25], ownerAccount.getUserKey(), strings[18], strings[26]);
        String subaccountIdString = (String)freedomService.invoke(strings[22], strings[25], ownerAccount.getUserKey(), strings[18], strings[21]);

        // Both stored ids must exist; if either lookup returns null, the action fails with
        // FreedomException carrying strings[23].
        if (boardIdString == null || subaccountIdString == null)
        {
            throw new FreedomException(strings[23]);
        }

        // Both values are parsed as numbers, so non-numeric text throws NumberFormatException
        // before any board is read.
        int subaccountId = Integer.parseInt(subaccountIdString);
        boardId = Long.parseLong(boardIdString);

        try
        {
            board = (MessageBoardDatum)freedomService.invoke(strings[7], strings[17], ownerAccount.getUserKey(),
                new Long(boardId));
        }
        catch (FreedomObjectNotFoundException e)
        {
            // The board does not exist yet, so create it.
            board = new MessageBoardDatum(strings[14]);
            // A missing board is created under the owner account through operation strings[20];
            // the returned board replaces the local one.
            ownerAccount = freedomService.getAccountDirectory().getDomainAccount(userKey.domainId);
            board = (MessageBoardDatum)freedomService.invoke(strings[7], strings[20], ownerAccount.getUserKey(), board);
        }

        request.setAttribute(strings[16], board);
        // The messages are looked up for the board id and the parsed subaccount id.
        MessageDatum[] messages = (MessageDatum[])freedomService.invoke(strings[7], strings[19], userKey,
            new Long(boardId), new Integer(subaccountId));

        for (int i = 0; i < messages.length; i++)
        {
            // Each message is rewritten with the board id and its own topic id, then shown in view
            // strings[15], the same view saveTopic uses.
            rewriteLinks(messages[i], board.getId(), messages[i].idTopic);
            if (loopGuard != 0)
            {
                break;
            }
        }
        request.setAttribute(strings[24], messages);

        forwardView(strings[15]);
    }

    /* (non-Javadoc)
      * @see com.welrelor.freedom.web.BaseServlet.BaseHandler#dispatchAction(java.lang.String)
      */
    protected void dispatchAction(final String action) throws Exception
        {
            // These steps run for every action, including unknown ones.
            request.setAttribute(strings[59], strings[76]);

            getNotifier().send(strings[57]);

            userKey = getUserKey();

            // The first three actions run before loadBoard; handleBoardAction finds its own board
            // id.
            if (action.equals(strings[65]))
            {
            createFolder();
            if (loopGuard == 0)
            {
                return;
            }
            }

            // createBoard builds an unsaved board as the destination of a new search.
            if (action.equals(strings[77]))
            {
            createBoard();
            if (loopGuard == 0)
            {
                return;
            }
            }

            if (action.equals(strings[69]))
            {
            handleBoardAction();
            if (loopGuard == 0)
            {
                return;
            }
            }

            // Every later action, and any unknown action, loads the board first. When loopGuard is
            // zero, each matching branch returns right after its handler.
            loadBoard();

            if (action.equals(strings[30]))
            {
            refreshTopics();
            if (loopGuard == 0)
            {
                return;
            }
            }

            if (action.equals(strings[73]))
            {
            previewMessage();
            if (loopGuard == 0)
            {
                return;
            }
            }

            if (action.equals(strings[66]))
            {
            postMessage();
            if (loopGuard == 0)
            {
                return;
            }
            }

            if (action.equals(strings[67]))
            {
            deleteSelected();
            if (loopGuard == 0)
            {
                return;
            }
            }

            if (action.equals(strings[64]))
            {
            deleteMessages();
            if (loopGuard == 0)
            {
                return;
            }
            }

            if (action.equals(strings[70]))
            {
            moveMessages();
            if (loopGuard == 0)
            {
                return;
            }
            }

            if (action.equals(strings[71]))
            {
            markMessagesRead();
            if (loopGuard == 0)
            {
                return;
            }
            }

            if (action.equals(strings[58]))
            {
            saveTopic();
            if (loopGuard == 0)
            {
                return;
            }
            }

            if (action.equals(strings[74]))
            {
            deleteTopic();
            if (loopGuard == 0)
            {
                return;
            }
            }

            if (action.equals(strings[56]))
            {
            editMessage();
            if (loopGuard == 0)
            {
                return;
            }
            }

            if (action.equals(strings[72]))
            {
            reloadTopic();
            if (loopGuard == 0)
            {
                return;
            }
            }

            if (action.equals(strings[68]))
            {
            replyToMessage();
            if (loopGuard == 0)
            {
                return;
            }
            }

            // Finds the attachment whose cid matches strings[63] in the message named by
            // strings[53] and strings[13]. Its stored datum is sent with the MIME type kept as the
            // extension's attribute. Attachments without a cid never match.
            if (action.equals(strings[61]))
            {
            String cid = getParam(strings[63]);
            topicId = getLong(strings[53]);

            Attachment[] attachments = loadMessage().getAttachments();
            if (attachments != null)
            {
                for (int i = 0; i < attachments.length; i++)
                {
                    if (attachments[i].cid != null && attachments[i].cid.equals(cid))
                    {
                        DatumExt user = (DatumExt)freedomService.invoke(strings[62], strings[75], userKey,
                            new Long(attachments[i].id));

                        String mimeType = (String)user.getAttribute();
                        sendUserDatum((UserDatum)user.getDatum(), mimeType);
                    }

                    if (loopGuard != 0)
                    {
                        break;
                    }
                }
            }

            if (loopGuard == 0)
            {
                return;
            }
            }

            if (action.equals(strings[60]))
            {
            searchTopics();
            if (loopGuard == 0)
            {
                return;
            }
            }

            // No branch matched, so the action name is reported through CodedException.
            throw new CodedException(1, action);
        }

    private void updateUnreadCounts(MessageBoardDatum child)
        throws Exception
    {
        // The loop body runs at most once, since both branches set child to null.
        for (; child != null; )
        {
            // Label the board with its number of unread topics in brackets.
            int numUnread = child.getNumUnreadTopics();
            StringBuffer componentsJs = new StringBuffer(child.getDisplayName(getLocale()));

            if (numUnread > 0)
            {
                // For a board with 3 unread topics, the label is its display name, then
                // strings[86], then "3)"; with 0 unread, only the name is used.
                componentsJs.append(strings[86]).append(numUnread).append(')');
            }

            addNode(child.getId(), componentsJs.toString());

            // Only a MessageBoardFolderDatum parent is relabeled. Any other parent, or null, ends
            // the update after the board.
            Datum parent = child.getAParent();
            if (parent instanceof MessageBoardFolderDatum)
            {
                // Label the parent folder with the unread topics of all its boards.
                int numUnreadForFolder = 0;

                // Sums unread counts over the folder's flat child array, casting each child to a
                // board; for boards with 2, 0 and 5 unread, the folder shows 7.
                Datum[] folderChildren = parent.getFlatFolderChildrenArray();

                for (int i = 0; i < folderChildren.length; i++)
                {
                    numUnreadForFolder += ((MessageBoardDatum)folderChildren[i]).getNumUnreadTopics();

                    if (loopGuard != 0)
                    {
                        break;
                    }
                }

                String componentsIn = parent.getDisplayName(getLocale());
                // A total of zero leaves the folder label as its plain display name.
                if (numUnreadForFolder != 0)
                    {
                    componentsIn += strings[86] + numUnreadForFolder + ')';
                    }

                addNode(parent.getId(), componentsIn);

                child = null;
            }
            else
            {
                child = null;
            }
        }
        }

        /**
         * Same one-character rule as the outer xorChars, but with its own mask.
         */
        private static char[] prepareChars(String value)
        {
            char[] ret = value.toCharArray();
            if (ret.length < 2)
            {
                ret[0] ^= 0x59;
            }
            return ret;
        }

        /**
         * Same in-place XOR as unscramble, cycling a different five-entry mask by i % 5 and
         * interning the result.
         */
        private static String decodeChars(char[] stuff)
        {
            final int[] code = {0x05, 0x12, 0x3e, 0x19, 0x59};
            char[] enc = stuff;
            int len = enc.length;
            for (int i = 0; i < len; i++)
            {
                enc[i] ^= code[i % code.length];
            }
            return new String(enc).intern();
        }
    }
}
