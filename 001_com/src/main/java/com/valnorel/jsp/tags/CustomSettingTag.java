/*
 * Looks up a named custom setting and exposes it to the tag body as the customsetting_value page
 * variable. When the lookup returns null, the default attribute is used instead.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.ObjectGroupConstants;
import com.welrelor.util.LeveledLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class CustomSettingTag extends TagSupport implements ObjectGroupConstants {
	private String name;
	private String def;

	public int doStartTag() throws JspException {
		try{
			// The flag passed is true exactly when no default attribute was given.
			String value = BaseServlet.getCustomSetting(name,def==null);
			if(value==null)
				value=def;
			
			// If both the setting and the default are null, the attribute is set to null.
			super.pageContext.setAttribute(CustomSettingTei.VALUE,value);			
		}catch(Exception e){			
			LeveledLogger.getInstance().log(0, e);
			throw new JspException("CustomSetting: "+ e.getMessage());
		}
		return EVAL_BODY_INCLUDE;
	}

	public void setDefault(String def) throws Exception {
		this.def=def;
	}

	public void setName(String name) throws Exception {
		this.name=name;
	}

	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	/**
	 * Clears both attributes so a reused instance does not keep the previous name or default.
	 */
	private void reset(){
		name=null;		
		def=null;
	}					
}
