/*
 * Decodes a file's raw bytes as UTF-8 text and exposes them to the tag body, together with a URL
 * for saving edited content back. doStartTag first runs FileTag's own start logic, then reads the
 * "Base_Item" and "File_Content" attributes, which must be present by then. It builds the save
 * link from the item's parent folder id and the item name, keeping the file servlet's request
 * parameters.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.FileItem;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.web.FileServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class HtmlFileTag extends FileTag {

	public int doStartTag() throws JspException {
		try {
			super.doStartTag();

			// The cast to FileItem throws if Base_Item holds another node type; that, or a null
			// content array, ends in the catch block as a JspTagException.
			TreeNode item = (FileItem) pageContext.findAttribute("Base_Item");
			byte[] content = (byte[]) pageContext.findAttribute("File_Content");

			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			InputStreamReader reader = new InputStreamReader(bais, "UTF-8");
			StringWriter writer = new StringWriter();

			StreamCopier.getInstance().copy(reader, writer);
			reader.close();
			writer.close();

			String scontent = writer.toString();
			pageContext.setAttribute(HtmlFileTei.CONTENT, scontent);

			ServletUrlBuilder builder = new WapUrlBuilder(this, pageContext);
			builder.setServletName(FileServlet.servletName);
			builder.retainParameters(FileServlet.requestParams);

			// The save link targets the folder holding the file, so the parent node's content
			// becomes IDFolder.
			long parentID = item.getParentNode().getContent();
			builder.setParameter("IDFolder", Long.toString(parentID));
			builder.setParameter("ItemName", item.getName2());
			builder.setParameter("Action", "SaveContent");
			pageContext.setAttribute(HtmlFileTei.LINK_SAVECONTENT, builder.buildUrl());

			// The body is included once, with no buffering or repetition.
			return EVAL_BODY_INCLUDE;
		} catch (Throwable ex) {
			LeveledLogger.getInstance().log(0, ex);
			throw new JspTagException("HtmlFileTag: " + ex.getMessage());
		}
	}
}
