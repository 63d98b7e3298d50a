/*
 * Prepares page-scope attributes for managing the folder found under the strings[21] attribute:
 * its display name, group name, share owner and name, sharing flags, permissions, and a set of
 * URLs. Permissions come from the nearest linked ancestor, or else from a page attribute. All URLs
 * come from one SessionUrlEncoder, which rewrites the strings[5] parameter between toUrl calls, so
 * parameters set earlier carry into later URLs. ThemeResTag.devMode switches several steps to
 * simpler results. The body is then evaluated with these attributes in place.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileFolderGroupDatum;
import com.welrelor.freedom.common.ShareSettings;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.DatumServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ManageFolderTag extends TagSupport {
	private static String[] strings = new String[] { xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")), xorDecode(stringToChars("")),
			xorDecode(stringToChars("")), xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")), xorDecode(stringToChars("")),
			xorDecode(stringToChars("")), xorDecode(stringToChars("")), xorDecode(stringToChars("")),
			xorDecode(stringToChars("")), xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")), xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")), xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")),
			xorDecode(stringToChars("")), xorDecode(stringToChars("")),
			xorDecode(stringToChars("")) };

	public int doStartTag() throws JspException {
		boolean devMode = ThemeResTag.devMode;
		try {
			String shareOwner;
			String shareName;
			Datum folder = (Datum) pageContext
					.findAttribute(strings[21]);
			SessionUrlEncoder encoder = new SessionUrlEncoder(this,
					pageContext);
			encoder.setTarget(DatumServlet.servletName);
			encoder.getParam(DatumServlet.MANAGE_FOLDER_ACTION);
			// The folder id becomes a parameter of every URL built below, so folder must be
			// non-null here.
			encoder.setParam(strings[12],
					Long.toString(folder.getId()));
			String groupName = (String) pageContext
					.findAttribute(strings[29]);
			encoder.setParam(strings[10], groupName);
			String parentPerms = null;
			boolean inherited = false;

			ShareSettings settings;
			boolean linked;
			boolean shared;
			boolean superShared;
			boolean canShare;
			// Only Shareable folders that are not FileFolderGroupDatum get real flags. All others
			// take the else branch, where settings is null; settings is read only when linked is
			// true, and linked cannot be true in that branch.
			if ((folder instanceof Shareable)
					&& (!(folder instanceof FileFolderGroupDatum))) {
				Shareable sFolder = (Shareable) folder;
				settings = sFolder.getShareSettings();
				linked = settings.isLinked();
				shared = settings.isShared();
				superShared = false;
				// A contacts folder asks itself whether it can be shared. In devMode, as for any
				// other folder, sharing is allowed just when the folder is not linked.
				if ((sFolder instanceof ContactsFolderDatum)) {
					canShare = ((ContactsFolderDatum) sFolder).canShare();
					if (devMode)
						canShare = !linked;
				} else {
					canShare = !linked;
				}
				// walk up the ancestors until a linked folder gives the owner
				Datum ancestor = folder;
				// Walks from the folder up its parents, stopping at the first linked Shareable,
				// whose shareOwner becomes parentPerms. Any shared ancestor other than the folder
				// sets superShared. For example, a plain folder with a shared parent and a linked
				// grandparent gives superShared true and takes parentPerms from the grandparent.
				while ((ancestor != null) && (parentPerms == null)) {
					if ((ancestor instanceof Shareable)) {
						ShareSettings ancestorSettings = ((Shareable) ancestor)
								.getShareSettings();
						if (ancestorSettings.isLinked()) {
							parentPerms = ancestorSettings.linkData.shareOwner;
							if (!devMode)
								break;
						}
						if ((ancestorSettings.isShared()) && (ancestor != folder))
							superShared = true;
					}
					ancestor = ancestor.getParent();
					// In devMode only the folder itself is examined. superShared then stays false,
					// and parentPerms is set only if the folder is linked.
					if (devMode)
						break;
				}
			} else {
				canShare = linked = shared = superShared = false;
				settings = null;
			}
			// With no linked ancestor, parentPerms falls back to the strings[24] attribute and
			// inherited becomes true.
			if (parentPerms == null) {
				parentPerms = (String) pageContext
						.findAttribute(strings[24]);
				inherited = true;
			}
			String userLang = BaseServlet.getUserLanguage(pageContext
					.getSession());
			if (linked) {
				shareOwner = settings.linkData.shareOwner;
				shareName = settings.linkData.shareName;
				String scan = BaseServlet
						.getMimeTypeForRequest((HttpServletRequest) pageContext
								.getRequest());
				// If the request yields a MIME type, shareName is replaced by the catalog's scoped
				// string for the user's language. The raw shareName is passed along as the third
				// argument.
				if (scan != null)
					shareName = MessageCatalog.getScopedString(userLang,
							scan, shareName);
				if (devMode)
					shareName = shareOwner = "";
			} else {
				shareName = shareOwner = "";
			}
			boolean isNew = 0 == folder.getId();
			// These attributes go to page scope, so the body that runs after doStartTag returns
			// can read them.
			pageContext.setAttribute(strings[9],
					folder.getDisplayName(userLang));

			pageContext.setAttribute(strings[0], groupName);
			pageContext.setAttribute(strings[30], shareOwner);
			pageContext.setAttribute(strings[25], shareName);

			pageContext.setAttribute(strings[28], Boolean
					.valueOf(linked));
			pageContext.setAttribute(strings[15], Boolean
					.valueOf(shared));
			pageContext.setAttribute(strings[17], Boolean
					.valueOf(superShared));
			pageContext.setAttribute(strings[16], Boolean
					.valueOf(isNew));
			pageContext.setAttribute(strings[23], Boolean
					.valueOf(canShare));
			pageContext.setAttribute(strings[8], Boolean
					.valueOf(inherited));
			pageContext.setAttribute(strings[1], parentPerms);
			// Each URL below comes from the same encoder with only strings[5] changed, so the
			// folder id and group name appear in every one.
			encoder.setParam(strings[5], strings[13]);
			pageContext.setAttribute(strings[4], encoder.toUrl());
			encoder.setParam(strings[5], strings[14]);
			pageContext.setAttribute(strings[18], encoder.toUrl());
			encoder.setParam(strings[5], strings[3]);
			pageContext.setAttribute(strings[19], encoder.toUrl());
			encoder.setParam(strings[5], strings[31]);
			pageContext.setAttribute(strings[6], encoder.toUrl());
			// strings[22] is set here and never removed, so it also appears in the strings[26] URL
			// and in the final one.
			encoder.setParam(strings[5], strings[27]);
			encoder
					.setParam(strings[22],
							Long.toString(folder.getId()));
			pageContext.setAttribute(strings[7], encoder.toUrl());
			encoder.setParam(strings[5], strings[11]);
			pageContext.setAttribute(strings[26], encoder.toUrl());

			// The last URL keeps every parameter set so far. Its target is the value
			// DatumFactory.getIconName gives for the group's index.
			encoder.setTarget(DatumFactory.getIconName(DatumFactory
					.indexOfName(groupName)));
			// A new folder gets strings[31], unless devMode replaces it with strings[20]. An
			// existing folder always gets strings[20].
			if (isNew) {
				encoder.setParam(strings[5], strings[31]);

				if (devMode)
					encoder.setParam(strings[5], strings[20]);
			} else {
				encoder.setParam(strings[5], strings[20]);
			}
			pageContext.setAttribute(strings[2], encoder.toUrl());
		} catch (Throwable e) {
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspException(e.getMessage());
		}
		return javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE;
	}
	
	/**
	 * A one-character array also has its char XORed with 5, so after xorDecode it carries 5 and
	 * 117, which is XOR 112. Longer arrays are returned unchanged.
	 */
	private static char[] stringToChars(String s) {
		char[] cArray = (char[]) s.toCharArray();

		if (cArray.length < 2) {
			cArray[0] = (char) (cArray[0] ^ 5);
		}
		return cArray;
	}
	
	/**
	 * Each char is XORed with the key for its index modulo 5 and written back into the passed
	 * array. For example, index 9 gives 4 and key 5. The returned String is interned.
	 */
	private static String xorDecode(char[] encCharsArray) {
		int index = 0;
		int limit;
		for (limit = encCharsArray.length; index < limit; index++) {
			char c = encCharsArray[index];

			int key = 0;
			switch (index % 5) {
			case 0:
				key = 117;
				break;
			case 1:
				key = 122;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 90;
				break;
			default:
				key = 5;
				break;
			}
			c = (char) (c ^ key);
			encCharsArray[index] = c;
		}
		return new String(encCharsArray).intern();
	}
}
