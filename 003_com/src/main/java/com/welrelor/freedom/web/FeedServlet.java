/*
 * Serves the per-user feed pages. createHandler gives each request a new FeedAction, whose
 * dispatch sets a session attribute and a default view, reads the user key, and routes the action
 * name to listing, editing, saving or deleting feeds. The handlers work through RSSFeedService and
 * pass results to views by storing them in the session and calling setView. Save and delete end by
 * running listFeeds, so the list view shows the change. An unmatched action ends in a
 * LocalizedException.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.RSSFeedDefinition;
import com.welrelor.freedom.common.RSSFeedDefinitionEntry;
import com.welrelor.freedom.common.RSSFeedDefinitionEventEntry;
import com.welrelor.freedom.common.RSSFeedDefinitionMailEntry;
import com.welrelor.freedom.common.RSSFeedDefinitionTaskEntry;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.RSSFeedService;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.PrefixedConfigLoader;
import com.welrelor.util.RandomUtil;

import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class FeedServlet extends HandlerServlet {

	/**
	 * Set in initialize from the servlet config, so it stays null until the container has
	 * initialized this servlet; because it is static, the last initialized instance sets it.
	 */
	public static String servletName;


	private RSSFeedService feedStore = RSSFeedService.instance;

	public static final String[] emptyList = new String[0];


	// ===========================
	// HandlerServlet overrides
	// -----------------------------------------------------------------------
	@Override
	protected RequestHandler createHandler () {
		return new FeedAction ();
	}


	// ===================
	// Request handler
	// -------------------------------------------------------------------------

	class FeedAction extends HandlerServlet.RequestHandler {
		/**
		 * Set by dispatch at the start of each request before any handler runs; every handler uses
		 * it to scope its service calls to the current user.
		 */
		private UserKey userKey;

		/**
		 * Action, parameter, session and view names, decoded once when the class loads; the
		 * indexes used below must stay in step with the order of this table.
		 */
		private static String[] strings = {
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
			xorDecode(toKeyChars("")),
		};


		/**
		 * When the input has fewer than two characters, XORs its first character with a fixed
		 * value; otherwise returns the characters unchanged for xorDecode.
		 */
		private static char[] toKeyChars (String s) {
			char[] ret = s.toCharArray();

			if (ret.length < 2) {
				ret[0] = (char) (ret[0] ^ (char) 102);
			}

			return ret;
		}

		/**
		 * XORs each character with a five-entry key repeating by index modulo 5, then interns the
		 * result so the table holds shared string instances.
		 */
		private static String xorDecode (char[] s) {
			int[] key = new int[]{
				(int) 117, (int) 116, (int) 58, (int) 111, (int) 102
			};

			int len = s.length;

			for (int i = 0; i < len; i++) {
				s[i] = (char) (s[i] ^ key[i%5]);
			}

			return new String (s).intern ();
		}

		// ------- 'view all feeds' page ---------------------------------------
		/** Shows the list of the user's feeds */
		private void listFeeds () throws Exception {
			// The list is stored in the session for the list view rather than returned, so callers
			// such as saveFeed and removeFeed only need to call this last.
			java.util.List feeds = feedStore.getFeeds(userKey);
			session.setAttribute (strings[1], feeds);
			setView (strings[0]);
		}

		// ------- Edit page -------------------------------------------------
		private void editFeed () throws Exception {
			// The uid parameter is optional here; when it is absent, a new feed is being created.
			String name = getLocalizedString(strings[10], false);
			RSSFeedDefinition feed;
			if (name == null) {
				feed = new RSSFeedDefinition();
				feed.isNew = true;
				// A new feed's uid is an eight-character random token, an underscore and the
				// current time in milliseconds, so two feeds created in the same millisecond still
				// differ by token.
				feed.setUid(RandomUtil.randomToken(8) + '_' + System.currentTimeMillis());

				if (HandlerServlet.debugFlag != 0) {
					feed = feedStore.getFeedByUID(userKey, name);
				}
			} else {
				feed = feedStore.getFeedByUID(userKey, name);
			}

			// Post the datum to the page
			session.setAttribute (strings[21], feed);
			setView (strings[20]);
		}

		// ------- Save feed -----------------------------------------------------
		/** Saves the feed and shows the feed list */
		private void saveFeed() throws Exception {
			// The saved definition is built only from this request's parameters, not from the
			// stored feed; updateFeed receives this fresh object.
			RSSFeedDefinition feed = new RSSFeedDefinition();

			feed.setName(getLocalizedString(strings[11]));
			feed.setUid(getLocalizedString(strings[10]));
			feed.setTitle(getLocalizedString(strings[7]));
			// Unlike name, uid and title, the description may be absent and then becomes an empty
			// string.
			String desc = getLocalizedStringWithDefault(strings[4], "");
			feed.setDescription(desc);

			feed.setAcl (populateAcl (
				feed.getAcl ())
			);


			// Each entry type is added only when its flag parameter is present; its settings are
			// read through a PrefixedConfigLoader limited to that type's parameter prefix.
			if (hasParam(strings[3], false)) {
				PrefixedConfigLoader cfg = new PrefixedConfigLoader(getParamReader(), strings[6]);
				RSSFeedDefinitionEntry entry = new RSSFeedDefinitionMailEntry();
				entry.readFromRequest(cfg);
				feed.addDefinitionEntry(entry);
			}

			if (hasParam(strings[5], false)) {
				PrefixedConfigLoader cfg = new PrefixedConfigLoader(getParamReader(), strings[9]);
				RSSFeedDefinitionEntry entry = new RSSFeedDefinitionTaskEntry();
				entry.readFromRequest(cfg);
				feed.addDefinitionEntry(entry);
			}

			if (hasParam(strings[8], false)) {
				PrefixedConfigLoader cfg = new PrefixedConfigLoader(getParamReader(), strings[2]);
				RSSFeedDefinitionEntry entry = new RSSFeedDefinitionEventEntry();
				entry.readFromRequest(cfg);
				feed.addDefinitionEntry(entry);
			}

			feedStore.updateFeed(userKey, feed);

			listFeeds();
		}

		private void removeFeed() throws Exception
		{
			// Deletion is keyed by the same parameter that saveFeed stores as the feed name.
			String name = getLocalizedString(strings[11]);

			feedStore.deleteFeed(userKey, name);

			redirect(strings[23]);
			// listFeeds still runs after the redirect call, so the session holds the refreshed
			// list.
			listFeeds();
		}


		private void removeFeeds () throws Exception {
			int debugFlag = HandlerServlet.debugFlag;

			// The names of the feeds checked on the list page; the message below reports how many
			// were selected.
			String[] names= getSelectedStrings(false);

			for (int i=0; i< names.length; i++) {

				feedStore.deleteFeed(userKey, names[i]);
				if (debugFlag != 0)
					break;
			}

			// Redisplay the current page with a message
			setMessage (strings[22], names.length);

			listFeeds ();
		}

		@Override
		protected void dispatch(String action) throws Exception {
			// The checks run in sequence; with debugFlag zero the first match returns, otherwise
			// control continues into the later checks and finally reaches the exception.
			int debugFlag = HandlerServlet.debugFlag;

			// These defaults are set before any handler runs, so a handler that calls setView
			// replaces this view.
			session.setAttribute(strings[15], strings[17]);
			setView(strings[19]);
			// Must be read before any handler, since each one passes userKey to the feed service.
			userKey = getUserKey();

			if (action.equals(strings[13])) {
				listFeeds();
				if (debugFlag == 0) return;
			}

			if (action.equals(strings[14])) {
				editFeed();
				if (debugFlag == 0) return;
			}

			if (action.equals(strings[16])) {
				removeFeeds();
				if (debugFlag == 0) return;
			}

			if (action.equals(strings[18])) {
				removeFeed();
				if (debugFlag == 0) return;
			}

			if (action.equals(strings[12])) {
				saveFeed();
				if (debugFlag == 0) return;
			}

			// Reached for any action name not matched above, carrying the name for the error text.
			throw new LocalizedException (1, action);
		}
	}

	@Override
	public void initialize(ServletConfig cfg) throws ServletException {
		// The base initialization runs first, before the name is stored.
		super.initialize(cfg);

		// Stash servlet name in static field for later reference
		servletName = cfg.getServletName ();
	}

}
