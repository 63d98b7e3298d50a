/*
 * A JSP tag that resolves a group name from its type attribute, then a page attribute, then a
 * request parameter, and maps it to a type index through DatumFactory. Each type fetches its datum
 * from the page context; mail-folder and message-board types also total their children's new
 * items. It then builds a session URL and publishes the link, the count, the name and a calendar
 * flag as page attributes. When a datum exists, the tag saves any page-scope values it overwrites,
 * and doEndTag puts them back and clears its own state.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.web.ConfigFlags;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.DatumKinds;
import com.welrelor.freedom.web.FolderActionServlet;
import com.welrelor.freedom.web.FolderComparator;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Sorting;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Wrapper tag group. Looks up a {@link com.welrelor.freedom.common.Datum} object by its group type name
 * and exposes the datum, its sorted children, a view link and the number of new items as page attributes.
 */

public class GroupTag extends TagSupport implements DatumKinds {

	// attributes
	private int index;
	/**
	 * Type index returned by DatumFactory.indexOfType for the current name; it selects the switch
	 * branch in doStartTag and goes back to 0 in reset.
	 */
	private int type;
	/**
	 * Group type name, either set through setType or looked up in doStartTag; reset clears it so
	 * that the next use looks it up again.
	 */
	private String name;

	/**
	 * Page-scope values displaced by doStartTag, keyed by attribute name; only non-null previous
	 * values are stored, so a missing key means there was nothing to restore.
	 */
	private HashMap savedObjects = new HashMap();
	/**
	 * Static comparator shared by every instance; the first constructor call creates it and later
	 * calls reuse it.
	 */
	private static Comparator myDatumComparator;

	public GroupTag() {
		if (myDatumComparator == null)
			myDatumComparator = new FolderComparator();
	}

	/**
	 * Called from doEndTag to clear the per-use state, because the container may reuse the same
	 * tag instance for a later occurrence.
	 */
	private void reset() {
		name = null;
		savedObjects.clear();
		index = 0;
		type = 0;
	}

	/**
	 * Sorts the children array in place with the shared FolderComparator, so the array stored as a
	 * page attribute comes out already ordered.
	 */
	private void sort(Datum[] x) {
		Sorting.sort(x, myDatumComparator);
	}

	/**
	 * Only records the name; the type index is resolved later, in doStartTag.
	 */
	public void setType(String t) throws Exception {
		this.name = t;
	}

	public int doStartTag() throws JspException {
		// The resource flag is read once here; a nonzero value changes how the loops below count
		// and which parameters case 5 adds.
		int x_requiredRes = ThemeResTag.resourceFlag;

		try {

			Datum datum = null;

			boolean calendar = false;
			boolean addTypeParam = true;

			String base = null;

			// The builder is cleared before parameters are added, so the link contains only what
			// this call adds.
			final SessionUrlBuilder builder = new SessionUrlBuilder(this, pageContext);
			builder.clear();

			Datum children[] = null;
			int numNewMessages = 0;

			// try the attribute
			if (name == null)
				name = (String) pageContext
						.findAttribute(decodedStrings[0]);

			// try the paramter
			if (name == null)
				name = pageContext.getRequest().getParameter(
						decodedStrings[11]);

			// All three sources gave null, so no group can be chosen and the tag fails here,
			// before any attribute is set.
			if (name == null)
				throw new JspException(decodedStrings[10]);

			// A name that maps to no listed index reaches the default branch, which throws; the
			// catch below logs it and wraps it in a JspException.
			type = DatumFactory.indexOfType(name);

			switch (type) {

			// For type 0 the flat children are fetched here and kept, so the later null check
			// skips fetching them again. Each child's newmails is added to the count, e.g.
			// children with 2, 0 and 3 give 5. With a nonzero resource flag the loop stops after
			// the first child.
			case 0: {
				datum = (Datum) pageContext
						.findAttribute(decodedStrings[13]);
				children = datum.getFlatFolderChildrenArray();
				for (int i = 0; i < children.length; i++) {
					numNewMessages += ((MailFolderDatum) children[i])
							.newmails;
					if (x_requiredRes != 0)
						break;
				}
			}
				break;

			// For type 2 the count is the sum of getNumUnreadTopics over the datum's direct
			// children. children stays null here, so the flat array is fetched further down.
			case 2:
				datum = (Datum) pageContext
						.findAttribute(decodedStrings[7]);
				for (Enumeration e = datum.children(); e
						.hasMoreElements();) {
					numNewMessages += ((MessageBoardDatum) e
							.nextElement()).getNumUnreadTopics();
					if (x_requiredRes != 0)
						break;
				}
				break;

			// Types 1 and 4 only fetch the datum and set the calendar flag; they add nothing to
			// the count.
			case 1:
				datum = (Datum) pageContext
						.findAttribute(decodedStrings[6]);
				calendar = true;
				break;

			case 3:
				datum = (Datum) pageContext
						.findAttribute(decodedStrings[17]);
				break;

			case 4:
				calendar = true;
				datum = (Datum) pageContext
						.findAttribute(decodedStrings[20]);
				break;

			// Type 5 links to ConfigFlags.basePath instead of the folder servlet, and a Boolean
			// session attribute picks the parameter value. Turning off addTypeParam skips the
			// datum parameters. datum stays null, so no datum or children attributes are published
			// for this type.
			case 5:
				base = ConfigFlags.basePath;

				if (((Boolean) pageContext.getSession().getAttribute(
						decodedStrings[18])).booleanValue()) {
					builder.addParameter(decodedStrings[9],
							decodedStrings[14]);
					if (x_requiredRes != 0)
						builder.addParameter(decodedStrings[9],
								decodedStrings[3]);
				} else {
					builder.addParameter(decodedStrings[9],
							decodedStrings[3]);
				}

				addTypeParam = false;
				break;

			default:

				throw new RuntimeException(
						decodedStrings[8]);
			}

			// unless the type set its own base, link to the folder servlet with the datum data
			if (addTypeParam) {
				// Types 0 to 4 come here and call datum.getId(), so a missing page attribute for
				// one of them fails at this point and is reported through the catch.
				base = FolderActionServlet.servletName;
				builder.addParameter(decodedStrings[9], decodedStrings[1]);
				builder.addParameter(decodedStrings[15], Long
						.toString(datum.getId()));
				builder.addParameter(decodedStrings[11], name);
			}

			// base is either the folder servlet name or the configured base path from case 5; it
			// is set only after every parameter has been added.
			builder.setBase(base);

			// These four attributes go to page scope and are set on every successful start,
			// whatever the type.
			pageContext.setAttribute(decodedStrings[16], builder
					.build());
			pageContext.setAttribute(decodedStrings[2],
					new Integer(numNewMessages));
			pageContext.setAttribute(decodedStrings[19], name);
			pageContext.setAttribute(decodedStrings[12],
					calendar ? Boolean.TRUE : Boolean.FALSE);

			// Only type 5 gets here with a null datum, since every other branch has already
			// dereferenced it.
			if (datum != null) {
				// The old value is saved before it is overwritten, so doEndTag can put back
				// whatever the page held before this tag.
				savePageAttribute(decodedStrings[5]);
				pageContext.setAttribute(decodedStrings[5], datum,
						PageContext.PAGE_SCOPE);
				// we might already have found the children
				if (children == null)
					children = datum.getFlatFolderChildrenArray();

				// Children are always sorted before they are published, whichever branch fetched
				// them.
				sort(children);

				savePageAttribute(decodedStrings[21]);
				pageContext.setAttribute(
						decodedStrings[21], children,
						PageContext.PAGE_SCOPE);
			}

			// The body is included straight into the page output, without buffering.
			return EVAL_BODY_INCLUDE;

		} catch (Exception e) {
			// Every exception, the default-branch RuntimeException included, is logged and then
			// rethrown with the original message appended to a fixed prefix.
			AbstractLogger.getInstance().logException(
					0, e);
			throw new JspException(decodedStrings[4]
					+ e.getMessage());
		}

	}

