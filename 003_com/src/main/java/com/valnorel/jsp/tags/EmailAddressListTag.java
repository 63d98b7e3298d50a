package com.valnorel.jsp.tags;

import com.welrelor.mail.MailUtil;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.io.IOException;

import javax.mail.internet.InternetAddress;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class EmailAddressListTag extends BodyTagSupport {

	private InternetAddress[] addresses;
	private String field;
	private int index;

    /**
	 * name of the internet address variable
	 *
	 */
	static final String ATTRIBUTE = decodeString(xorChars(""));

    private void reset(){
		addresses = null;
		field = null;
		index = 0;
	}

	public int doEndTag() throws JspException{
		reset();
		return super.doEndTag();
	}

	public void setField(String field) {
		this.field = field;
	}


	public int doStartTag() throws javax.servlet.jsp.JspException{
		try {
			try {
				addresses = MailUtil.parseAddressList(field);
			} catch (Throwable t){
				pageContext.setAttribute(ATTRIBUTE, field);
				pageContext.setAttribute(strings[1], new Integer(index++));

				addresses = null;
				return EVAL_BODY_AGAIN;
			}
			return outItem();
	    } catch (Exception t){
	        AbstractLogger.getInstance().logErrorAt(0, t);
			throw new JspTagException(strings[0]+t.getMessage());
	    }

	}

	private int outItem(){
		if (addresses == null ||
		    index >= addresses.length){	return SKIP_BODY; }

		pageContext.setAttribute(ATTRIBUTE, addresses[index]);
        pageContext.setAttribute(strings[1], new Integer(index++));

		return EVAL_BODY_AGAIN;
	}

	public int doAfterBody() throws JspTagException{
		BodyContent bodyContent = getBodyContent();
		try {
			bodyContent.writeOut(getPreviousOut());
		} catch (IOException e){
			throw new JspTagException(strings[0]+e.getMessage());
		}
		bodyContent.clearBody();
		BpathGetter.clearCache(pageContext);

		return outItem();
	}

	private static String[] strings = new String[] {
		decodeString(xorChars("")),
		decodeString(xorChars(""))
    };

    private static char[] xorChars(String chars0) {
        char[] chars= chars0.toCharArray();
        if (chars.length<2) {
            chars[0]^=0x73;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        int i=0;
        while (i<chars.length) {
            chars[i]^=i%5 == 0 ? 'P' : i%5 == 1 ? 'f' : i%5 == 2 ? '\u0006' : i%5 == 3 ? '\u0003' : 's';
            i++;
        }
        return new String(chars).intern();
    }

}
