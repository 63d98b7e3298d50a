/*
 * Iterates over the rights of the shared folder ("Base_Folder"), evaluating the body once per
 * right. Each pass exposes the index, a generated field name, a translated description, and
 * whether the share entry ("Base_Item") holds that right. doStartTag loads the folder, entry and
 * rights and emits the first right. Each doAfterBody flushes the output and emits the next.
 * doEndTag resets the fields.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.model.ShareEntry;
import com.welrelor.freedom.model.Shareable;
import com.welrelor.freedom.web.BaseServlet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SharePermissionListTag extends BodyTagSupport {

	/**
	 * Position of the next right to emit; it starts at 0 and is advanced after each emission.
	 */
	private int index;
	private int[] accessTypes;
	private ShareEntry shareItem;
	private Shareable folder;

	/**
	 * Cycle over the items in the list.
	 */
	public int doAfterBody() throws JspTagException {

		BodyContent bc = getBodyContent();
		try {
			bc.writeOut(getPreviousOut());
		} catch (Exception e) {
			throw new JspTagException("SharePermissionListTag: "+e.getMessage());
		}
		bc.clearBody();
		return outPermission();	
	}

	private int outPermission() {
		// An empty rights array skips the body entirely.
		if (index < accessTypes.length) {
			pageContext.setAttribute(SharePermissionListTei.ATTR_ITERATION_COUNTER, new Integer(index));
			int accessType = accessTypes[index];			
			// For example, index 2 gives "permission_2", so each form field gets a distinct name.
			String name = "permission_"+index;
			pageContext.setAttribute(SharePermissionListTei.VI_NAME, name);

			String name2 = folder.rightName(accessType);
			final String bundle = BaseServlet.getBundleCode(pageContext.getSession());
			// The folder's right name is translated through the session's message bundle under the
			// "sharepermission" group.
			name2 = Messages.lookupOrDefault(bundle, "sharepermission", name2);
			pageContext.setAttribute(SharePermissionListTei.VI_DESCRIPTION, name2);

			// The entry's state is a bit mask. With state 5 (binary 101), right 4 is checked and
			// right 2 is not.
			boolean isChecked = (shareItem.state & accessType)!=0;
			pageContext.setAttribute(SharePermissionListTei.VI_IS_CHECKED, new Boolean(isChecked));			
			index++;		
			return EVAL_BODY_AGAIN;
		}
		return SKIP_BODY;
	}

	public int doStartTag() throws JspException {
		folder = (Shareable)pageContext.findAttribute("Base_Folder");
		shareItem = (ShareEntry)pageContext.findAttribute("Base_Item");
		accessTypes = folder.getRights();
		return outPermission();
	}


	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	private void reset() {
		folder = null;
		shareItem = null;
		accessTypes = null;
		// Returning index to 0 is needed; otherwise a reused instance would start past the end and
		// emit nothing.
		index = 0;
	}
}
