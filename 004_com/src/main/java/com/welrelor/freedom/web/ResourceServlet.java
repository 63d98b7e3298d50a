/*
 * Serves the pages for listing, creating, editing and deleting resource user records. Each request
 * goes through ResourceHandler.dispatch, which picks an action by the selected menu name. The
 * listing is held by a ResourceUserPager that showResources rebuilds and stores with putCached
 * under a fixed key pair. Edit and delete actions reuse the stored pager when there is one. Every
 * change is sent through serverContext.invoke and followed by serverContext.startup, after which
 * the list is reloaded and forwarded so the page shows the new state.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.ResourceUserDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.CodedException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class ResourceServlet extends BaseServlet {
  static final String path = decode("");

  /**
   * Static, so it holds the name from whichever instance ran configure last.
   */
  public static String servletName;

  private static final String key = decode("");

  public static final String title = decode("");

  public static final String[] titles = {decode(""), decode(""),
      decode(""), decode(""), decode(""), decode("")};

  /**
   * Supplies the handler type; when the base servlet calls this is decided there.
   */
  protected BaseHandler createHandler() {
    return new ResourceHandler();
  }

  public void configure(ServletConfig config) throws ServletException {
    super.configure(config);
    // Recorded only after super.configure returns, so a failing base configuration leaves the name
    // unset.
    servletName = config.getServletName();
  }

  /** XOR cipher. */
  private static String decode(final String encodedString) {
    char[] encoded = encodedString.toCharArray();

    // Single-character strings are XORed once more.
    if (encoded.length < 2) {
      encoded[0] = (char) ('S' ^ encoded[0]);
    }

    for (int i = 0, len = encoded.length; i < len; i++) {
      char q;
      switch (i % 5) {
       case 0:
        q = 'f';
        break;
       case 1:
        q = 'y';
        break;
       case 2:
        q = '7';
        break;
       case 3:
        q = '{';
        break;
       default:
        q = 'S';
        break;
      }
      encoded[i] = (char) (encoded[i] ^ q);
    }
    return new String(encoded).intern();
  }

  /**
   * Holds the per-request action logic. userKey is set at the start of dispatch, and pager must be
   * set before any action other than the list view reads it.
   */
  class ResourceHandler extends BaseHandler {
    private UserKey userKey;

    private ResourceUserPager pager;

    ResourceHandler() {
    }

    /**
     * Builds a fresh pager from the request's optional sort, filter and limit and from the start
     * offset. When no filter is given, it also sets two request attributes with default values for
     * the page.
     */
    private void showResources() throws Exception {
      String filter = getStringWithFlag(strings[15],
          false);

      if (filter == null) {
        request.setAttribute(strings[12],
            strings[11]);
        request.setAttribute(strings[14],
            strings[17]);
      }
      startPager(getStringWithFlag(strings[13],
          false), filter, getStartOffset(),
          getIntWithFlag(strings[16],
              false), false);
    }

    private void startPager(String sortMode, String filterMode, int skip,
        int limit, boolean resort) throws Exception {
      // A new pager is built on every call, so a change of sort or filter always starts from a
      // fresh list.
      pager =
          new ResourceUserPager(this, BaseServlet.serverContext, userKey);
      pager.fetchDatums(sortMode, filterMode, skip, limit);

      // Stored so that a later edit or delete request can pick up the same pager through getCached
      // in dispatch.
      putCached(strings[10],
          strings[9], pager);
    }

    /**
     * The order matters: showResources fills pager, which forwardResources then reads.
     */
    private void loadResources() throws Exception {
      showResources();
      forwardResources();
    }

    private void forwardResources() throws Exception {
      Datum[] resources = pager.getItems();

      request.setAttribute(strings[28], resources);
      request.setAttribute(strings[29], strings[23]);
      forward(strings[30]);
    }

    /**
     * Returns the resource whose id is in the request, loading it into the pager when it is not
     * among the items already fetched.
     */
    private ResourceUserDatum currentResource() throws Exception {
      // Load the resource into the pager if it is not there yet.
      long rid = getLong(strings[3]);
      ResourceUserDatum resource =
          (ResourceUserDatum) pager.getById(rid);
      if (resource == null) {
        pager.ensureLoaded(rid);
        resource =
            (ResourceUserDatum) pager.getById(rid);
      }
      return resource;
    }

    private void createResource() throws Exception {
      ResourceUserDatum resource = new ResourceUserDatum(
          getLong(strings[3]),
          getString(strings[2]),
          currentUser().getDomainId());
      resource.setDescription(getStringWithFlag(strings[8],
          false));

      // An id of 0 marks a record that does not exist yet; here it only chooses which confirmation
      // message is shown.
      boolean add = (resource.getId() == 0);

      BaseServlet.serverContext.invoke(strings[7],
          strings[6],
          userKey, resource);
      // Called after each change, here and in both delete methods, before the list is reloaded.
      BaseServlet.serverContext.startup();

      if (add) {
        addMessage(strings[5],
            resource.getName());
      } else {
        addMessage(strings[4]);
      }
      // Rebuilds the pager rather than reusing the cached one, so the list is fetched again after
      // the change.
      loadResources();
    }

    private void editResource() throws Exception {
      ResourceUserDatum resource = currentResource();

      request.setAttribute(strings[1], resource);
      forward(strings[0]);
    }

    private void deleteResources() throws Exception {
      // Each id is deleted with its own server call. With no ids selected no call is made, but
      // startup still runs and the message reports 0.
      long ids[] = getIndexedLongsAll();
      for (int i = 0; i < ids.length; i++) {
        BaseServlet.serverContext.invoke(
            strings[7], strings[19], userKey,
            new Long(ids[i]));
      }
      BaseServlet.serverContext.startup();
      addMessage(strings[31], ids.length);
      loadResources();
    }

    private void deleteResource() throws Exception {
      long resourceId = getLong(strings[3]);
      BaseServlet.serverContext.invoke(
          strings[7], strings[19], userKey,
          new Long(resourceId));
      BaseServlet.serverContext.startup();
      addMessage(strings[18]);
      loadResources();
    }

    private void newResource() throws Exception {
      // The blank record goes into the same attribute and page as in editResource, so one form
      // serves both new and existing records.
      ResourceUserDatum resource = new ResourceUserDatum("");
      request.setAttribute(strings[1], resource);
      forward(strings[0]);
    }

    protected void dispatch(String selectedMenu) throws Exception {
      request.setAttribute(strings[27],
          strings[22]);
      userKey = currentKey();

      // The list view skips the cache and always builds a new pager.
      if (selectedMenu.equals(strings[23])) {
        loadResources();
        return;
      }

      Object obj = getCached(strings[10],
          strings[9]);
      // When the cache holds no object, or an object of another type, a freshly built pager
      // replaces it, so the actions below always have one.
      if (obj != null && obj instanceof ResourceUserPager) {
        pager = (ResourceUserPager) obj;
      } else {
        showResources();
      }

      if (selectedMenu.equals(strings[25])) {
        createResource();
        return;
      }
      if (selectedMenu.equals(strings[20])) {
        editResource();
        return;
      }
      if (selectedMenu.equals(strings[24])) {
        deleteResources();
        return;
      }
      if (selectedMenu.equals(strings[21])) {
        newResource();
        return;
      }
      if (selectedMenu.equals(strings[26])) {
        deleteResource();
        return;
      }
      // An unknown menu name ends in a CodedException with code 1 that carries the name.
      throw new CodedException(1,
          selectedMenu);
    }

    private static String[] strings = {decode(""),
        decode(""), decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode("")};

    /** XOR cipher. */
    private static String decode(final String encodedString) {
      char[] encoded = encodedString.toCharArray();

      // Single-character strings are XORed once more.
      if (encoded.length < 2) {
        encoded[0] = (char) ('G' ^ encoded[0]);
      }

      // Same five-character repeating XOR as the servlet's own decode, with a different key.
      for (int i = 0, len = encoded.length; i < len; i++) {
        char q;
        switch (i % 5) {
         case 0:
          q = '\r';
          break;
         case 1:
          q = 'z';
          break;
         case 2:
          q = '&';
          break;
         case 3:
          q = '\u001d';
          break;
         default:
          q = 'G';
          break;
        }
        encoded[i] = (char) (encoded[i] ^ q);
      }
      return new String(encoded).intern();
    }
  }
}
