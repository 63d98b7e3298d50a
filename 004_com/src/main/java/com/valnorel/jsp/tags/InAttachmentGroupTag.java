package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.AttachmentHolder;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.MessageDatum;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
* This tag exports the attachments contained in the current AttachmentHolder datum as page attributes.
*/
public class InAttachmentGroupTag extends TagSupport {

	private Object oldObjects;

	private static final Attachment[] emptyAtt = new Attachment[0];

	static final String ATTRIBUTE_HOLDER_DATUM = unscramble(toScrambledChars(""));

	private static String[] attributeNames =
		new String[] {unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
	};

	private void reset() {
		oldObjects = null;
	}

	/**
	 * Tag-prescribed method which executes at start of tag (just after open).
	 * @return an int representing what should happen next.
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspException {
		Datum target = (Datum) pageContext.findAttribute(attributeNames[2]);
		Attachment[] attachments = null;
		if (target instanceof AttachmentHolder) {
			oldObjects = pageContext.findAttribute(attributeNames[0]);
			attachments = ((AttachmentHolder) target).getAttachments();
			if (attachments != null && (target instanceof MailDatum || target instanceof MessageDatum)) {
				// invisible attachments are left out of mail and message lists
				List tmp = null;
				for (int i = 0; i < attachments.length; ++i) {
					Attachment att = attachments[i];
					if (!att.isVisible()) {
						if (tmp == null) {
							tmp = new ArrayList();
							for (int t = 0; t < i; ++t) tmp.add(attachments[t]);
						}
					} else if (tmp != null) tmp.add(att);
				}
				if (tmp != null) attachments = (Attachment[]) tmp.toArray(new Attachment[tmp.size()]);
			}
			pageContext.setAttribute(ATTRIBUTE_HOLDER_DATUM, target);
		}
		if (attachments == null) attachments = emptyAtt;
		pageContext.setAttribute(attributeNames[0], attachments);
		pageContext.setAttribute(attributeNames[1], new Boolean(attachments.length != 0));
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Tag-prescribed method which executes at end of tag (just before close).
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		if (oldObjects != null) {
			pageContext.setAttribute(attributeNames[0], oldObjects);
		}
		pageContext.removeAttribute(ATTRIBUTE_HOLDER_DATUM);
		reset();
		return EVAL_PAGE;
	}
	private static char[] toScrambledChars(String s) {
		char[] cbuf = s.toCharArray();
		if (cbuf.length < 2)
			cbuf[0] ^= 63;
		return cbuf;
	}
	private static String unscramble(char[] cbuf) {
		char[] key = {'g', ')', '$', '{', '?',};

		for (int i = 0, l = cbuf.length; i < l; ++i)
			cbuf[i] ^= key[i % key.length];
		return new String(cbuf).intern();
	}
}
