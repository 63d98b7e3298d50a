/*
 * Pages through the users of one block that match a query string, for the user admin handler.
 * listUsers turns the sort and filter strings into integer modes, notes whether either mode
 * changed since the last call, and passes the window to the inherited fetchWindow. fetchPage and
 * fetchCount ask UserService for the matching users and for their number. Both calls are scoped by
 * user, block id and query.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.UserService;

class UserBlockPager extends PagedDatumList {
  private long blockId;

  private UserKey user;

  private String query;

  public UserBlockPager(UserAdminServlet.AdminRequestHandler handler, ServerContext context,
      UserKey user, long blockId, String query) throws Exception {
    super(handler, context);
    this.blockId = blockId;
    this.user = user;
    this.query = query;
  }

  /**
   * -1 is never assigned by listUsers, so the first call always counts as a change.
   */
  private int filterMode = -1;

  private int sortMode = -1;

  public Datum[] listUsers(String filter, String sort, int skip, int limit)
      throws Exception {
    int newSort, newFilter;
    // Null or strings[1] gives sort 0, strings[0] gives 1, and any other text gives 2.
    if ((sort == null) || sort.equals(strings[1])) {
      newSort = 0;
    } else if (sort.equals(strings[0])) {
      newSort = 1;
    } else {
      newSort = 2;
    }

    // Unlike the topic pager, a missing filter always means 1 whatever the sort; only strings[2]
    // selects 0.
    if (filter == null) {
      newFilter = 1;
    } else if (filter.equals(strings[2])) {
      newFilter = 0;
    } else {
      newFilter = 1;
    }
    boolean resorted = (newFilter != filterMode) || (newSort != sortMode);

    filterMode = newFilter;
    sortMode = newSort;

    super.fetchWindow(skip, limit, resorted);
    return getItems();
  }

  protected Datum[] fetchPage(int startIndex, int count) throws Exception {
    // The service takes count before startIndex, then the sort mode and the filter mode.
    return UserService.instance.getUsersByBlock(user, blockId, query,
        count, startIndex, sortMode, filterMode);
  }

  protected int fetchCount() throws Exception {
    // The total depends only on user, block and query, not on the sort or filter mode.
    return UserService.instance.getNumUsers(user, blockId, query);
  }

  private static String[] strings = {decode(""), decode(""),
      decode("")};

  /** XOR cipher. */
  private static String decode(final String encodedString) {
    char[] encoded = encodedString.toCharArray();

    // Single-character strings are XORed once more.
    if (encoded.length < 2) {
      encoded[0] = (char) ('\u0011' ^ encoded[0]);
    }

    // Each character is XORed with the key character at its index mod 5, so the key repeats every
    // five characters.
    for (int i = 0, len = encoded.length; i < len; i++) {
      char q;
      switch (i % 5) {
       case 0:
        q = '{';
        break;
       case 1:
        q = '\t';
        break;
       case 2:
        q = 'X';
        break;
       case 3:
        q = 'Z';
        break;
       default:
        q = '\u0011';
        break;
      }
      encoded[i] = (char) (encoded[i] ^ q);
    }
    return new String(encoded).intern();
  }
}
