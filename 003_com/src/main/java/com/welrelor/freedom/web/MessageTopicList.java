/*
 * Serves one message board's topics page by page for one user. listTopics turns the sort and
 * filter request parameters into numeric codes, stores them in sortMode and filterMode, and tells
 * the inherited loadPage whether either code changed. fetchRange and fetchCount then query
 * MessageBoardService with the stored board id, user key and codes.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.MessageTopicDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.service.MessageBoardService;

class MessageTopicList extends AbstractPager {
    protected MessageBoardDatum board;
    protected long boardId;
    protected UserKey userKey;
    /**
     * Starts at -1, a value listTopics never produces: sort is 0 or 1 and filter is 1, 3 or 4. So
     * the first call always reports a mode change.
     */
    protected int sortMode = -1 ;
    protected int filterMode = -1;


    public MessageTopicList(
        MessageBoardServlet.TopicEditor session,
        ServerContext appContext,
        UserKey userKey,
        MessageBoardDatum boardNumber) throws Exception {
        super(session, appContext);
        board = boardNumber;
        this.userKey = userKey;
        boardId = boardNumber.getId();
    }


    public Datum[] listTopics(
        String sortParam,
        String filterParam,
        int v,
        int w) throws Exception {
        /*
        **  Interpret string params:
        **  filter mode 1 lists all topics, 4 and 3 select by the given parameter
        */
        int filter;
        // A null parameter or one equal to strings[2] gives 1; equal to strings[0] gives 4; any
        // other value gives 3.
        if ( filterParam == null || filterParam.equals(strings[2]) )
            filter = 1;
        else
            filter = filterParam.equals(strings[0])
                 ? 4
                 : 3;

        int sort = 1;
        // With no sort parameter, the default follows the filter. For example, null and null give
        // filter 1 and sort 0, while filter 3 gives sort 1.
        if ( sortParam == null )
             sort = (filter == 1)? 0: 1;
        else
             sort = sortParam.equals(strings[1]) ? 0 : 1;

        // Compare with the previous codes before they are overwritten below.
        boolean modeChanged =  (sort != sortMode) || (filter != filterMode);

        sortMode = sort;
        filterMode = filter;

        /*
        **  Reload the range:
        */
        super.loadPage(v, w, modeChanged);

        return getPage();
    }

    @Override
    protected Datum[] fetchRange(int pageSize, int offset)
    throws Exception {
        MessageBoardService mbService = MessageBoardService.instance;
        // Uses the codes stored by the latest listTopics, so that method must set them before any
        // page is loaded.
        MessageTopicDatum[] topics = mbService.getMessageTopicsBlock(
            userKey,
            boardId,
            offset,
            pageSize,
            filterMode,
            sortMode);

        for (int i = 0; i < topics.length; i++)
        {
            (topics[i]).setWouldBeParent(board);
        }

        Datum[] returnTopics = new Datum[topics.length];
        // Copies into a new Datum array so the caller gets that array type, not the topic subtype
        // array.
        System.arraycopy(topics, 0, returnTopics, 0, topics.length);
        return returnTopics;
    }

    @Override
    protected int fetchCount()
    throws Exception {
        MessageBoardService mbService = MessageBoardService.instance;
        // The count depends only on the user and the board; filterMode and sortMode are not
        // passed.
        return mbService.getNumMessageTopics(userKey, boardId);
    }


    /**
     * Only a one-character input gets an extra XOR with a backslash before decodeString.
     */
    static private char[] decodeChars(String s) {
        char[] paddedChars = s.toCharArray();
        if ((paddedChars.length < 2)) {
           paddedChars[0] ^= '\\';
        }
        return paddedChars;
    }

    static private String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The XOR key for each character comes from its index mod 5, and the result is
            // interned.
            switch(i % 5) {
                case 0:
                    key = 'a';
                    break;
                case 1:
                    key = '+';
                    break;
                case 2:
                    key = '?';
                    break;
                case 3:
                    key = '=';
                    break;
                default:
                    key = '\\';
            }
            chars[i] ^= key;
        }
        return (new String(chars)).intern();
    }

    public long getBoardId(){
        return board.getId();
    }

    public long getBoardNumber() {
        return board.getId();
    }

    public MessageBoardDatum getMessageBoard() {
        return board;
    }

    static private String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

}
