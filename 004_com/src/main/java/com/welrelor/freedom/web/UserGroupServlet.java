/*
 * Serves a user's contact groups: listing them, opening a blank or existing group for editing,
 * saving a group with its contact ids, and deleting one. createHandler supplies a UserGroupAction
 * whose dispatch sets the current user key and routes the action name to one helper. Each helper
 * calls UserService, sets request attributes and forwards to a page, and save and delete end by
 * showing the list again. configure stores the servlet name in a static field for other code to
 * read.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.UserGroupDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.UserService;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.CodedException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class UserGroupServlet extends BaseServlet {
	
    public static final String groupPage = decryptString(toXorChars(""));
	static final String listParam = decryptString(toXorChars(""));
    public static final String groupParam = decryptString(toXorChars(""));
    /**
     * Set by configure; null until the servlet has been configured.
     */
    public static String servletName;
    public static final String[] pageNames = new String[] {
		decryptString(toXorChars("")),
		decryptString(toXorChars("")),
		decryptString(toXorChars(""))
    };
    /**
     * One service reference shared by every handler of this servlet.
     */
    private static final UserService service = UserService.instance;
	
	/**
	 * dispatch sets userKey before any action runs, and every helper below relies on it.
	 */
	class UserGroupAction extends BaseHandler {
        /**
         * Attribute names, parameter names, page paths, messages and action names, all looked up
         * by index, so the order of entries matters to every helper.
         */
        private static String[] strings = {
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")),
            decryptString(toXorChars("")), decryptString(toXorChars(""))
        };
		
		private UserKey userKey;
		
		UserGroupAction() {
			super();
		}
		
		/**
		 * Scope is 1 when the first optional parameter is absent or equals strings[13], else 2;
		 * status is 0 only when the second equals strings[11], else 1.
		 */
		private void showUserGroups() throws Exception {
            request.removeAttribute(strings[19]);
			String nextPage = getStringWithFlag(strings[16], false);
            request.setAttribute(strings[20], strings[13]);
            request.setAttribute(strings[12], strings[14]);
			int scope = nextPage==null||nextPage.equals(strings[13]) ? 1 : 2;
			nextPage = getStringWithFlag(strings[18], false);
			int status = nextPage!=null&&nextPage.equals(strings[11]) ? 0 : 1;
			UserGroupDatum[] groups
				= service.getUserGroups(userKey, scope, status);
			// The fetched groups go to the page as a request attribute before forwarding.
			request.setAttribute(strings[10],groups);
            request.setAttribute(strings[15], strings[2]);
			forward(strings[17]);
		}
		
		/**
		 * An empty group opens the same edit page that editUserGroup uses, so the form starts
		 * blank.
		 */
		private void newUserGroup() throws Exception {
			UserGroupDatum group = new UserGroupDatum("");
			request.setAttribute(strings[9],group);
			forward(strings[8]);
		}

		private void editUserGroup() throws Exception {
			// The name is required here, unlike in saveUserGroup, where its absence means a new
			// group.
			String name = getString(strings[7]);
			UserGroupDatum group
				= service.getUserGroupDatum(userKey, name);
			request.setAttribute(strings[9],group);
			forward(strings[8]);
		}
		
		private void saveUserGroup() throws Exception {
			// A null old name marks a new group; otherwise it is the name the group had before
			// editing.
			String oldName = getStringWithFlag(strings[7],false);
			String[] values = getStringArrayWithFlags(strings[21],false,false);
			long[] contacts = new long[values.length];
			// Every value must parse as a long; a bad one throws before any group is deleted or
			// written.
			for (int i = 0; i < contacts.length; i++)
				contacts[i] = Long.parseLong(values[i]);
			String newName = getString(strings[24]);
			// A rename deletes the group under its old name, then writes the group under the new
			// name.
			if (oldName!=null && !newName.equals(oldName)) {
				service.deleteUserGroup(userKey, oldName);
			}
			service.setUserGroup(userKey, newName, contacts);
			// A new group gets a message with its name, an update gets a plain message.
			if (oldName==null) {
				addMessage(strings[23],newName);
			} else {
				addMessage(strings[22]);
			}
			showUserGroups();
		}
		
		private void deleteUserGroup() throws Exception {
			String name = getString(strings[7]);
			service.deleteUserGroup(userKey, name);
			addMessage(strings[25], name);
			// The server context is restarted after the delete and before the list is shown again.
			serverContext.startup();
			showUserGroups();
		}
		
		/**
		 * Sets a common attribute and the user key first; an unmatched action throws
		 * CodedException with code 1 and the action name.
		 */
		protected void dispatch(String action) throws Exception {
			request.setAttribute(strings[1], strings[3]);
			userKey = currentKey();
			if (action.equals(strings[2])) {
				showUserGroups();
				return;
			}
			if (action.equals(strings[5])) {
				newUserGroup();
				return;
			}
			if (action.equals(strings[4])) {
				editUserGroup();
				return;
			}
			if (action.equals(strings[6])) {
				saveUserGroup();
				return;
			}
			if (action.equals(strings[0])) {
				deleteUserGroup();
				return;
			}
			throw new CodedException(1, action);
		}

        private static char[] toXorChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x31;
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
                        b = 0x4b;
                        break;
                    case 0x1:
                        b = 0x10;
                        break;
                    case 0x2:
                        b = 0x1e;
                        break;
                    case 0x3:
                        b = 0x10;
                        break;
                    case 0x4:
                        b = 0x31;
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
		return new UserGroupAction();
	}
	
    /**
     * The base configure runs first, then the name is recorded.
     */
    public void configure(ServletConfig config) throws ServletException {
        super.configure(config);
        UserGroupServlet.servletName = config.getServletName();
    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x2f;
        }
        return chars;
    }

    private static String decryptString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            int b = 0;
            switch (i % 0x5) {
                case 0x0:
                    b = 0x4c;
                    break;
                case 0x1:
                    b = 0x25;
                    break;
                case 0x2:
                    b = 0x5f;
                    break;
                case 0x3:
                    b = 0x26;
                    break;
                case 0x4:
                    b = 0x2f;
                    break;
            }
            chars[i] = (char) (chars[i] ^ b);
        }
        return new String(chars).intern();
    }

}
