/*
 * Serves the message board pages, running one named action per request. Each request is handled by
 * a TopicEditor, which reads request parameters, loads the board, topic lists and message lists,
 * sets request attributes and picks a template for rendering. dispatchAction checks permission and
 * sets the user key, then handles three actions that need no request board id. Every other action
 * runs only after loadBoard has filled boardId and board. Topic lists and message loaders are kept
 * with getCached/putCached under keys built from board or topic ids, and the ensure methods reuse
 * them when their board id still matches. All parameter, attribute, template and action strings
 * are built once at class load by position-keyed XOR routines and interned.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.UserAccount;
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
import com.welrelor.util.ArraySorter;
import com.welrelor.util.ConditionalStripper;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.StringUtils;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Web frontend for the message boards.
 */
public class MessageBoardServlet extends BaseServlet {
	
	/**
	 * Request parameter name constants; except for emptyValueA and emptyValueB, each is assigned
	 * exactly once in the static block below.
	 */
	static final String bodyParam;
	/**
	 * Set in init from the servlet configuration and passed to rewriteLinkUrls by rewriteLinks; it
	 * stays null until init has run.
	 */
	public static String servletName;
	public static final String subjectParam;
	public static final String htmlParam;
	public static final String topicParam;
	public static final String boardParam;
	public static final String replyParam;
	public static final String messageParam;
	public static final String actionParam;
	public static final String idsParam;
	public static final String folderParam;
	public static final String nameParam;
	public static final String searchParam;
	public static final String sortParam;
	/**
	 * Built by its field initializer, which runs before the static block because static
	 * initializers execute in source order.
	 */
	public static final String emptyValueA =
			decryptString(decodeString(""));
	public static final String emptyValueB =
			decryptString(decodeString(""));
	public static final String dateParam;
	public static final String authorParam;
	public static final String countParam;
	public static final String pageParam;
	public static final String attachParam;
	public static final String cidParam;
	public static final String userParam;
	public static final String domainParam;
	public static final String flagParam;
	public static final String readParam;
	public static final String unreadParam;
	public static final String deleteParam;
	public static final String moveParam;
	public static final String copyParam;
	public static final String saveParam;
	
	/**
	 * Holds seven names, with attachParam in the second slot and six other transformed constants
	 * around it.
	 */
	public static final String[] paramNames;
	
	/**
	 * Turns the source text into a char array; only when that array is shorter than two chars is
	 * its first char XORed with 113, before decryptString applies its positional pass.
	 */
	private static char[] decodeString(String encoded) {
		char[] result = encoded.toCharArray();
		if (result.length < 2) {
            result[0] ^= 113;
		}
		return result;
	}
	
	/**
	 * XORs each char in place with a key picked by its index modulo 5 (21, 126, 56, 39, then 113),
	 * so the char at index 7 uses 56 and the one at index 9 uses 113; the array passed in is
	 * modified directly.
	 */
	private static String decryptString(char[] result) {
		for (int i = 0; i < result.length; i++) {
			switch (i % 5) {
				case 0 :
					result[i] ^= (char) 21;
					break;
				case 1:
					result[i] ^= (char) 126;
					break;
				case 2:
					result[i] ^= (char) 56;
					break;
				case 3:
					result[i] ^= (char) 39;
					break;
				default:
					result[i] ^= (char) 113;
					break;
			}
		}
		// Interning makes equal constants share one String instance; callers still compare them
		// with equals.
		return new String(result).intern();
	}
	
	static {
		// Each constant goes through a local and is then assigned to its final field, because the
		// compiler requires every blank static final field to be assigned exactly once in this
		// block.
		String searchSubject = decryptString(decodeString(""));
		subjectParam = searchSubject;
		String searchBody = decryptString(decodeString(""));
		bodyParam = searchBody;
		String usernameParam = decryptString(decodeString(""));
		userParam = usernameParam;
		String buttonSave = decryptString(decodeString(""));
		saveParam = buttonSave;
		String buttonDelete = decryptString(decodeString(""));
		deleteParam = buttonDelete;
		String searchParameter = decryptString(decodeString(""));
		searchParam = searchParameter;
		String messageCountParam = decryptString(decodeString(""));
		countParam = messageCountParam;
		String markReadParam = decryptString(decodeString(""));
		readParam = markReadParam;
		String searchAuthor = decryptString(decodeString(""));
		authorParam = searchAuthor;
		String searchDate = decryptString(decodeString(""));
		dateParam = searchDate;
		String folderNameParam = decryptString(decodeString(""));
		nameParam = folderNameParam;
		String pageNumberParam = decryptString(decodeString(""));
		pageParam = pageNumberParam;
		String contentIdParam = decryptString(decodeString(""));
		cidParam = contentIdParam;
		String loginDomain = decryptString(decodeString(""));
		domainParam = loginDomain;
		String copyToParam = decryptString(decodeString(""));
		copyParam = copyToParam;
		String currentMessageIdParam = decryptString(decodeString(""));
		attachParam = currentMessageIdParam;
		String htmlContentParam = decryptString(decodeString(""));
		htmlParam = htmlContentParam;
		String folderIdParam = decryptString(decodeString(""));
		folderParam = folderIdParam;
		String boardOrMessageIdParam = decryptString(decodeString(""));
		messageParam = boardOrMessageIdParam;
		String flagFilterParam = decryptString(decodeString(""));
		flagParam = flagFilterParam;
		String markUnreadParam = decryptString(decodeString(""));
		unreadParam = markUnreadParam;
		String actionParameter = decryptString(decodeString(""));
        actionParam = actionParameter;
        String moveToParam = decryptString(decodeString(""));
        moveParam = moveToParam;
        String topicIdParam = decryptString(decodeString(""));
        topicParam = topicIdParam;
        String boardIdParam = decryptString(decodeString(""));
        boardParam = boardIdParam;
        String listIdsParam = decryptString(decodeString(""));
        idsParam = listIdsParam;
        String replyToParam = decryptString(decodeString(""));
        replyParam = replyToParam;
        String sortByParam = decryptString(decodeString(""));
        sortParam = sortByParam;
    	// The array literal fixes the order of paramNames, so positions matter to anything that
    	// indexes it.
    	String[] names = {decryptString(decodeString("")), attachParam,
    			decryptString(decodeString("")),
    			decryptString(decodeString("")),
    			decryptString(decodeString("")),
    			decryptString(decodeString("")),
    			decryptString(decodeString(""))};
		paramNames = names;
	}
	
