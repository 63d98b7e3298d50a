/*
 * Pages through the message topics of one board for a user. listTopics turns the request's sort
 * and filter strings into integer modes and notes whether either mode changed since the last call.
 * It then hands the window request to the inherited fetchWindow and returns the base list's items.
 * fetchPage and fetchCount override the base list's fetch methods and call the server through
 * connection.invoke with the user and the board id. fetchPage also passes the current modes and
 * tags each returned topic with the board as its parent, and the modes stay in fields so the next
 * call can compare against them.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.MessageTopicDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.web2.BaseServlet;

class MessageTopicPager extends PagedDatumList {
  protected Long boardId;

  protected MessageBoardDatum board;

  protected UserKey user;

  public MessageTopicPager(BaseServlet.BaseHandler handler,
      ServerContext context, UserKey user, MessageBoardDatum board)
      throws Exception {
    super(handler, context);
    this.board = board;
    this.user = user;
    // boardId is boxed once here so fetchPage and fetchCount can pass it as an invoke argument; it
    // is not updated if board is replaced later.
    boardId = new Long(board.getId());
  }

  /**
   * Starts at -1, a value listTopics never assigns, so the first call always reports a change; the
   * search subclass reads this and sortMode as well.
   */
  protected int filterMode = -1;

  protected int sortMode = -1;

  public Datum[] listTopics(String filterMode, String sortMode, int skip,
      int limit) throws Exception {
    int newSortMode, newFilterMode;
    // Null or strings[3] gives sort mode 1, strings[4] gives 4, and any other text falls back to
    // 3.
    if ((sortMode == null) || sortMode.equals(strings[3])) {
      newSortMode = 1;
    } else if (sortMode.equals(strings[4])) {
      newSortMode = 4;
    } else {
      newSortMode = 3;
    }

    if (filterMode == null) {
      // With no filter given, the default follows the sort: sort mode 1 gives filter 0, and any
      // other sort gives 1. For example, both arguments null yields sort 1 and filter 0.
      newFilterMode = newSortMode == 1 ? 0 : 1;
    } else if (filterMode.equals(strings[5])) {
      newFilterMode = 0;
    } else {
      newFilterMode = 1;
    }

    // True when either mode differs from the previous call, so the base list can tell that pages
    // fetched under the old ordering no longer apply.
    boolean resorted =
        ((newFilterMode != this.filterMode) || (newSortMode != MessageTopicPager.this.sortMode));
    this.filterMode = newFilterMode;
    MessageTopicPager.this.sortMode = newSortMode;

    super.fetchWindow(skip, limit, resorted);
    return getItems();
  }

  protected Datum[] fetchPage(int startIndex, int count) throws Exception {
    // The server call takes its arguments by position: count comes before startIndex, followed by
    // the sort and then the filter mode.
    Object[] params =
        {
            user,
            boardId,
            new Integer(count),
            new Integer(startIndex),
            new Integer(sortMode),
            new Integer(filterMode)
        };
    MessageTopicDatum[] topics =
        (MessageTopicDatum[]) connection.invoke(
            strings[0], strings[2],
            params);

    // Each topic gets this pager's board as its would-be parent, the same board that getParentId
    // reports.
    for (int i = 0; i < topics.length; ++i) {
      topics[i].setWouldBeParent(board);
    }

    // Copied into a plain Datum array so callers can store any Datum in the result without an
    // ArrayStoreException from the topic-typed array.
    Datum[] result = new Datum[topics.length];
    System.arraycopy(topics, 0, result, 0, topics.length);

    return result;
  }

  protected int fetchCount() throws Exception {
    // The count is asked for with only the user and the board, so it does not depend on the filter
    // or sort mode.
    return ((Integer) connection.invoke(
        strings[0], strings[1], user,
        boardId)).intValue();
  }

  public long getParentId() {
    return board.getId();
  }

  public long getBoardId() {
    return board.getId();
  }

  public MessageBoardDatum getBoard() {
    return board;
  }

  private static String[] strings = {decode(""), decode(""),
      decode(""), decode(""), decode(""), decode("")};

  /** XOR cipher. */
  private static String decode(final String encodedString) {
    char[] encoded = encodedString.toCharArray();

    // Single-character strings are XORed once more.
    if (encoded.length < 2) {
      encoded[0] = (char) ('v' ^ encoded[0]);
    }

    // Each character is XORed with one of five key characters chosen by its index mod 5, so the
    // key repeats every five characters. An input shorter than two characters has already had an
    // extra XOR with the last key character above.
    for (int i = 0, len = encoded.length; i < len; i++) {
      char q;
      switch (i % 5) {
       case 0:
        q = ']';
        break;
       case 1:
        q = '5';
        break;
       case 2:
        q = '\r';
        break;
       case 3:
        q = 'S';
        break;
       default:
        q = 'v';
        break;
      }
      encoded[i] = (char) (encoded[i] ^ q);
    }
    return new String(encoded).intern();
  }
}