	/**
	 * Stores the current page-scope value under its name only when it is non-null;
	 * restorePageAttribute relies on that.
	 */
	private void savePageAttribute(String name) {
		Object x_obj = pageContext.getAttribute(name, PageContext.PAGE_SCOPE);
		if (x_obj != null)
			savedObjects.put(name, x_obj);
	}

	/**
	 * Puts back the value saved by savePageAttribute. When nothing was saved, the attribute is
	 * removed from page scope.
	 */
	private void restorePageAttribute(String name) {
		Object x_obj = savedObjects.get(name);
		if (x_obj == null) {
			pageContext.removeAttribute(name, PageContext.PAGE_SCOPE);
			if (ThemeResTag.resourceFlag == 0)
				return;
		}
		pageContext.setAttribute(name, x_obj, PageContext.PAGE_SCOPE);
	}

	/**
	 * Restores the children and datum attributes, then clears name, type, index and the saved map,
	 * and lets the rest of the page run.
	 */
	public int doEndTag() throws JspException {
		restorePageAttribute(decodedStrings[21]);
		restorePageAttribute(decodedStrings[5]);
		reset();
		return EVAL_PAGE;
	}

	/**
	 * Turns the literal into a mutable char array for decodeString. A literal shorter than two
	 * characters also has its first char XORed with 24 here.
	 */
	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2)
			c[0] ^= 24;
		return c;
	}

	/**
	 * XORs each char in place with a key chosen by its position modulo 5, using 10, 23, 72, 83 and
	 * 24. For example, index 6 gives 6 % 5 = 1 and key 23. The input array itself is changed, and
	 * the result is interned.
	 */
	private static String decodeString(char[] c) {
		char[] d = c;
		int s = d.length;
		int i = 0;
		for (; i < s;) {
			char cc = c[i];
			char dd;
			switch (i % 5) {
			case 0:
				dd = (char) 10;
				break;

			case 1:
				dd = (char) 23;
				break;

			case 2:
				dd = (char) 72;
				break;

			case 3:
				dd = (char) 83;
				break;

			default:
				dd = (char) 24;
				break;
			}
			c[i] = (char) (cc ^ dd);
			i++;
		}
		return new String(c).intern();
	}

	/**
	 * Built once when the class is initialised; its entries serve as the attribute names,
	 * parameter names and messages that the methods above index by position.
	 */
	private static String[] decodedStrings = {
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")) };
}