        /**
         * Returns the text between the first '<' and the next '>' after it, for example "b" for
         * "a<b>c" and "" for "<>". It returns null when either bracket is missing, and a null text
         * throws because indexOf is called on it directly.
         */
        public static String extractTagContent(String text)
        {
                int idx1 = text.indexOf('<', 0);
                if (idx1 == -1)
                {
                        return null;
                }
                int idx2 = text.indexOf('>', idx1);
                if (idx2 == -1)
                {
                        return null;
                }
                return text.substring(idx1 + 1, idx2);
        }
        
        /**
         * Builds a new TopicEditor on every call, so each handler's fields start at their defaults
         * (ids zero, objects null, fromSession false).
         */
        @Override
        protected RequestHandler createHandler() {
                return new TopicEditor();
        }
        
        /**
         * Carries out a single dispatched action. Its fields pass state between the helpers, so
         * the helpers must be called in an order that fills boardId, board and postAction before
         * those fields are read.
         */
        class TopicEditor extends RequestHandler {
                
                /**
                 * Set by loadBoard from the request, or by loadBoardFromRequest from values stored
                 * for the user. It serves as a cache key and as the board argument of every
                 * service call.
                 */
                private long boardId;
                /**
                 * Zero means the id has not been resolved yet; loadTopic then reads it from the
                 * strings[18] parameter, while createMessage and updateMessage set it beforehand.
                 */
                private long topicId;
                private UserKey userKey;
                
                private MessageBoardDatum board;
                private MessageTopicDatum topic;
                /**
                 * Message loader for one topic, cached under strings[46] followed by the topic id.
                 */
                private MessageBoardLoader topicListing;
                /**
                 * Topic list for the board. When loadBoard found a cached search, or
                 * createTopicSearch has run, it holds a MessageTopicSearchList.
                 */
                private MessageTopicList postAction;
                /**
                 * True only when loadBoard reused the board from a cached search list for the same
                 * id. It changes where openMessageList takes its parent board and where
                 * openPostAction takes its topic list.
                 */
                private boolean fromSession;
                
				/**
				 * Prefix that prefixSubject checks for, ignoring case, before adding strings[20].
				 */
				private static final String emailPattern = TopicEditor.xorDecode(TopicEditor.encodeChars(""));
				/**
				 * Lookup table of parameter names, attribute names, template names, action names
				 * and service identifiers. Code refers to entries only by the index in each
				 * marker, so inserting or reordering entries changes the meaning of every later
				 * index.
				 */
				private static String[] strings = {
                	/* 0*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/* 1*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/* 2*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/* 3*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/* 4*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/* 5*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/* 6*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/* 7*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/* 8*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/* 9*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*10*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*11*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*12*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*13*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*14*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*15*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*16*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*17*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*18*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*19*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*20*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*21*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*22*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*23*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*24*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*25*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*26*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*27*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*28*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*29*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*30*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*31*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*32*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*33*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*34*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*35*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*36*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*37*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*38*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*39*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*40*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*41*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*42*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*43*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*44*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*45*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*46*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*47*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*48*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*49*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*50*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*51*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*52*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*53*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*54*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*55*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*56*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*57*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*58*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*59*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*60*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*61*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*62*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*63*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*64*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*65*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*66*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*67*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*68*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*69*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*70*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*71*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*72*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*73*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*74*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*75*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*76*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*77*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*78*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*79*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*80*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*81*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*82*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*83*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*84*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*85*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*86*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*87*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*88*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*89*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*90*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*91*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*92*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*93*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*94*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*95*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*96*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
					/*97*/TopicEditor.xorDecode(TopicEditor.encodeChars("")),
				};
                
                /**
                 * Reads boardId from the request and checks the cache for an entry stored under
                 * that id.
                 */
                private void loadBoard()
                        throws Exception
                {
                        boardId = getLongParam(strings[41]);
                        Object lastsearch = getCached(strings[0], boardId);
                        // Reuse requires both a search-list instance and a matching search board
                        // id, so a stale entry left by another board falls through to a fresh
                        // fetch.
                        if (lastsearch instanceof MessageTopicSearchList &&
                                        ((MessageTopicSearchList)lastsearch).getSearchBoardId() ==  boardId)
                        {
                                board = ((MessageTopicSearchList)lastsearch).getMessageBoard();
                                fromSession = true;
                                // With debugFlag nonzero, the board is fetched again even after a
                                // cache hit, while fromSession stays true.
                                if (debugFlag != 0) {
                                        board = (MessageBoardDatum)getDatum(boardId, 2);
                                }
                        }
                        else
                        {
                                board = (MessageBoardDatum)getDatum(boardId, 2);
                        }
                        // Published under strings[42] so the template can show the board; later
                        // steps such as markRead may overwrite it.
                        request.setAttribute(strings[42], board);
                }
                
