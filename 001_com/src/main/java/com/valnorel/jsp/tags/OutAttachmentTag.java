/*
 * Exposes one attachment, taken from the page-scope "Base_Item", to the tag body as its name,
 * type, size and delete link. The type string is chosen from the attachment's runtime class. The
 * link is built from the attachment servlet's retained parameters.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.LocalAttachment;
import com.welrelor.freedom.model.NonDeskContact;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.web.AttachmentServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class OutAttachmentTag extends TagSupport {

	public int doStartTag() throws JspException {
		// getAttribute without a scope reads page scope only; a missing item makes the next line
		// throw NullPointerException.
		Attachment2 attachment = (Attachment2)pageContext.getAttribute("Base_Item");
		long size=0;
		String type;
		pageContext.setAttribute(OutAttachmentTei.NAME, attachment.name);
		if (attachment instanceof LocalAttachment) {
			LocalAttachment localAttachment = (LocalAttachment)attachment;
			// Both file kinds carry a size; isLocal decides which of the two type strings is
			// published.
			type = localAttachment.isLocal() ? OutAttachmentTei.TYPE_LOCAL_FILE : OutAttachmentTei.TYPE_VALNOREL_FILE;
			size = localAttachment.size;
		} else if (attachment instanceof NonDeskContact) {
			 // Contacts leave size at 0.
			 type = OutAttachmentTei.TYPE_CONTACT;
		} else
			throw new RuntimeException("Invalid attachment type: "+attachment.getClass().getName());
		
		pageContext.setAttribute(OutAttachmentTei.TYPE, type);
		pageContext.setAttribute(OutAttachmentTei.SIZE, new Long(size));
		
		
		ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, pageContext);
		
		urlBuilder.setServletName(AttachmentServlet.servletName);
		urlBuilder.retainParameters(AttachmentServlet.requiredParams);
		
		//link to delete the attachment
		urlBuilder.setParameter("Action", "DeleteItem");
		// The attachment name tells the DeleteItem action which entry of the group to remove.
		urlBuilder.setParameter("AttachmentName", attachment.name);

	
		pageContext.setAttribute(OutAttachmentTei.LINK_DELETE, urlBuilder.buildUrl());
		return EVAL_BODY_INCLUDE;
	}

}
