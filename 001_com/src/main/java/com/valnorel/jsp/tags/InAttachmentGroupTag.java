/*
 * Wraps a list of attachments. On start it replaces the "Base_Objects" page attribute with the
 * attachments of the current "Base_Item" and publishes whether there are any; on end it restores
 * the previous value. It also stores the holder item under ATTRIBUTE_HOLDER_DATUM, where nested
 * InAttachmentTag reads it to build links from the holder's id path, and removes it again in
 * doEndTag.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.AttachmentHolder;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.model.MessageBoard;
import com.welrelor.freedom.model.TreeNode;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class InAttachmentGroupTag extends TagSupport {

	/**
	 * Page attribute holding the item whose attachments are listed
	 */
	static final String ATTRIBUTE_HOLDER_DATUM = "INAGT_HolderDatum";
	
	private static final Attachment2[] emptyAtt = new Attachment2[0];
	
	/**
	 * Value of Base_Objects before the start tag, put back by doEndTag; if it was null nothing is
	 * restored and the attachment array stays in place.
	 */
	private Object oldObjects;
	
	public int doEndTag() throws JspException {
		if (oldObjects != null) {
			pageContext.setAttribute("Base_Objects", oldObjects);
		}
		
		pageContext.removeAttribute(ATTRIBUTE_HOLDER_DATUM);
		
		reset();
		
		return EVAL_PAGE;
	}
	
	public int doStartTag() throws JspException {
		TreeNode item = (TreeNode) pageContext.findAttribute("Base_Item");

		Attachment2[] attachments = null;
		oldObjects = pageContext.findAttribute("Base_Objects");
		// Items that are not attachment holders, null included, get the empty array and no holder
		// attribute.
		if (item instanceof AttachmentHolder) {
			attachments = ((AttachmentHolder) item).getAttachments();
			
			// mails and message board entries: a leading message.html attachment is skipped
			if (item instanceof MailMessage || 
					item instanceof MessageBoard) {
				
				if (attachments != null && attachments.length > 0) {
					// Only the first entry is checked: a mail with [message.html, a.pdf] yields
					// [a.pdf], while [a.pdf, message.html] is left whole.
					if (attachments[0].name.equals("message.html")) {
						Attachment2[] smaller = new Attachment2[attachments.length - 1];
						System.arraycopy(attachments, 1, smaller, 0, smaller.length);
						attachments = smaller;
					}
						
				}
			}
			
			pageContext.setAttribute(ATTRIBUTE_HOLDER_DATUM, item);
		}
		if (attachments == null) {
			// The shared empty array lets the length check and the body work without a null case.
			attachments = emptyAtt;
		}
		
		pageContext.setAttribute("Base_Objects", attachments);
		pageContext.setAttribute(InAttachmentGroupTei.HAS_ATTACHMENTS, 
				new Boolean(attachments.length != 0));
		return EVAL_BODY_INCLUDE;
	}
	
	private void reset() {
		oldObjects = null;
	}
}