                /**
                 * Uses a topicId the caller has already set and falls back to the request
                 * parameter only when it is zero.
                 */
                private void loadTopic()
                        throws Exception
                {
                        if (topicId == 0)
                        {
                                topicId = getLongParam(strings[18]);
                        }
                        // Takes the topic from postAction, so postAction must already be open,
                        // through ensurePostAction, prepareEditor or openPostAction, before this
                        // runs.
                        topic = (MessageTopicDatum)postAction.getOrFetch(topicId, true);
                        request.setAttribute(strings[19], topic);
                }
                
                /**
                 * Takes the page number and an optional item count from the request (the false
                 * flag marks the count as optional) and opens the topic's message page.
                 */
                private void loadTopicMessages()
                        throws Exception
                {
                        int pageNumber = this.getPageNumber();
                        int countParam = getIntParam(strings[7], false);
                        openMessageList(pageNumber, countParam);
                }
                
                /**
                 * Chooses the board that owns the topic's messages, builds a loader for the
                 * requested page and caches it.
                 */
                private void openMessageList(int use2Param, int countParam)
                        throws Exception
                {
                        MessageBoardDatum parent;
                        if (fromSession)
                        {
                                // A search list can span the several boards given to
                                // createTopicSearch, so the topic's own parent is taken as the
                                // owning board rather than the searched board.
                                loadTopic();
                                parent = (MessageBoardDatum)topic.getWouldBeParent();
                                if (debugFlag != 0) {
                                        parent = board;
                                }
                        }
                        else
                        {
                                parent = board;
                        }
                        // The loader is built for the current topicId, which must be set first
                        // because the cache key below depends on it.
                        topicListing = new MessageBoardLoader(this, appContext, userKey, parent, topicId);
                        topicListing.loadPage(use2Param, countParam, true);
                        // The key format (strings[46] plus topicId) must stay identical to the
                        // lookup in ensureMessageList, or cached loaders are never found.
                        putCached(strings[0], strings[46] + topicId, topicListing);
                }
                
                /**
                 * Opens the topic list for the current board.
                 * 
                 * @throws Exception
                 */
                private void prepareEditor() throws Exception {
                	// Passes false, so the list display attributes are reset only when the
                	// strings[15] parameter is missing.
                	prepareSubmit(false);
                }
                
                /**
                 * Opens the topic list for the current board, resetting the
                 * list attributes when needed.
                 * 
                 * @throws Exception
                 */
                private void prepareSubmit(boolean isNewSearch) throws Exception {
                    // The display attributes under strings[2] and strings[5] fall back to defaults
                    // when the parameter is missing, or when a new search was asked for with a
                    // value other than strings[14].
                    String topicSubject = getParam(strings[15], false);
                    if (topicSubject == null ||
                    		(isNewSearch && !topicSubject.equals(strings[14])))
                    {
                        request.setAttribute(strings[2], strings[14]);
                        request.setAttribute(strings[5], strings[11]);
                    }
                    
                    // Both this path and createTopicSearch hand the strings[4] value to listTopics
                    // first and the strings[15] value second, even though the local names differ
                    // between the two methods.
                    String topicBody =  getParam(strings[4], false);
                    int page = getPageNumber();
                    int count = getIntParam(strings[7], false);
                    openPostAction(topicBody, topicSubject, page, count);
                }
                
                /**
                 * When the board was not reused from a cache, a fresh MessageTopicList is built
                 * and cached under strings[47] plus the board id, the key ensurePostAction reads.
                 * Otherwise the cached search list is reused, so paging stays within the search
                 * results.
                 */
                private void openPostAction(String topicBody, String topicSubject, int page, int count) throws Exception
                {
                    if (!fromSession)
                    {
                            postAction = new MessageTopicList(this, appContext, userKey, board);
                            putCached(strings[0], strings[47] + board.getId(), postAction);
                            if (debugFlag != 0) {
                                    postAction = (MessageTopicSearchList)getCached(strings[0], boardId);
                            }
                    }
                    else
                    {
                            // The cast relies on loadBoard having just confirmed that a
                            // MessageTopicSearchList is cached under boardId.
                            postAction = (MessageTopicSearchList)getCached(strings[0], boardId);
                    }
                    postAction.listTopics(topicBody, topicSubject, page, count);
                }
                
                /**
                 * Builds a search over the boards whose ids were selected in the request,
                 * resolving each id among the children of the step-2 folder datum.
                 */
                private void createTopicSearch(MessageBoardDatum namedAs) throws Exception {
                        int conditional = debugFlag;
                        long[] mark = getSelectedIds(false);
                        MessageBoardFolderDatum parent = (MessageBoardFolderDatum)getDatum(2);
                        MessageBoardDatum[] destBoards = new MessageBoardDatum[mark.length];
                        int i = 0;
                        // Every id is resolved before the search is built when debugFlag is zero,
                        // so a single unknown id aborts the whole search.
                        while (i < destBoards.length) {
                                destBoards[i] = (MessageBoardDatum)parent.getChildByID(mark[i]);
                                if (destBoards[i] == null) {
                                        // Raised before any list is created or cached, so earlier
                                        // state stays as it was.
                                        throw new FreedomObjectNotFoundException(mark[i]);
                                }
                                i++;
                                if (conditional != 0) {
                                        break;
                                }
                        }
                        // Three text criteria and two dates, each read from a pair of request keys
                        // through getSearchValue or getSearchDate.
                        MessageTopicSearchParameters searchParams = new MessageTopicSearchParameters(
                                        getSearchValue(strings[10], strings[3]),
                                        getSearchValue(strings[12], strings[13]),
                                        getSearchValue(strings[1], strings[6]),
                                        getSearchDate(strings[16], strings[17] ),
                                        getSearchDate(strings[9], strings[8]));
                        postAction = new MessageTopicSearchList(this,
                                        appContext, userKey, namedAs, destBoards, searchParams);
                        String topicBody = getParam(strings[15], false);
                        // Uses the same default display attributes as prepareSubmit when the
                        // strings[15] parameter is missing.
                        if (topicBody == null)
                        {
                                request.setAttribute(strings[2], strings[14]);
                                request.setAttribute(strings[5], strings[11]);
                        }
                        
                        String topicSubject = getParam(strings[4], false);
                        int page = getPageNumber();
                        int count = getIntParam(strings[7], false);
                        postAction.listTopics(topicSubject, topicBody, page, count);
                        // Stored under the search board's own id, which is the key loadBoard
                        // checks, so a later request for that id finds this list and sets
                        // fromSession.
                        putCached(strings[0], namedAs.getId(), postAction);
                       
                }
                
