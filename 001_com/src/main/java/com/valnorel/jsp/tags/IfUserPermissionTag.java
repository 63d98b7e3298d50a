/*
 * Shows its body only when the permissions object in "Base_UserClass" grants the permission named
 * by the name attribute; otherwise the body is skipped.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.UserPermissions;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfUserPermissionTag extends TagSupport {

	/**
	 * Set through setName and cleared in doEndTag, so a reused tag instance does not carry it into
	 * its next use.
	 */
	String permission;
	
	public int doStartTag()
		throws JspException {

		try {
			UserPermissions permissions =
				(UserPermissions) super.pageContext.findAttribute("Base_UserClass");
	
			if (permissions.has(permission)) {
				return EVAL_BODY_INCLUDE;
			} else {
				return SKIP_BODY;
			}
		} catch(Throwable e) {
			// Any failure, such as a missing Base_UserClass, is printed and rethrown as a
			// JspException.
			e.printStackTrace();
			throw new JspException("IfUserPermissionTag: " + e);
		}
	}
	
	public void setName(String name) {
		permission = name;
	}
	
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}
	
	private void reset() {
		permission = null;
	}
}
