package com.welrelor.util.jsp.tags;

import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.util.LeveledLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This simple tag just exposes a page scope variable with the default language code.
 */
public class I18NDefaultCodeTag
	extends TagSupport
{

	/**
	 * Constructor for I18NDefaultCodeTag
	 */
	public I18NDefaultCodeTag()
	{
		super();
	}
	
	public int doStartTag()
		throws JspException
	{
		try
		{
			// The code is stored in page scope under "i18ndefaultcode_code". The body is included
			// so the variable is visible inside it.
			super.pageContext.setAttribute(I18NDefaultCodeTei.VI_CODE, Messages.getDefaultLanguage());
			return Tag.EVAL_BODY_INCLUDE;
			
		} catch (Exception ex)
		{
			// The exception is logged before it is rethrown, since the rethrow keeps only its
			// message.
			LeveledLogger.getInstance().log(0, ex);
			throw new JspTagException("I18NDefaultCodeTag: "+ex.getMessage());
		}
	}
}
