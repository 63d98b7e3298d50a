package com.welrelor.freedom.web;

import com.welrelor.freedom.common.RSSFeedDefinition;
import com.welrelor.freedom.common.RSSFeedDefinitionEntry;
import com.welrelor.freedom.common.RSSFeedDefinitionEventEntry;
import com.welrelor.freedom.common.RSSFeedDefinitionMailEntry;
import com.welrelor.freedom.common.RSSFeedDefinitionTaskEntry;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.RssFeedService;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.Checksum;
import com.welrelor.util.CodedException;
import com.welrelor.util.PrefixedConfig;

import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class RssFeedServlet extends BaseServlet {
  public static String servletName;

  protected BaseHandler createHandler() {
    return new RssFeedHandler();
  }

  class RssFeedHandler extends BaseHandler {
    private UserKey userKey;

    protected void dispatch(String selectedMenu) throws Exception {
      request.setAttribute(strings[19],
          strings[18]);
      currentUser().checkPermission(strings[13]);
      userKey = currentKey();

      if (selectedMenu.equals(strings[17])) {
        showFeeds();
        return;
      }
      if (selectedMenu.equals(strings[16])) {
        editFeed();
        return;
      }
      if (selectedMenu.equals(strings[14])) {
        deleteFeeds();
        return;
      }
      if (selectedMenu.equals(strings[15])) {
        deleteFeed();
        return;
      }
      if (selectedMenu.equals(strings[12])) {
        saveFeed();
        return;
      }
      throw new CodedException(1,
          selectedMenu);
    }

    private void showFeeds() throws Exception {
      List feeds = feedService.getFeeds(userKey);

      request.setAttribute(strings[23], feeds);
      forward(strings[22]);
    }

    private void editFeed() throws Exception {
      String uid = getStringWithFlag(strings[1], false);

      RSSFeedDefinition def;
      if (uid == null) {
        // Create a new feed definition
        def = new RSSFeedDefinition();
        def.isNew = true;
        def.setUid(Checksum.generate(8) + '_'
            + System.currentTimeMillis());
      } else {
        def = feedService.getFeedByUID(userKey, uid);
      }

      request.setAttribute(strings[10], def);
      forward(strings[11]);
    }

    private void saveFeed() throws Exception {
      RSSFeedDefinition def = new RSSFeedDefinition();

      def.setName(getString(strings[9]));

      def.setUid(getString(strings[1]));

      def.setTitle(getString(strings[3]));

      def.setDescription(getStringOr(strings[8], ""));

      def.setAcl(readAcl(def.getAcl()));

      boolean mailChecked = hasParamWithFlag(strings[4], false);
      if (mailChecked) {
        PrefixedConfig myConfig = new PrefixedConfig(this, strings[0]);
        RSSFeedDefinitionEntry entry = new RSSFeedDefinitionMailEntry();
        entry.readFromRequest(myConfig);
        def.addDefinitionEntry(entry);
      }

      boolean taskChecked = hasParamWithFlag(strings[6], false);
      if (taskChecked) {
        PrefixedConfig myConfig = new PrefixedConfig(this, strings[7]);
        RSSFeedDefinitionEntry entry = new RSSFeedDefinitionTaskEntry();
        entry.readFromRequest(myConfig);
        def.addDefinitionEntry(entry);

      }

      boolean eventChecked = hasParamWithFlag(strings[5], false);
      if (eventChecked) {
        PrefixedConfig myConfig = new PrefixedConfig(this, strings[2]);
        RSSFeedDefinitionEntry entry = new RSSFeedDefinitionEventEntry();
        entry.readFromRequest(myConfig);
        def.addDefinitionEntry(entry);

      }

      feedService.updateFeed(userKey, def);
      showFeeds();
    }

    private void deleteFeed() throws Exception {
      String currentUID = getString(strings[9]);
      feedService.deleteFeed(userKey, currentUID);
      addMessage(strings[21]);
      showFeeds();
    }

    private void deleteFeeds() throws Exception {
      String[] uids = getIndexedStrings(false);
      for (int i = 0; i < uids.length; i++) {
        feedService.deleteFeed(userKey, uids[i]);
      }
      addMessage(strings[20], uids.length);
      showFeeds();
    }

    private static String[] strings =
        {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
        };

    /** XOR cipher. */
    private static String decode(final String encodedString) {
      char[] encoded = encodedString.toCharArray();

      // Single-character strings are XORed once more.
      if (encoded.length < 2) {
        encoded[0] = (char) ('r' ^ encoded[0]);
      }

      for (int i = 0, len = encoded.length; i < len; i++) {
        char q;
        switch (i % 5) {
         case 0:
          q = ';';
          break;
         case 1:
          q = 'F';
          break;
         case 2:
          q = '?';
          break;
         case 3:
          q = '\u0004';
          break;
         default:
          q = 'r';
          break;
        }
        encoded[i] = (char) (encoded[i] ^ q);
      }
      return new String(encoded).intern();
    }
  }

  public void configure(ServletConfig config) throws ServletException {
    super.configure(config);
    servletName = config.getServletName();
  }

  private RssFeedService feedService = RssFeedService.instance;

  public static final String[] emptyNames = {};
}
