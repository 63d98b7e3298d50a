/*
 * Runs a topic search across several boards while reusing MessageTopicPager's sort and filter
 * handling. The constructor indexes the given boards as an id array, which goes to the search
 * service, and as a map from boxed id to board, which fetchPage uses to find the parent of each
 * hit. fetchPage and fetchCount replace the single-board server calls with MessageBoardService
 * calls that carry the stored search parameters. The default board passed to the parent only
 * supplies getBoardId, getParentId and getBoard.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.MessageTopicSearchParameters;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.MessageBoardService;
import com.welrelor.freedom.web2.BaseServlet;

import java.util.HashMap;

class MessageTopicSearchPager extends MessageTopicPager {
  /**
   * Keys are Long so they match the Long attribute on each search hit. With duplicate ids the
   * later board wins in this map, while boardIds keeps both entries.
   */
  private HashMap boardsById = new HashMap();

  private MessageBoardDatum[] boards;

  private long[] boardIds;

  private MessageTopicSearchParameters searchParameters;

  public MessageTopicSearchPager(BaseServlet.BaseHandler handler,
      ServerContext context, UserKey user, MessageBoardDatum defaultBoard,
      MessageBoardDatum[] boards, MessageTopicSearchParameters searchParameters)
      throws Exception {
    super(handler, context, user, defaultBoard);
    this.boards = boards;
    this.searchParameters = searchParameters;
    boardIds = new long[boards.length];
    for (int i = 0; i < boards.length; i++) {
      boardIds[i] = boards[i].getId();
      boardsById.put(new Long(boards[i].getId()), boards[i]);
    }
  }

  protected Datum[] fetchPage(int startIndex, int count) throws Exception {
    // Uses the sort and filter modes last set by the inherited listTopics, with count before
    // startIndex as in the parent class.
    DatumExt[] topics =
        MessageBoardService.instance.search(user,
            boardIds, searchParameters, count, startIndex, sortMode, filterMode);

    Datum[] result = new Datum[topics.length];
    for (int i = 0; i < topics.length; ++i) {
      Datum t = topics[i].getDatum();
      // Each hit carries the id of the board it came from as its attribute. A hit from a board
      // that was not given to the constructor aborts the whole page with an exception.
      Long boardId = (Long) topics[i].getAttribute();
      Datum board = (Datum) boardsById.get(boardId);
      if (board == null) {
        throw new Exception(searchBoardNotFound);
      }
      t.setWouldBeParent(board);

      result[i] = t;
    }

    return result;
  }

  protected int fetchCount() throws Exception {
    // Counts over the same board ids and search parameters, independent of the sort and filter
    // modes.
    return MessageBoardService.instance.getNumSearchResults(user, boardIds,
        searchParameters);
  }

  private static String searchBoardNotFound = decode("");

  /** XOR cipher. */
  private static String decode(final String encodedString) {
    char[] encoded = encodedString.toCharArray();

    // Single-character strings are XORed once more.
    if (encoded.length < 2) {
      encoded[0] = (char) ('Z' ^ encoded[0]);
    }

    // Same five-character repeating XOR as in the parent pager, with its own key characters.
    for (int i = 0, len = encoded.length; i < len; i++) {
      char q;
      switch (i % 5) {
       case 0:
        q = 'S';
        break;
       case 1:
        q = '<';
        break;
       case 2:
        q = '_';
        break;
       case 3:
        q = '-';
        break;
       default:
        q = 'Z';
        break;
      }
      encoded[i] = (char) (encoded[i] ^ q);
    }
    return new String(encoded).intern();
  }
}
