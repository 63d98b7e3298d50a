/*
 * Extends IfTag to print text instead of evaluating a body: the inherited doStartTag decides the
 * condition, and the true or false text is written straight to the page. The body is never
 * evaluated, because every path returns SKIP_BODY, and any failure is rethrown as a JspException.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class OutIfTag extends IfTag {
	String textTrue ;
	String textFalse ;
	private static String exceptionPrefix=decode(toChars( "" )) ;
	@Override
	protected void reset() {
		super.reset() ;
		
		textFalse =null  ;
		textTrue = null ;
	}
	public void setTrue(String  textTrue ) {
		this.textTrue = textTrue  ;
	}
	public void setFalse(String textFalse) {
		this.textFalse=textFalse ;
	}
	@Override
	public int doStartTag() throws JspException {
		try {
			// The inherited start tag returning anything other than SKIP_BODY means the condition
			// held.
			boolean yes=super.doStartTag()!=Tag.SKIP_BODY ;
			if (yes) {
				if(textTrue !=null ) {
					pageContext.getOut().print(textTrue) ;
					// When BpathGetter.skipLoop is true, control falls through to the false-text
					// check, which prints nothing because yes is true.
					if (!BpathGetter.skipLoop)
						return Tag.SKIP_BODY ;
				} 
			}
			if( (!yes) && (textFalse!=null)) {
					pageContext.getOut().print(textFalse) ;
				}
		} catch (Throwable t) {
			t.printStackTrace() ;
			throw new JspException(exceptionPrefix+t) ;
		} 
		return Tag.SKIP_BODY ;
	}

	// decoding of the obfuscated string constants of this class
	private static char[] toChars(String s) {
		char[] cs = s.toCharArray() ;
		if (cs.length < 2) {
			cs[0] ^= 0x6b ;
		}
		return cs ;
	}

	private static String decode(char[] cs) {
		for (int i = 0 ; i < cs.length ; i++) {
			int key ;
			switch (i % 5) {
				case 0: key = 104 ; break ;
				case 1: key = 43 ; break ;
				case 2: key = 42 ; break ;
				case 3: key = 88 ; break ;
				default: key = 107 ; break ;
			}
			cs[i] = (char) (cs[i] ^ key) ;
		}
		return new String(cs).intern() ;
	}
}
