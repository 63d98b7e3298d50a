/*
 * Serves a user's list of allowed mail addresses through paged listings, adding one address,
 * deleting selected ones and opening a blank entry form. WhiteListAction.dispatch sets the user
 * key and, for the list action, builds a new WhiteListPager, stores it in the session and shows
 * the page. For other actions it reuses the pager kept in the session or loads a new one, then
 * runs the matching helper. Changes go through WhiteListService, are followed by a serverContext
 * refresh and a message, and end with a reloaded listing.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.mail2.WhiteListService;
import com.welrelor.util.CodedException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class WhiteListServlet extends BaseServlet {
	
	private static final String pagePath = decryptString(toXorChars(""));
	public static final String listPath = decryptString(toXorChars(""));
	static final String addressParam = decryptString(toXorChars(""));
	public static final String whiteListParam = decryptString(toXorChars(""));
	public static final String[] actionNames = {
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars(""))
	};
	/**
	 * Set by configure; null until the servlet has been configured.
	 */
	public static String servletName;
	
	/**
	 * dispatch sets userKey, and folder when the action is not the list refresh, before any helper
	 * runs.
	 */
	class WhiteListAction extends BaseHandler {
		private UserKey userKey;
		/**
		 * The current pager, kept in the session under strings[4] and strings[6] so later actions
		 * can reuse it.
		 */
		private WhiteListPager folder;
		
		/**
		 * Attribute names, parameter names, page paths, messages and action names, looked up by
		 * index, so the order of entries matters everywhere.
		 */
		private static String[] strings = {
			decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
			decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
			decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
			decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
			decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
			decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
			decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
			decryptString(toXorChars("")), decryptString(toXorChars(""))
		};
		
		WhiteListAction() {
			super();
		}
		
		private void loadListing() throws Exception {
			// With no sort parameter, default sort attributes are set for the page and a null sort
			// mode is passed to the pager as is.
			String sortMode = getParameter(strings[15],false);
			if (sortMode==null) {
				attributes.setAttribute(strings[14],strings[16]);
				attributes.setAttribute(strings[18],strings[17]);
			}
			openListing(getParameter(strings[13],false), sortMode, getPageSize(),
				getNumericParameter(strings[12],false), false);
		}
		
		/**
		 * Always builds a new pager, lists the requested page and saves it in the session,
		 * replacing any earlier pager.
		 */
		private void openListing(String descend, String sortMode, 
				int pageSize, int pageOffset, boolean sizeUpdated) 
				throws Exception {
			folder = new WhiteListPager(this, serverContext, userKey);
			folder.listEntries(descend, sortMode, pageSize, pageOffset);
			putSessionObject(strings[4],strings[6],folder);
		}
		
		/**
		 * Reloads from the service so a change just made appears in the page that follows.
		 */
		private void refreshListing() throws Exception {
			loadListing();
			showItems();
		}
		
		private void showItems() throws Exception {
			Datum[] items = folder.getItems();
			attributes.setAttribute(strings[20],items);
			attributes.setAttribute(strings[19],strings[0]);
			forward(strings[21]);
		}
		
		private WhiteListDatum getWhiteListDatum() throws Exception {
			long id = getNumericParameter(strings[9]);
			WhiteListDatum whiteList
				= (WhiteListDatum)folder.getItem(id);
			if (whiteList==null) {
				folder.fetchItem(id);
				whiteList = (WhiteListDatum)folder.getItem(id);
			}
			return whiteList;
		}
		
		private void addAddress() throws Exception {
			// The address is trimmed before the entry is built.
			String address = getParameter(strings[16]).trim();
			WhiteListDatum datum = new WhiteListDatum(address);
			WhiteListService.instance.addAddress(userKey, datum, true);
			serverContext.refresh();
			// The message uses the address as held by the entry after the service call.
			addMessage(strings[22],datum.getAddress());
			refreshListing();
		}
		
		private void deleteAddresses() throws Exception {
			long[] ids = getSelectedIds();
			// The reported count is ids.length, the number of ids selected in the request.
			WhiteListService.instance.deleteAddresses(userKey,ids);
			serverContext.refresh();
			addMessage(strings[8],ids.length);
			refreshListing();
		}
		
		/**
		 * Only forwards to the entry form with a blank entry; the pager is not used.
		 */
		private void newAddress() throws Exception {
			WhiteListDatum datum = new WhiteListDatum("");
			attributes.setAttribute(strings[11],datum);
			forward(strings[10]);
		}
		
		protected void dispatch(String action) throws Exception {
			attributes.setAttribute(strings[1],strings[7]);
			userKey = getUserKey();
			// The list action builds a fresh listing and returns before any session lookup.
			if (action.equals(strings[0])) {
				refreshListing();
				return;
			}
			// reuse the pager kept in the session, if any
			Object obj = getSessionObject(strings[4], (Object) strings[6]);
			// Without a stored pager loadListing builds one, so add and delete always find folder
			// set.
			if (obj != null && obj instanceof WhiteListPager)
				folder = (WhiteListPager)obj;
			else
				loadListing();
			if (action.equals(strings[5])) {
				addAddress();
				return;
			}
			if (action.equals(strings[3])) {
				deleteAddresses();
				return;
			}
			if (action.equals(strings[2])) {
				newAddress();
				return;
			}
			// An unmatched action throws CodedException with code 1 and the action name.
			throw new CodedException(1, action);
		}
		
        private static char[] toXorChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x1e;
            }
            return chars;
        }

        /**
         * Each char is XORed with a key chosen by its index modulo 5, and the result is interned.
         */
        private static String decryptString(char[] chars) {
            for (int i = 0, len = chars.length; i < len; i++) {
                int b = 0;
                switch (i % 0x5) {
                    case 0x0:
                        b = 0x1b;
                        break;
                    case 0x1:
                        b = 0x5f;
                        break;
                    case 0x2:
                        b = 0x4b;
                        break;
                    case 0x3:
                        b = 0x19;
                        break;
                    case 0x4:
                        b = 0x1e;
                        break;
                }
                chars[i] = (char) (chars[i] ^ b);
            }
            return new String(chars).intern();
        }

    }
	
	/**
	 * The inner class is non-static, so each handler is tied to this servlet instance.
	 */
	protected BaseHandler createHandler() {
		return new WhiteListAction();
	}
	
    /**
     * The base configure runs first, then the servlet name is recorded.
     */
    public void configure(ServletConfig config) throws ServletException {
        super.configure(config);
        WhiteListServlet.servletName = config.getServletName();
    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x57;
        }
        return chars;
    }

    private static String decryptString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            int b = 0;
            switch (i % 0x5) {
                case 0x0:
                    b = 0x66;
                    break;
                case 0x1:
                    b = 0x1b;
                    break;
                case 0x2:
                    b = 0x6a;
                    break;
                case 0x3:
                    b = 0x41;
                    break;
                case 0x4:
                    b = 0x57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ b);
        }
        return new String(chars).intern();
    }

}
