/*
 * Reads a file-or-folder object from the page attributes and publishes its properties into page
 * scope for the tag body: id, display name and path in the user's language, date, write
 * permission, description, lock state and a series of link URLs. All links come from one
 * SessionUrlEncoder whose parameters are changed in place between build calls, so each URL keeps
 * every parameter set before it. Attribute and parameter names are read by position from a static
 * string table built at class load by the two private helpers. Any exception is logged and
 * rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.DescriptedFileFolderDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.FreedomServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class FileFolderTag extends TagSupport {

	/**
	 * Runs once per tag start and publishes every attribute before the body is evaluated, so the
	 * body can read them directly.
	 */
	@Override
	public int doStartTag() throws JspException {
		try {

			// If the attribute is missing, the call to getId below throws; the catch block turns
			// that into a JspTagException. An attribute of another type fails the cast the same
			// way.
			FileFolderDatum file = (FileFolderDatum) pageContext
					.findAttribute(encodedStrings[37]);

			pageContext.setAttribute(encodedStrings[12], new Long(file.getId()));

			// The same language value is used for both the display name and the display path, so
			// the two always match.
			final String language = BaseServlet.getUserLanguage(pageContext
					.getSession());

			pageContext.setAttribute(encodedStrings[44], file
					.getDisplayName(language));

			pageContext.setAttribute(encodedStrings[2], file
					.getDisplayNamePath(language));

			pageContext.setAttribute(encodedStrings[27], new Date(file
					.getDate()));

			pageContext.setAttribute(encodedStrings[15], new Boolean(file
					.canWrite()));

			// Only the DescriptedFileFolderDatum subtype carries a description; any other item
			// gets an empty one.
			String description = (file instanceof DescriptedFileFolderDatum ? ((DescriptedFileFolderDatum) file).description: "");

			// In dev mode the description is blanked whatever the item holds.
			if (ThemeResTag.devMode) {
				description = "";
			}

			// nullToEmpty covers a subtype whose description field is null.
			pageContext.setAttribute(encodedStrings[28], StringUtils.nullToEmpty(description));

			boolean isFileLocked = file.isLocked();
			pageContext.setAttribute(encodedStrings[4], new Boolean(isFileLocked));

			// Starts false so the attribute set after this block is false for an unlocked item.
			boolean canUnlockLock = false;

			// The owner, lock date and unlock attributes are set only inside this branch, so the
			// body should read them only when the item is locked.
			if (isFileLocked) {
				final String owner = file.getLockOwner();
				final String userId = ((String) (pageContext.getSession()
						.getAttribute(encodedStrings[22])));

				// The comparison ignores case; an owner "ABC" and a session user "abc" give true.
				// A missing session user gives false.
				canUnlockLock = ((userId != null) && owner
						.equalsIgnoreCase(userId));
				pageContext.setAttribute(encodedStrings[26], owner);
				pageContext.setAttribute(encodedStrings[34], new Date(file
						.getLockDate()));

				// true if the user owns the lock or the item is not linked
				// recursively
				pageContext.setAttribute(encodedStrings[19], new Boolean(
						canUnlockLock || !(file.isLinkedRecursive())));
			}

			pageContext.setAttribute(encodedStrings[45], new Boolean(
					canUnlockLock));

			// base url used by all links
			SessionUrlEncoder baseLinkUrl = new SessionUrlEncoder(this,
					pageContext);

			// Servlet name and excluded names are set before the parameters, because every URL
			// built below depends on them.
			baseLinkUrl.setServletName(FreedomServlet.servletName);
			baseLinkUrl.setExcludedNames(FreedomServlet.excludedNames);
			baseLinkUrl.setParam(encodedStrings[30], Long.toString(file.getId()));
			baseLinkUrl.removeParam(encodedStrings[6]);
			baseLinkUrl
					.setParam(encodedStrings[21], encodedStrings[25]);
			baseLinkUrl.removeParam(encodedStrings[3]);

			// Each later setParam overwrites the same parameter name, so the ten URLs built here
			// differ only in that one value.
			pageContext.setAttribute(encodedStrings[39], baseLinkUrl.buildUrl());
			baseLinkUrl.setParam(encodedStrings[21], encodedStrings[40]);
			pageContext.setAttribute(encodedStrings[36], baseLinkUrl.buildUrl());
			baseLinkUrl.setParam(encodedStrings[21], encodedStrings[11]);
			pageContext.setAttribute(encodedStrings[17], baseLinkUrl.buildUrl());
			baseLinkUrl.setParam(encodedStrings[21], encodedStrings[33]);
			pageContext.setAttribute(encodedStrings[35], baseLinkUrl.buildUrl());
			baseLinkUrl.setParam(encodedStrings[21], encodedStrings[18]);
			pageContext.setAttribute(encodedStrings[41], baseLinkUrl.buildUrl());
			baseLinkUrl.setParam(encodedStrings[21], encodedStrings[20]);
			pageContext.setAttribute(encodedStrings[29], baseLinkUrl.buildUrl());
			baseLinkUrl.setParam(encodedStrings[21], encodedStrings[7]);
			pageContext.setAttribute(encodedStrings[42], baseLinkUrl.buildUrl());
			baseLinkUrl.setParam(encodedStrings[21], encodedStrings[23]);
			pageContext.setAttribute(encodedStrings[10], baseLinkUrl.buildUrl());
			baseLinkUrl.setParam(encodedStrings[21], encodedStrings[1]);
			pageContext.setAttribute(encodedStrings[16], baseLinkUrl.buildUrl());
			baseLinkUrl.setParam(encodedStrings[21], encodedStrings[24]);
			pageContext.setAttribute(encodedStrings[14], baseLinkUrl.buildUrl());

			// remaining links point at the item's name below the action servlet path
			String folderName = ActionServlet.encodeUrlPart(file.getName());

			// From here the path is the action servlet base plus the encoded item name; earlier
			// parameters on the same encoder are not cleared.
			baseLinkUrl.setServletName(ActionServlet.basePath + '/' + folderName);
			// The value is passed on as found, so a missing attribute reaches setParam as null.
			final String id = ((String) pageContext.findAttribute(encodedStrings[38]));
			baseLinkUrl.setParam(encodedStrings[31], id);
			baseLinkUrl.setParam(encodedStrings[5], encodedStrings[8]);
			baseLinkUrl.setParam(encodedStrings[21], encodedStrings[32]);
			// These last two links use encodeUrl instead of buildUrl.
			pageContext.setAttribute(encodedStrings[43], baseLinkUrl.encodeUrl());
			baseLinkUrl.setParam(encodedStrings[21], encodedStrings[0]);
			pageContext.setAttribute(encodedStrings[13], baseLinkUrl.encodeUrl());

		} catch (Exception e) {
			// The original exception is logged but not chained; only its message reaches the
			// JspTagException.
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(encodedStrings[9] + e.getMessage());
		}

		// EVAL_BODY_INCLUDE has the container process the body with the attributes set above in
		// scope.
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Entries are used by position in doStartTag, so the order of this table must not change.
	 */
	private static String[] encodedStrings = { fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")), fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")),
			fromScrambled(toScrambled("")) };

	/**
	 * The following code deals with the decoding of the XOR-scrambled
	 * Strings.
	 */
	private static char[] toScrambled(String rawString) {
		// Copies the characters; a string shorter than two characters has its first character
		// XORed with 94.
		char[] raw = rawString.toCharArray();
		if (raw.length < 2) {
			raw[0] = (char) (raw[0] ^ 94);
		}
		return raw;
	}

	/**
	 * Works in place on the given array: each character is XORed with a key picked by its position
	 * modulo 5, e.g. position 7 gives 7 % 5 = 2 and key 117, and position 4 falls to the default
	 * key 94.
	 */
	private static String fromScrambled(char[] raw) {
		int length = raw.length;
		char[] result = raw;
		for (int i = 0; i < length; i++) {

			int key = 0;
			switch (i % 5) {
			case 0:
				key = 51;
				break;
			case 1:
				key = 60;
				break;
			case 2:
				key = 117;
				break;
			case 3:
				key = 31;
				break;
			default:
				key = 94;
				break;
			}
			result[i] = (char) (result[i] ^ key);
		}
		// The result is interned, so equal table entries share one String instance.
		return (new String(result)).intern();
	} // END OF TRANSCODING CODE
}