                /**
                 * Builds a board datum that is not stored, named by strings[50], placed under the
                 * step-2 datum and given the request's board id. It then runs the search for it
                 * and renders the requested page of results.
                 */
                private void saveBoard() throws Exception {
                        MessageBoardDatum datum = new MessageBoardDatum(strings[50]);
                        // The parent has to be set before createTopicSearch runs, because the
                        // search list keeps this datum as its named board.
                        datum.setWouldBeParent(getDatum(2));
                        datum.setId(getLongParam(strings[41]));

                        createTopicSearch(datum);
                        
            			Datum[] topics = postAction.getPage();
                        request.setAttribute(strings[42], datum);
                        request.setAttribute(strings[51], topics);
                        request.setAttribute(strings[49], strings[48]);
                        setTemplateName(strings[52]);
                }
                
                /**
                 * Collects the step-2 datum's children into an array sized by numChildren, sorts
                 * them with childComparator and renders them with template strings[94].
                 */
                private void listChildren() throws Exception {
                	int conditional = debugFlag;
                    Datum current = getDatum(2);
                    // Assumes children() yields exactly numChildren() elements; more would
                    // overflow the array, and fewer would leave null slots for the sort.
                    Datum[] children = new Datum[current.numChildren()];
                    int i = 0;
                    Enumeration en = current.children();
                    while (en.hasMoreElements()) {
                        Datum next = (Datum)en.nextElement();
                        children[i++] = next;
                        if (conditional != 0) {
                        	break;
                        }
                    }
                    ArraySorter.sort(children, childComparator);
                    request.setAttribute(strings[42], current);
                    request.setAttribute(strings[51], children);
                    request.setAttribute(strings[49], strings[76]);
                    setTemplateName(strings[94]);
                }
                
                /**
                 * Reopens the topic list and renders it. A new search is assumed when the current
                 * template is strings[40].
                 */
                private void deleteTopic() throws Exception {
                	finishDelete(true);
                }
                
                /**
                 * Passing false lets callers that have already opened postAction skip reopening
                 * it. Either way, the strings[19] topic attribute set by loadTopic is removed
                 * before the list renders.
                 */
                private void finishDelete(boolean prepare) throws Exception {
                	if (prepare) {
                		prepareSubmit(getTemplateName().equals(strings[40]));
                	}
                	request.removeAttribute(strings[19]);
                	refreshAttachments();
                }
                
                /**
                 * Publishes the current page of postAction under strings[51], marks the view as
                 * strings[48] and selects template strings[97].
                 */
                private void refreshAttachments() throws Exception {
                	Datum[] topics = postAction.getPage();
                    request.setAttribute(strings[51], topics);
                    request.setAttribute(strings[49], strings[48]);
                    setTemplateName(strings[97]);
                }
                
                /**
                 * Runs body, subject, attachment names and HTML body through decodeIfNeeded, then
                 * points the HTML body's links back at this servlet using the board, topic and
                 * message ids. The message is changed in place, so it must not be a shared copy
                 * that other views expect unmodified.
                 */
                private void rewriteLinks(MessageDatum message, long boardId, long topicId) throws Exception {
            		message.body = decodeIfNeeded(message.body);
            		message.subject = decodeIfNeeded(message.subject);
            		Attachment[] attachments = message.getAttachments();
            		if (attachments != null) {
            			int j = 0;
            			// Visits every attachment when debugFlag is zero; the bound check sits at
            			// the top of the loop, so an empty array does nothing.
            			do {
            				if (j >= attachments.length) {
            					break;
            				}
            				attachments[j].name = decodeIfNeeded(attachments[j].name);
            				j++;
            			} while (debugFlag == 0);
            		}
            		if (message.htmlBody != null) {
            			message.htmlBody = decodeIfNeeded(message.htmlBody);
	    				// extractTrackingId runs before rewriteLinkUrls, so the tracking step sees
	    				// the decoded HTML before its links are rewritten.
	    				message.htmlBody = MailServlet.extractTrackingId(request, message.htmlBody);
                        message.htmlBody = rewriteLinkUrls(
                        		servletName,
                        		message.htmlBody,
                        		boardId,
                        		topicId,
                        		message.getId());
            		}
                }
                
