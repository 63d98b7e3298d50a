/*
 * Serves resource list, view, create and delete pages. createHandler gives each request a
 * ResourceAction, whose dispatch reads the user key, then reloads or restores a ResourceDatumPager
 * kept under a session attribute, and routes the action name to one handler. Changes go through
 * appContext.invokeWithTwoArgs followed by startServices, after which the handler reloads the
 * pager and shows the list. Views get their data from session attributes and setView, and single
 * resources come from the pager cache, loading on a miss.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.ResourceUserDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.LocalizedException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class ResourceServlet extends BaseServlet {

	/**
	 * These static strings are built at class load by decryptString(decodeString(...)).
	 */
	private static final String logTag = decryptString (decodeString (""));
	static final String defaultKey = decryptString (decodeString (""));
	/**
	 * Set in initServlet from the servlet config; null until then.
	 */
	public static String servletName;



	public static final String defaultValue = decryptString (decodeString (""));

	/**
	 * Public table of parameter names shared with other classes in the package.
	 */
	public static final String paramNames[] = new String[]{
		decryptString (decodeString ("")),
		decryptString (decodeString ("")),
		decryptString (decodeString ("")),
		decryptString (decodeString ("")),
		decryptString (decodeString ("")),
		decryptString (decodeString ("")),
	};


	// ===========================
	// BaseServlet overrides
	// -----------------------------------------------------------------------
	@Override
	protected RequestHandler createHandler () {
		return new ResourceAction ();
	}



	// ==========================
	// Request handler
	// -----------------------------------------------------------------------
	class ResourceAction extends BaseServlet.RequestHandler {

		/**
		 * The pager for this request, either restored from the session in dispatch or newly built
		 * by showPage.
		 */
		private ResourceDatumPager pager;
		private UserKey userKey;
		/**
		 * Action, parameter, session and view names decoded at class load; the indexes used by the
		 * handlers must follow this order.
		 */
		private static String[] strings = {
			xorDecode (toKeyChars ("")),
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
		 * value; otherwise returns it unchanged for xorDecode.
		 */
		private static char[] toKeyChars (String s) {
			char[] ret = s.toCharArray();

			if (ret.length < 2) {
				ret[0] = (char) (ret[0] ^ (char) 120);
			}

			return ret;
		}

		/**
		 * XORs each character with a five-entry key repeating by index modulo 5, then interns the
		 * result.
		 */
		private static String xorDecode (char[] s) {
			int[] key = new int[]{
				(int) 22, (int) 95, (int) 111, (int) 29, (int) 120
			};

			int len = s.length;

			for (int i = 0; i < len; i++) {
				s[i] = (char) (s[i] ^ key[i%5]);
			}

			return new String (s).intern ();
		}

		/**
		 * Loads the pager with the requested view and status.
		 */
		private void loadPage () throws Exception {
			// The status parameter is optional; when it is absent, two default session attributes
			// are set before the page is shown.
			String status = getLocalizedString (strings[15], false);

			// Add a default status constraint if there isn't one in place
			if (status == null) {
				session.setAttribute (strings[18], strings[14]);
				session.setAttribute (strings[16], strings[17]);
			}

			// The view and status values may be null; the pager maps them to its own codes.
			showPage (
				getLocalizedString (strings[19], false),
				status,
				getPageNumber (),
				getIntParam (strings[13], false),
				false
			);
		}

		private void showPage (
			String view,
			String status,
			int startPage,
			int pageSize,
			boolean preserveConfiguration)
			throws Exception
		{
			// Every call builds a new pager whose codes start at -1, so the page is always fetched
			// fresh; it is then stored under the same keys that dispatch reads back.
			this.pager = new ResourceDatumPager (this, appContext, userKey);
			this.pager.fetchPage (view, status, startPage, pageSize);
			forwardWithAttribute (strings[24], strings[21], this.pager);
		}

		/**
		 * Redisplay the page from the pager.
		 */
		private void reload () throws Exception {
			// Order matters: showList reads this.pager, which loadPage has just replaced.
			loadPage ();
			showList ();
		}

		/**
		 * Show page from the pager.
		 */
		private void showList () throws Exception {
			Datum[] page = this.pager.getPage ();
			session.setAttribute (strings[9], page);
			session.setAttribute (strings[7], strings[10]);
			setView (strings[8]);
		}

		/**
		 * View a existing Resource
		 */
		private void viewResource () throws Exception {
			ResourceUserDatum datum = fetchResource ();
			session.setAttribute (strings[12], datum);
			setView (strings[11]);
		}
		
		
		/**
		 * Delete a existing Resource
		 */
		private void deleteResource () throws Exception {
			long id = getLongParam (strings[5]);
			
			// The delete is invoked through appContext, and startServices runs before the redirect
			// and reload, so the reloaded page is fetched after the call.
			appContext.invokeWithTwoArgs (strings[3], strings[29], userKey, new Long (id));
			appContext.startServices ();
			redirect (strings[31]);

			reload ();
		}

		/**
		 * Create a new Resource
		 */
		private void newResource () throws Exception {
			// A blank datum with an empty name gives the edit view an empty form.
			ResourceUserDatum datum = new ResourceUserDatum ("");
			session.setAttribute (strings[12], datum);
			setView (strings[11]);
		}

		/**
		 * Create or update a Resource.
		 */
		private void createResource () throws Exception {
			long id = getLongParam (strings[5]);

			// Poplulate a new datum from request parameters
			ResourceUserDatum datum = new ResourceUserDatum (
				id, getLocalizedString (strings[2]), getUserMgr().getOwnerKey()
			);

			datum.setDescription (
				getLocalizedString (strings[0], false)
			);
		
	
			// An id of 0 from the request marks a new resource; the flag is taken before the
			// invoke call.
			boolean id_being_created = datum.getId() == 0L;

			// Create or update the single requested Resource object
			appContext.invokeWithTwoArgs (
				strings[3],
				strings[4],
				userKey,
				datum
			);
			appContext.startServices ();

			// New resources get a message naming them; updates get a redirect instead.
			if (id_being_created) {
				setMessage (strings[1], datum.getName ());

				if (BaseServlet.debugFlag != 0) {
					redirect (strings[6]);
				}
			}
			else {
				redirect (strings[6]);
			}

			// Redisplay the current page
			reload ();
		}

		/**
		 * Looks in the pager's loaded data first; on a miss asks the pager to load the id and
		 * looks again, so the result can still be null when the id is not found.
		 */
		private ResourceUserDatum fetchResource () throws Exception {
			long id = getLongParam (strings[5]);
			ResourceUserDatum datum = (ResourceUserDatum)
			this.pager.getById (id);
			if (datum == null) {
				this.pager.ensureLoaded (id);
				datum = (ResourceUserDatum)
				this.pager.getById (id);
			}
			return datum;
		}

		private void deleteResources () throws Exception {
			int debugFlag = BaseServlet.debugFlag;
			// The ids checked on the list page; startServices runs once after all invoke calls
			// rather than once per id.
			long[] ids= getSelectedIds();

			for (int i=0; i<ids.length; i++) {
				appContext.invokeWithTwoArgs (strings[3], strings[29], userKey, new Long(ids[i]));
				if (debugFlag != 0) {
					break;
				}
			}
			appContext.startServices ();
			// Redisplay the current page with a message
			setMessage (strings[30], ids.length);
			reload ();
		}


		/**
		 * Dispatch based on the specified request action.
		 */
		@Override
		protected void dispatch (String action) throws Exception {
			// With debugFlag zero each matched action returns; otherwise control continues through
			// the later checks and ends at the exception.
			int debugFlag = BaseServlet.debugFlag;

			session.setAttribute (strings[20], strings[23]);
			userKey = getUserKey ();

			// Reload and show the list
			if (action.equals (strings[10])) {
				// The list action builds a fresh pager and returns before the session pager is
				// looked up.
				reload ();

				if (debugFlag == 0) {
					return;
				}
			}

			// Restore the pager from session
			Object pgr = getAttribute (strings[24], strings[21]);

			// The instanceof test also rejects null; when the session holds no usable pager,
			// loadPage builds one, so every later handler has a pager.
			if (pgr != null && pgr instanceof ResourceDatumPager) {
				this.pager = (ResourceDatumPager) pgr;

				if (debugFlag != 0) {
					loadPage ();
				}
			}
			else {
				loadPage ();
			}

			if (action.equals (strings[25])) {
				createResource ();

				if (debugFlag == 0) {
					return;
				}
			}

		if (action.equals (strings[26])) {
			viewResource ();

				if (debugFlag == 0) {
					return;
				}
			}


			if (action.equals (strings[28])) {
				deleteResources ();

				if (debugFlag == 0) {
					return;
				}
			}

			if (action.equals (strings[27])) {
				newResource ();

				if (debugFlag == 0) {
					return;
				}
			}

			if (action.equals (strings[22])) {
				deleteResource ();

				if (debugFlag == 0) {
					return;
				}
			}

			// Unrecognized action
			throw new LocalizedException (1, action);
		}
	}



	@Override
	public void initServlet (ServletConfig cfg) throws ServletException {
		// The base initialization runs first, before the name is stored.
		super.initServlet (cfg);

		// Stash servlet name in static field for later reference
		servletName = cfg.getServletName ();
	}

	/**
	 * When the input has fewer than two characters, XORs its first character with a fixed value;
	 * otherwise returns the characters unchanged for decryptString.
	 */
	private static char[] decodeString(String s) {
		char[] ret = s.toCharArray();
		if (ret.length < 2) {
			ret[0] = (char)((char)50 ^ ret[0]);
		}

		return ret;
	}

	/**
	 * XORs each character with a five-entry key repeating by index modulo 5, then interns the
	 * resulting string.
	 */
	private static String decryptString(char[] s) {
		int[] key = new int[]{
			(int)30, (int)6, (int)27, (int)42, (int)50
		};

		int len = s.length;
		for (int i = 0; i < len; i++) {
			s[i] = (char)((char)key[i%5] ^ s[i]);
		}

		return new String(s).intern();
	}

}
