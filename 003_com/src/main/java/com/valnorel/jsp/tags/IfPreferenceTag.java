package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.FolderHandler;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfPreferenceTag extends TagSupport {
	/**
	 * @throws JspException
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	public int doEndTag() throws JspException {
		pageContext.setAttribute(strings[1], Boolean.valueOf(condition));
		reset();
		return super.doEndTag();
	}

	private void reset() {
		name = null;
		cfg = null;
		def = null;
	}

	public void setName(String _name) throws Exception {
		name = _name;
	}

	public void setCfg(String _cfg) throws Exception {
		cfg = _cfg;
	}

	public void setDefault(String _default) throws Exception {
		def = _default;
	}
	/**
	 * @throws JspException
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		String value;
		try {
			if (cfg != null) {
				value = FolderHandler.getUserPreference(pageContext.getSession(), name, cfg, def);
				if ( ThemeResTag.devMode )
					value = FolderHandler.getPreference(pageContext.getSession(), name);
			}
			else {
				value = FolderHandler.getPreference(pageContext.getSession(), name);
			}
		}
		catch (Throwable t) {
			value = def;
		}
		if (value == null && def != null)
			value = def;

		condition = (value != null && value.equalsIgnoreCase(strings[0]));
		if (condition)
			return EVAL_BODY_INCLUDE;
		else
			return SKIP_BODY;
	}

	private String name, cfg, def;
	boolean condition;

	private static String strings[] = {
		decodeString(stringToChars("")),
		decodeString(stringToChars(""))};
	private static char[] stringToChars(String name) {
		char[] chars = name.toCharArray();

		if(chars.length < 2)
			chars[0] = (char) (chars[0] ^ 0x6C);

		return chars;
	}

	/** @param chars char[]
	 * @return String
	 */
	private static String decodeString(char[] chars){  
		char[] oChars = chars;
		int length = chars.length;

		int i = 0;
		while(i < length){
			oChars[i] = (char) (oChars[i] ^ ((i % 5 == 0) ? 0x7C : ((i % 5 == 1) ? 0x22 : 
				((i % 5 == 2) ? 0x76 : ((i % 5 == 3) ? 0x42 : 0x6C))  )));  
		
			i++;
		}

		return new String(oChars).intern();

	}

}
