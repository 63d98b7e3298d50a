/*
 * Runs the tag body once for each TreeNode in an array found under the listname attribute (default
 * "Base_Objects") in any scope. For each node it sets the iteration index, the node as page
 * attribute "Base_Folder", its depth, and whether it has children. A node counts as having
 * children when the next element's parent is that node, so the array must list children right
 * after their parent. doStartTag prepares the first item, doAfterBody flushes output and advances,
 * and doEndTag removes Base_Folder and resets.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.TreeNode;
import com.welrelor.util.LeveledLogger;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Recorre una lista de treenodes
 */
public class DatumTreeListTag extends BodyTagSupport {
	private String listName;
	private int index;
	private Object[] objects;
	
	public int doEndTag() throws JspException {
		// Base_Folder lives in page scope and would otherwise outlast the loop.
		pageContext.removeAttribute("Base_Folder", PageContext.PAGE_SCOPE);
		reset();
		return super.doEndTag();		
	}

	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();		

		try {
			JspWriter out = getPreviousOut();
			body.writeOut(out);
		} catch(IOException e) {
			throw new JspTagException("ObjectListTag: "+ e.getMessage());
		}
		// Clears the buffer so the next iteration's output does not repeat this one.
		body.clearBody();		
		return outItem();
	}

	/**
	 * Returns SKIP_BODY when the array is missing or exhausted, which ends the loop. A failure,
	 * such as an element that is not a TreeNode, is logged and also ends the loop instead of
	 * throwing.
	 */
	private int outItem(){
		try {
			if(objects==null || index>=objects.length)			
				return SKIP_BODY;

			TreeNode bean = (TreeNode)objects[index];

			pageContext.setAttribute(DatumTreeListTei.ATTR_ITERATION_COUNTER,new Integer(index));
			pageContext.setAttribute("Base_Folder", bean, PageContext.PAGE_SCOPE);

			int level=bean.depth();
			boolean hasChildren=false;

			//Compruebo si tiene hijos
			if(index<objects.length-1){ //si no es el ultimo elemento
				// For [A, B with parent A, C with parent D], A has children and B does not. The
				// last element is always reported as childless.
				hasChildren=((TreeNode)objects[index+1]).getParentNode()==bean;
			}

			pageContext.setAttribute(DatumTreeListTei.HAS_CHILDREN,new Boolean(hasChildren));
			pageContext.setAttribute(DatumTreeListTei.LEVEL,new Integer(level));

			// Advanced only after the attributes are set, so the exposed counter is the zero-based
			// index of the current node.
			index++;
			
			return BodyTagSupport.EVAL_BODY_AGAIN;
		} catch(Throwable ex) {
			LeveledLogger.getInstance().log(0, ex);
			return SKIP_BODY;
		}		
	}

	public int doStartTag() throws JspException {
		try {			
			if(listName==null)
				listName="Base_Objects";

			// Any scope is searched. An attribute that is not an Object[] throws
			// ClassCastException, which becomes a JspTagException.
			objects=(Object[])pageContext.findAttribute(listName);

			return outItem();
		} catch(Exception ex) {
			LeveledLogger.getInstance().log(0, ex);
			throw new JspTagException("ObjectListTag: "+ ex.getMessage());
		}
	}

	public void setListname(String s) {
		listName=s;
	}

	private void reset(){
		objects=null;
		index=0;
		listName=null;
	}

		
}
