package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.ContactAttachment;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileAttachment;
import com.welrelor.freedom.web.AttachmentServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.LicenseEndpoint;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.SharedCounters;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class InAttachmentTag extends TagSupport {

	private static String[] attributeNames =
		new String[] {
			unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars(""))
		, unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),		
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),		
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),		
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		};

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		try {
			Attachment att = (Attachment) pageContext.findAttribute(attributeNames[14]);
			String parentType = (String) pageContext.findAttribute(attributeNames[8]);
			pageContext.setAttribute(attributeNames[1], att.name);
			long size;
			String typeVal;
			if (att instanceof FileAttachment) {
				FileAttachment fa = (FileAttachment) att;
				typeVal = attributeNames[3];
				size = fa.size;				
			} else if(att instanceof ContactAttachment) {
				typeVal = attributeNames[9];
				size = 0 ;				
			} else {
				throw new RuntimeException(attributeNames[6] + att.getClass().getName());
			}
			pageContext.setAttribute(attributeNames[2], typeVal);
			pageContext.setAttribute(attributeNames[12], new Long(size));
			Datum parent = (Datum) pageContext.findAttribute(attributeNames[13]);
			SessionUrlBuilder ub = new SessionUrlBuilder(this, pageContext);
			ub.setTarget(AttachmentServlet.servletName);
			ub.reset();

			String encodedAttName = LicenseEndpoint.encode(att.name) ;
			ub.setParam(attributeNames[21], Long.toString(att.id));
			ub.setParam(attributeNames[0], parentType);
			ub.setParam(attributeNames[11], typeVal);			
			ub.setTarget(LicenseEndpoint.basePath + '/' + encodedAttName);

			ub.setParam(attributeNames[18], attributeNames[22]);
			ub.setParam(attributeNames[4], attributeNames[20]);
			pageContext.setAttribute(attributeNames[19], ub.buildUrl());

			ub.setParam(attributeNames[4], attributeNames[5]);
			pageContext.setAttribute(attributeNames[7], ub.buildUrl());

			SessionUrlBuilder ub2 = new SessionUrlBuilder(this, pageContext);
			ub2.setTarget(DatumFactory.getAlias(DatumFactory.indexOfType(parentType)));

			ub2.setParam(attributeNames[4], attributeNames[17]);
			ub2.setParam(attributeNames[21], Long.toString(att.id));
			ub2.setParam(attributeNames[0], parentType);
			ub2.setParam(attributeNames[16], att.name);
			ub2.setParam(attributeNames[11], typeVal);			
			pageContext.setAttribute(attributeNames[10], ub2.buildFields());
			
		} catch (Throwable t) {
			SharedCounters.getInstance().logException(0, t);
			throw new JspException(attributeNames[15] + t.getMessage());
		}
		return EVAL_BODY_INCLUDE;
	}
	private static char[] toScrambledChars(String s) {
		char[] cbuf = s.toCharArray();
		if (cbuf.length < 2)
			cbuf[0] ^= 25;
		return cbuf;
	}
	private static String unscramble(char[] cbuf) {
		char[] key = {'\u0001', 'T', 'C', 'u', '\u0019',};

		for (int i = 0, l = cbuf.length; i < l; ++i)
			cbuf[i] ^= key[i % key.length];
		return new String(cbuf).intern();
	}

}
