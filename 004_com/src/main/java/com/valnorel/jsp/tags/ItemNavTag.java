package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.PagedDatumList;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.WrappedThrowable;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
* Calculates publicly accessible item-specific stuff. Exports VARIABLEs of Integer: count, position w/in result set; and Boolean, indicating whether previous or next controls should be
* presented.
*/
public class ItemNavTag extends TagSupport {
	private SessionUrlBuilder reqparams;
	
	private static String[] attributeNames = new String[] {
	unscramble(toScrambledChars("")),
	unscramble(toScrambledChars("")), 
	unscramble(toScrambledChars("")), 
	unscramble(toScrambledChars("")),
	unscramble(toScrambledChars("")), 
	unscramble(toScrambledChars("")), 
	unscramble(toScrambledChars("")), 
	unscramble(toScrambledChars("")),
	unscramble(toScrambledChars("")), 
	unscramble(toScrambledChars("")), 
	unscramble(toScrambledChars("")), 
	unscramble(toScrambledChars("")),
	unscramble(toScrambledChars("")), 
	unscramble(toScrambledChars("")),
	};

	private void reset() {
		reqparams = null;

	}

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspTagException {
		try {
			String titype = (String) pageContext.findAttribute(attributeNames[3]);
			final int ix = DatumFactory.indexOfType(titype);
			String target = DatumFactory.getAlias(ix);
			reqparams = new SessionUrlBuilder(this, pageContext);
			reqparams.setTarget(target);
			reqparams.setPaths(DatumFactory.getPaths(ix));
			reqparams.setParam(attributeNames[5], attributeNames[10]);

			long itid = Long.parseLong(reqparams.getParam(attributeNames[2]));
			long ctid = Long.parseLong(reqparams.getParam(attributeNames[1]));
			HttpSession sess = pageContext.getSession();
			PagedDatumList pdl = (PagedDatumList) sess.getAttribute(attributeNames[9]);
			long id;
			id = pdl.previousId(itid);
			reqparams.setParam(attributeNames[2], Long.toString(id));
			pageContext.setAttribute(attributeNames[7], reqparams.buildFields());
			pageContext.setAttribute(attributeNames[11], new Boolean(id != 0));
			id = pdl.nextId(itid);
			reqparams.setParam(attributeNames[2], Long.toString(id));
			pageContext.setAttribute(attributeNames[4], reqparams.buildFields());
			pageContext.setAttribute(attributeNames[6], new Boolean(id != 0));
			int count = pdl.getTotalCount();
			pageContext.setAttribute(attributeNames[0], new Integer(count));
			int ofs = pdl.requireIndexOf(itid);
			ofs += pdl.getOffset();
			pageContext.setAttribute(attributeNames[8], new Integer(ofs + 1));

		} catch (Exception x) {
			throw new WrappedThrowable(x);
		}
		return EVAL_BODY_INCLUDE;
	}

	private int getSize() {
		String s = reqparams.getParam(attributeNames[12]);
		if (s == null)
			return 25;
		return Integer.parseInt(s);
	}

	private int getStart() {
		String s = reqparams.getParam(attributeNames[13]);
		if (s == null)
			return 0;
		return Integer.parseInt(s);
	}
	private static char[] toScrambledChars(String s) {
		char[] cbuf = s.toCharArray();
		if (cbuf.length < 2)
			cbuf[0] ^= 14;
		return cbuf;
	}
	private static String unscramble(char[] cbuf) {
		char[] key = {'-', 'b', '\u0004', '\u0002', '\u000e',};

		for (int i = 0, l = cbuf.length; i < l; ++i)
			cbuf[i] ^= key[i % key.length];
		return new String(cbuf).intern();
	}
}
