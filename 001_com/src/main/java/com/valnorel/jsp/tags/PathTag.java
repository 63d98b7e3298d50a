/*
 * Renders a breadcrumb from the outermost folder down to the current folder and, optionally, the
 * current item, evaluating the body once per element. doStartTag pushes the item first, then the
 * folder and each ancestor, so the outermost ancestor ends up on top of the stack. outItem pops
 * one element per pass and publishes its name, position flags and view link. doAfterBody flushes
 * the body and calls outItem again until the stack is empty. doEndTag resets all fields so a
 * reused instance starts clean.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.TextNode;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.ObjectGroupNames;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;

import java.io.IOException;
import java.util.Stack;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This tag needs the following attributes:
 * Base_Folder: name given to the current working folder
 * Manage_GroupName: the group of objects to manage (Contacts,Files,etc)
 */
	public class PathTag extends BodyTagSupport {
	private String groupName;
	/**
	 * Stays true until the first element is emitted; it makes that element's link use ViewBase
	 * instead of ViewFolder.
	 */
	private boolean first = true;
	private WapUrlBuilder linkBuilder;
	/**
	 * Holds TreeNodes with the leaf at the bottom and the outermost ancestor on top, so popping
	 * yields root-to-leaf order.
	 */
	private Stack path = new Stack();

	/**
	 * Iterates over the items to display
	 */
	public int doAfterBody() throws JspTagException {

		BodyContent bc = getBodyContent();
		try {
			bc.writeOut(getPreviousOut());
		} catch (IOException e) {
			throw new JspTagException("PathTag: "+e.getMessage());
		}
		bc.clearBody();
		return outItem();
	}

	private int outItem() {
		// An empty path on the first call means the body is never evaluated.
		if (path.isEmpty())
			return SKIP_BODY;
	
		Object obj = path.pop();
		boolean isLast = path.isEmpty();
		// Only the final element, the current location, gets no link. For example, with root, A
		// and B, root links with ViewBase, A links with ViewFolder, and B is marked last with no
		// link.
		boolean haslink = !isLast;
		pageContext.setAttribute(PathTei.HASLINK, new Boolean(haslink));

		pageContext.setAttribute(PathTei.ISLAST, new Boolean(isLast));

		pageContext.setAttribute(PathTei.ISFIRST, new Boolean(first));

		TreeNode node = (TreeNode)obj;	
		String name = node.resolveName(BaseServlet.getBundleCode(pageContext.getSession()));
		pageContext.setAttribute(PathTei.NAME, name);
		
		if (haslink) {	
			if (first)
				linkBuilder.setParameter("Action", "ViewBase");
			else
				linkBuilder.setParameter("Action", "ViewFolder");
			// The node's content value is the folder id the link opens.
			linkBuilder.setParameter("IDFolder", Long.toString(node.getContent()));
			String link = linkBuilder.buildUrl();
			pageContext.setAttribute(PathTei.LINK_VIEW, link);
		}
		first=false;
		return EVAL_BODY_AGAIN;
	}

	public int doStartTag() throws JspException {
		try {
			Object item = pageContext.findAttribute("Base_Item");
			TreeNode node = (TreeNode)pageContext.findAttribute("Base_Folder");

			// The item joins the path only if it is a TreeNode; being pushed first, it is popped
			// last.
			if (item!=null && item instanceof TreeNode)
				path.push(item);

			// The walk stops at the first TextNode or at a null parent, and that TextNode itself
			// is not shown.
			while (node!=null && !(node instanceof TextNode)) {				
				path.push(node);
				node = node.getParentNode();
			}

			groupName = (String)pageContext.findAttribute("Manage_GroupName");
			// The group index selects both the servlet the links target and which request
			// parameters they keep.
			final int gtype = ObjectGroupNames.indexOfGroupName(groupName);
			linkBuilder = new WapUrlBuilder(this, pageContext);
			linkBuilder.setServletName(ObjectGroupNames.getSingularLabel(gtype));
			linkBuilder.retainParameters(ObjectGroupNames.getGroupServiceNames(gtype));

			return outItem();	
		} catch (Throwable ex) {
			// Any failure, including a wrong attribute type, is logged and rethrown with only its
			// message.
			LeveledLogger.getInstance().log(0, ex);
			throw new JspTagException("PathTag: "+ ex.getMessage());		
		}

	}


	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	private void reset() {
		groupName = null;
		path.clear();		
		linkBuilder = null;
		first = true;
	}	

}