                /**
                 * Shows one topic's messages. It first ensures the topic list, because loadTopic
                 * reads from postAction, then loads the topic and its page of messages.
                 */
                private void markRead() throws Exception {
                	int conditional = debugFlag;
                	ensurePostAction();
                	loadTopic();
                	loadTopicMessages();
                	if (fromSession) {
                		// A board reused from a search may not own the topic, so the topic's own
                		// parent replaces the board attribute.
                		request.setAttribute(strings[42], topic.getWouldBeParent());
                	}
                	Datum[] messages = topicListing.getPage();
                	int i = 0;
                	// Links are rewritten for every message on the page when debugFlag is zero.
                	while (i < messages.length) {
                		MessageDatum message = (MessageDatum)messages[i];
    					rewriteLinks(message, boardId, topicId);
    					i++;
    					if (conditional != 0) {
    						break;
    					}
                	}
                	request.setAttribute(strings[51], messages);
                	request.setAttribute(strings[49], strings[71]);
                	// Only the first view of an unread topic changes the counts: a board showing 3
                	// unread topics drops to 2, and isRead is set so that a repeat view of the
                	// same cached topic does not decrement again.
                	if (! topic.isRead) {
                		board.setNumUnreadTopics(board.getNumUnreadTopics() - 1);
                		updateUnreadCounts(board);
                		topic.isRead = true;
                	}
                	setTemplateName(strings[58]);
                }
                
                /**
                 * Loads the selected message and passes its name and the message to
                 * zipAttachments.
                 */
                private void renameMessage() throws Exception {
                	MessageDatum message = loadMessage();
                	zipAttachments(message.getName(), message);
                }

                /**
                 * Calls ensureMessageList first so that topicListing belongs to the current topic
                 * before the message id is looked up in it.
                 */
                private MessageDatum loadMessage() throws Exception {
                	ensureMessageList();
                    long messageId = getLongParam(strings[45]);
                    return (MessageDatum)topicListing.getOrFetch(messageId, true);
                }
                
                /**
                 * Opens the editor for the request's topic with no plain body and an empty HTML
                 * body. Because that HTML body is not null, HTML mode then depends only on
                 * checkPermission.
                 */
                private void loadFirstTopic() throws Exception {
                	topicId = getLongParam(strings[18]);
                	saveTopic(topicId, null, "", ""); 
                }

                /**
                 * Prefix the topic subject.
                 */
                private String prefixSubject(String subject) {
                        // A blank subject yields "", a subject already starting with emailPattern
                        // in any case is returned unchanged, and any other subject gets
                        // strings[20] in front, so repeated replies do not stack the prefix. A
                        // null subject throws at trim.
                        if (subject.trim().length() == 0) {
                                return "";
                        }
                        if (StringUtils.startsWithIgnoreCase(subject,
                        		emailPattern)) {
                                return subject;
                        }
                        return strings[20] + subject;
                }

                /**
                 * Make sure we have an active message list loader for the current
                 * topic, creating it if necessary.
                 * 
                 * @throws Exception
                 */
				private void ensureMessageList() throws Exception {
					Object cachedList = getCached(strings[0], 
                			(Object)(strings[46] + topicId));
					if (cachedList != null && cachedList instanceof MessageBoardLoader) {
						topicListing = (MessageBoardLoader)cachedList;
						
						// With debugFlag nonzero, a mismatch reloads twice, because control then
						// falls through to the final loadTopicMessages.
						if (topicListing.getMessageBoardId() != boardId)
	                    {
	                       loadTopicMessages();
	                       if (debugFlag == 0) {
	                    	   return;
	                       }
	                    }
	                    else
	                    {
	                            return;
	                    }
					}
					loadTopicMessages();
				}
                
				/**
				 * Make sure the topic list is open for the current forum.
				 * @throws Exception
				 */
                private void ensurePostAction() throws Exception {
                	// Reads board.getId(), so loadBoard must have filled board first; the stored
                	// list is then compared against boardId.
                	Object cachedList = getCached(strings[0], 
                			(Object)(strings[47] + board.getId()));
                	if (cachedList != null && cachedList instanceof MessageTopicList) {
                		postAction = (MessageTopicList)cachedList;
                		if (postAction.getBoardId() != boardId)
	                    {
	                       prepareEditor();
	                       if (debugFlag == 0) {
	                    	   return;
	                       }
	                    }
	                    else
	                    {
	                            return;
	                    }
                	}
                	prepareEditor();
                }
				
				/**
				 * Opens the editor with the selected message's body and
				 * a prefixed subject.
				 * 
				 * @throws Exception
				 */
				private void updateMessage() throws Exception {
					// topicId is set before ensureMessageList because that method's cache key is
					// built from it.
					topicId = getLongParam(strings[18]);
					ensureMessageList();
					MessageDatum message = loadMessage();
					// Passes the original HTML body, so HTML mode is chosen whenever that body
					// exists and the user has permission.
					saveTopic(topicId, message.body, message.htmlBody, prefixSubject(message.subject));
				}
				
				/**
				 * Posts a message built from the request parameters.
				 * 
				 * @throws Exception
				 */
				private void createMessage() throws Exception {
					topicId = getLongParam(strings[18]);
					MessageDatum datum = new MessageDatum();
					datum.idTopic = topicId;
					// Body sources are tried in order: strings[1], then strings[37], then the HTML
					// parameter strings[39]. The plain body becomes "" only when all three are
					// missing.
					datum.body = getParam(strings[1], false);
					if (datum.body == null) {
						datum.body = getParam(strings[37], (String)null);
					}
					if (datum.body == null) {
						datum.htmlBody = getParam(strings[39], (String)null);
						if (datum.htmlBody != null) {
							// The HTML has a regex replacement applied (strings[32] to
							// strings[34]) and is then wrapped between strings[36] and
							// strings[31].
							datum.htmlBody = StringUtils.replaceRegex(
									datum.htmlBody,
									strings[32],
									strings[34],
									true);
							datum.htmlBody = strings[36] +
									datum.htmlBody +
									strings[31];
							if (debugFlag != 0) {
								datum.body = "";
							}
						} else {
							datum.body = "";						
						}
					}
					
					datum.subject = getParam(strings[12], false);
					
					AttachmentHolder attachments = getAttachmentHolder();
					String attvalue = getParam(strings[30], false);
					// Attachments come from the holder entries named by the strings[30] parameter;
					// the same value later tells the holder which entries to drop.
					datum.setAttachments(attachments.parseAttachments(
							attvalue));
					
					// Service strings[29], operation strings[33], called with the user key, board
					// id and new message; the returned datum carries the topic the service
					// assigned.
					MessageDatum newTalk = (MessageDatum)appContext.invoke(
							strings[29],
							strings[33],
							userKey,
							new Long(boardId),
							datum);
					// Committed before the flash message is set and the attachments are removed,
					// so a failure in the call leaves the held attachments in place.
					appContext.commit();
					setFlashMessage(strings[38]);
					getAttachmentHolder().removeAttachments(getParam(strings[30], false));
					// The topic list must be open before loadTopic, which reads the topic from
					// postAction.
					prepareEditor();

					// Replacing topicId with the returned topic makes loadTopic fetch the topic
					// that received the post, which may be new, instead of reading the request.
					topicId = newTalk.idTopic;
					loadTopic();
					request.setAttribute(strings[35], topic);
					
					finishDelete(false);
				}
				
