/*
 * Prints the singular or plural localized label of an object group, chosen by the number
 * attribute, and skips the tag body.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.ObjectGroupConstants;
import com.welrelor.freedom.web.ObjectGroupNames;
import com.welrelor.util.LeveledLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class GroupNameTag extends TagSupport implements ObjectGroupConstants {
	public GroupNameTag()
	{
		super();
	}

	private String name;

	/**
	 * Stores the attribute value, which doStartTag compares with "singular" and "plural"; it must
	 * be set, since a null name makes that comparison throw.
	 */
	public void setNumber(String name) throws Exception
	{
		this.name = name;
	}

	public int doStartTag() throws JspException
	{
		try {
			// The group comes from the Manage_GroupName attribute in any scope, falling back to
			// the GroupName request parameter; with neither, the thrown JspException is rewrapped
			// by the catch as a JspTagException.
			String group = (String)super.pageContext.findAttribute("Manage_GroupName");

			if (group == null) {
				group = super.pageContext.getRequest().getParameter("GroupName");
			}

			if (group == null) {
				throw new JspException("Group not in attributes or parameters");
			}

			int type = ObjectGroupNames.indexOfGroupName(group);
			String bundleCode = BaseServlet.getBundleCode(
				super.pageContext.getSession()
			);

			String out;
			if (name.equals("singular")) {
				out = ObjectGroupNames.localizedLabel(type, bundleCode);
			} else if (name.equals("plural")) {
				out = ObjectGroupNames.localizedPluralLabel(type, bundleCode);
			} else {
				// Any value other than "singular" or "plural" prints nothing.
				out = "";
			}

			super.pageContext.getOut().print(out);

			return Tag.SKIP_BODY;
		}
		catch (Exception ex)
		{
			LeveledLogger.getInstance().log(0,ex);
			throw new JspTagException("GroupTag: "+ex.getMessage());
		}
	}

	/**
	 * Clears name before the default end handling, so a reused handler does not keep the previous
	 * value.
	 */
	public int doEndTag() throws JspException
	{
		reset();
		return super.doEndTag();
	}

	private void reset()
	{
		name = null;
	}
}