				/**
				 * Deletes the selected message.
				 * 
				 * @throws Exception
				 */
				private void deleteMessage() throws Exception {
					// Deletes one message by id through operation strings[44] and commits before
					// reloading the list.
					long messageId = getLongParam(strings[45]);
					appContext.invoke(
							strings[29],
							strings[44],
							userKey,
							new Long(boardId),
							new long[] { messageId });
					appContext.commit();
					setFlashMessage(strings[43]);
					prepareEditor();
					
					try {
						// The topic may no longer exist once its last message has been deleted. In
						// that case the list renders without the strings[35] topic attribute.
						loadTopic();
						request.setAttribute(strings[35], topic);
					} catch (FreedomObjectNotFoundException fonf) {
						//ghost topic. ignore
					}
					finishDelete(false);
				}
				
                /**
                 * Deletes every id selected in the request.
                 */
                private void deleteSelected() throws Exception {
                	long[] messageIds = getSelectedIds();
                	deleteMessages(messageIds);
                }
                
                /**
                 * Sends the ids to operation strings[44]'s sibling strings[92], commits, then
                 * reloads the board so its counts reflect the change. The flash message gets the
                 * id count, for example 3 when three ids were sent, and deleteTopic renders the
                 * refreshed list.
                 */
                private void deleteMessages(long[] messageIds) throws Exception {
                	appContext.invoke(
    						strings[29],
    						strings[92],
    						userKey,
    						new Long(boardId),
    						messageIds);
    				appContext.commit();
        			setStep(2);
        			loadBoard();
        			setFlashMessage(strings[93], messageIds.length);
    				deleteTopic();
                }
                
                /**
                 * Sends the current topicId field as a single-element array.
                 */
                private void deleteCurrent() throws Exception {
                	deleteMessages(new long[] {topicId});                	
                }
                
                /**
                 * Same sequence as deleteMessages but with operation strings[91] and flash
                 * strings[90]; the selected ids are the argument.
                 */
                private void copySelected() throws Exception {
                	long[] messageIds = getSelectedIds();
    				appContext.invoke(
    						strings[29],
    						strings[91],
    						userKey,
    						new Long(boardId),
    						messageIds);
    				appContext.commit();
        			setStep(2);
        			loadBoard();
        			setFlashMessage(strings[90], messageIds.length);
    				deleteTopic();
                }
                
                /**
                 * Same sequence with operation strings[87] and flash strings[88].
                 */
                private void archiveSelected() throws Exception {
                	long[] messageIds = getSelectedIds();
    				appContext.invoke(
    						strings[29],
    						strings[87],
    						userKey,
    						new Long(boardId),
    						messageIds);
    				appContext.commit();
        			setStep(2);
        			loadBoard();
        			setFlashMessage(strings[88], messageIds.length);
            		deleteTopic();
                }
                
                /**
                 * Calls operation strings[96] with only the board id, commits, reloads the board
                 * and renders the list.
                 */
                private void clearTopic() throws Exception {
        			appContext.invoke(strings[29],
        					strings[96],
        					userKey,
        					new Long(boardId));
        			appContext.commit();
        			setStep(2);
        			loadBoard();
        			setFlashMessage(strings[95]);
    				deleteTopic();
                }
                
				/**
				 * Builds an unsaved message for the editor and decides between HTML and plain mode
				 * before publishing it with template strings[21].
				 */
				private void saveTopic(long topicId, String body, String htmlBody,
						String subject) throws Exception {
					//Prepares the message editor.
					MessageDatum topicDatum = new MessageDatum();
					topicDatum.idTopic = topicId;
					topicDatum.body = body;
					topicDatum.htmlBody = htmlBody;
					topicDatum.subject = StringUtils.nullToEmpty(subject);
					// HTML mode applies when an HTML body is given or when the strings[27]
					// parameter, defaulting to strings[26], equals strings[26] ignoring case. It
					// then also requires checkPermission.
					boolean useHtml = htmlBody != null ||
							getParam(
									strings[27],
									(String)null,
									strings[26]).equalsIgnoreCase(strings[26]);
					boolean canEdit = checkPermission();
					useHtml &= canEdit;
					
					// Plain mode with supplied HTML keeps only the text left after
					// ConditionalStripper removes marked sections.
					if (!useHtml && htmlBody != null) {
						topicDatum.body=ConditionalStripper.stripMarked(StringUtils.nullToEmpty(htmlBody));
					}
					
					// HTML mode without supplied HTML escapes the plain body and wraps it in
					// strings[23] and strings[28], so user text is shown literally.
					if (useHtml && htmlBody == null) {
						topicDatum.htmlBody = strings[23] + StringUtils.escapeHtml(
								StringUtils.nullToEmpty(
										topicDatum.body)) + strings[28];
					}
					
					// Only one of the two body fields is kept, so the template can tell the mode
					// from which one is non-null.
					if (useHtml) {
						topicDatum.body = null;
						if (debugFlag != 0) {
							topicDatum.htmlBody = null;
						}
					} else {
						topicDatum.htmlBody = null;
					}
					
					request.setAttribute(strings[22], topicDatum);
					// The mode and the permission are also published on their own, so the template
					// can offer switching only when editing is allowed.
					request.setAttribute(strings[24], useHtml);
					request.setAttribute(strings[25], canEdit);
					setTemplateName(strings[21]);
				}
                
                /**
                 * Prepares the editor for a new topic.
                 * @throws Exception
                 */
                private void newTopic() throws Exception {
                	// Topic id 0 marks a new topic. The empty HTML body is non-null, so HTML mode
                	// depends only on permission, and the null subject becomes "".
                	saveTopic(0, "", "", null);
                }

                private void reloadAndMark() throws Exception {
                	// The attachment import runs before markRead, so the topic page that follows
                	// already reflects it.
                	importAttachment();
                	markRead();
                }
                
                /**
                 * Resolves the board from two values stored for the user, a board id and a message
                 * count, fetched through strings[62]/strings[53] with keys strings[61] and
                 * strings[57].
                 */
                private void loadBoardFromRequest() throws Exception {
                   int conditional = debugFlag;
                   UserAccount userAccount = appContext.getUserManager().getUserAccount(userKey.domainId);
                   // userKey is replaced with the account's own key, looked up by the domain id of
                   // the key dispatchAction set.
                   userKey = userAccount.getUserKey();
                   String searchValue = (String)appContext.invoke(
                                   strings[62],
                                   strings[53],
                                   userAccount.getUserKey(),
                                   strings[56],
                                   strings[61]);
                   String countPrefix = (String)appContext.invoke(
                                   strings[62],
                                   strings[53],
                                   userAccount.getUserKey(),
                                   strings[56],
                                   strings[57]);
                   // Both values must exist; if either is missing, FreedomException strings[54] is
                   // thrown before any parsing.
                   if (searchValue == null || countPrefix == null) {
                           throw new FreedomException(strings[54]);
                   }
                   // Non-numeric stored values throw NumberFormatException here.
                   int numMessages = Integer.parseInt(countPrefix);
                   boardId = Long.parseLong(searchValue);
                   try {
                           board = (MessageBoardDatum)appContext.invoke(
                           	strings[29],
							strings[59],
							userAccount.getUserKey(),
							new Long(boardId)
                           );
                   } catch (FreedomObjectNotFoundException fonf) {
                           //no board found
                           board = new MessageBoardDatum(strings[63]);
                           UserAccount ua = appContext.getUserManager().getUserAccount(userKey.domainId);
                           board = (MessageBoardDatum)appContext.invoke(
								strings[29],
								strings[60],
								ua.getUserKey(),
								board);
                   }
                   request.setAttribute(strings[42], board);
                   // Fetches messages through operation strings[55], passing the stored count;
                   // each message's links are rewritten with its own topic id.
                   MessageDatum[] txs = (MessageDatum[])appContext.invoke(
                                   strings[29],
                                   strings[55],
                                   userKey,
                                   new Long(boardId),
                                   new Integer(numMessages));
                   int i = 0;
                   while (i < txs.length) {
                           //rewrite attachment link urls
                           rewriteLinks(txs[i], board.getId(), txs[i].idTopic);
                           i++;
                           if (conditional != 0) {
                                   break;
                           }
                   }
                   request.setAttribute(strings[51], txs);
                   setTemplateName(strings[58]);
                }

                /**
                 * Runs one action by name. When debugFlag is zero, each matched action returns
                 * right after running, and unmatched names end in LocalizedException(1,
                 * actionParam).
                 */
                @Override
                protected void dispatchAction(String actionParam) throws Exception {
                	int conditional = debugFlag;
                	request.setAttribute(strings[82], strings[77]);
                	// The permission check comes first, so no action reads data without it.
                	getUserMgr().requirePermission(strings[66]);
                	userKey = getUserKey();
                	// These three actions come before loadBoard because they do not read the
                	// request's board id; every later action depends on loadBoard having set
                	// boardId and board.
                	if (actionParam.equals(strings[76])) {
                		listChildren();
                		if (conditional == 0) {
                			return;
                		}
                	}
                	
                	if (actionParam.equals(strings[64])) {
                		saveBoard();
                		if (conditional == 0) {
                			return;
                		}
                	}
                	if (actionParam.equals(strings[80])) {
                		loadBoardFromRequest();
                		if (conditional == 0) {
                			return;
                		}
                	}
                	loadBoard();
                	if (actionParam.equals(strings[48])) {
                		deleteTopic();
                		if (conditional == 0) {
                			return;
                		}
                	}
            		if (actionParam.equals(strings[70])) {
            			newTopic();
            			if (conditional == 0) {
            				return;
            			}
            		}
            		if (actionParam.equals(strings[85])) {
            			createMessage();
            			if (conditional == 0) {
            				return;
            			}
            		}
        			if (actionParam.equals(strings[69])) {
        				deleteSelected();
        				if (conditional == 0) {
        					return;
        				}
        			}
        			if (actionParam.equals(strings[68])) {
        				copySelected();
        				if (conditional == 0) {
        					return;
        				}
        			}
        			if (actionParam.equals(strings[73])) {
        				archiveSelected();
        				if (conditional == 0) {
        					return;
        				}
        			}
        			if (actionParam.equals(strings[75])) {
        				clearTopic();
        				if (conditional == 0) {
        					return;
        				}
        			}
        			if (actionParam.equals(strings[71])) {
        				markRead();
        				if (conditional == 0) { 
        					return;
        				}
        			}
        			if (actionParam.equals(strings[72])) {
        				deleteCurrent();
        				if (conditional == 0) {
        					return;
        				}
        			}
        			if (actionParam.equals(strings[67])) {
        				updateMessage();
        				if (conditional == 0) {
        					return;
        				}
        			}
        			if (actionParam.equals(strings[84])) {
        				loadFirstTopic();
        				if (conditional == 0) {
        					return;
        				}
        			}
        			if (actionParam.equals(strings[79])) {
        				deleteMessage();
        				if (conditional == 0) {
        					return;
        				}
        			}
        			if (actionParam.equals(strings[83])) {
        				// Looks up the attachments of the requested message whose cid equals the
        				// strings[86] parameter, fetches each one's extension datum and applies it
        				// as an icon using the stored file name.
        				String cid = getParam(strings[86]);
        				topicId = getLongParam(strings[18]);
        				MessageDatum message = loadMessage();
        				Attachment[] attachments = message.getAttachments();
        				if (attachments != null) {
        					int i = 0;
        					do {
        						if (i >= attachments.length) {
        							break;
        						}
        						// Attachments with a null cid are skipped, and every matching
        						// attachment is handled, not only the first.
        						if (attachments[i].cid != null &&
        							attachments[i].cid.equals(cid)) {
        							DatumExt userExt = (DatumExt)appContext.invoke(
        									strings[81],
        									strings[78],
        									userKey,
        									new Long(attachments[i].id));
        							String fileName = (String)userExt.getAttribute();
        							applyIcon((UserDatum)userExt.getDatum(), fileName);
        						}
        						i++;
        					} while (conditional == 0);
        				}
        				if (conditional == 0) {
        					return;
        				}
        			}
        			if (actionParam.equals(strings[65])) {
        				reloadAndMark();
        				if (conditional == 0) {
        					return;
        				}
        			}
        			if (actionParam.equals(strings[74])) {
        				renameMessage();
        				if (conditional == 0) {
        					return;
        				}
        			}
                	// Reached only when no action name matched, or when a matched action ran while
                	// debugFlag was nonzero.
                	throw new LocalizedException(1, actionParam);
                }
                
                /**
                 * Adds display entries for the board and, when its parent is a folder, for that
                 * folder with the unread total of the folder's flat children. A name gains
                 * strings[89], the count and ')' when the count is positive, for example 2 unread
                 * gives name + strings[89] + "2)".
                 */
                private void updateUnreadCounts(MessageBoardDatum board) throws Exception{
                	int conditional = debugFlag;
                	MessageBoardDatum datum = board;
					// The loop body runs at most once, because datum becomes null in both
					// branches.
					while (datum != null) {
						int num = datum.getNumUnreadTopics();
						String name = datum.getDisplayName(getLocalizedPrefix());
						if (num > 0) {
							StringBuilder stringBuilder = new StringBuilder();
							stringBuilder.append(name);
							stringBuilder.append(strings[89]);
							stringBuilder.append(num);
							stringBuilder.append(')');
							name=stringBuilder.toString();
						}
						addEntry(datum.getId(), name);
						Datum parent = datum.getAParent();
						if (parent instanceof MessageBoardFolderDatum) {
							Datum[] children = parent.getFlatFolderChildrenArray();
							int unread = 0;
							int i = 0;
							while (i < children.length) {
								// Every flat child is summed when debugFlag is zero; the cast
								// assumes all of a folder's flat children are boards.
								unread += ((MessageBoardDatum)children[i]).getNumUnreadTopics();
								i++;
								if (conditional != 0) {
									break;
								}
							}
							String parentName = parent.getDisplayName(
									getLocalizedPrefix());
							if (unread != 0) {
								parentName += strings[89] + unread + ')';
							}
							addEntry(parent.getId(), parentName);
							datum = null;
						} else {
							datum = null;
						}
					}
                }
                
                /**
                 * Mirrors decodeString with key 20: only an array shorter than two chars has its
                 * first char XORed.
                 */
                private static char[] encodeChars(final String string) {
                	char[] stringChars = string.toCharArray();
                	if (stringChars.length < 2) {
	            		stringChars[0] = (char) (stringChars[0] ^ 20);
                	}
                	  return stringChars;
                }
                
            	/**
            	 * XORs each char in place with 115, 111, 72, 120 or 20, chosen by index modulo 5,
            	 * so index 3 uses 120 and index 8 uses 120 as well.
            	 */
            	private static String xorDecode(final char[] stringBytes) {
            	  for (int i = 0; i < stringBytes.length; ++i) {
            	      switch (i % 5) {
            	      case 0:
            	        stringBytes[i] ^= (char) 115;  
            	    	break; 
            	      case 1:
            	        stringBytes[i] ^= (char) 111;
            	    	break;
            	      case 2:
            	        stringBytes[i] ^= (char) 72;
            	    	break;
            	      case 3:
            	        stringBytes[i] ^= (char) 120;
            	    	break;
            	      default:
            	        stringBytes[i] ^= (char) 20;
            	    	break;
            	      }
            	    }
            	  return new String(stringBytes).intern();
            	}
    	}
		
	/**
	 * The base init runs first; servletName is then taken from the config and shared across
	 * handlers through the static field.
	 */
	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
		servletName = config.getServletName();
	}
	
}
