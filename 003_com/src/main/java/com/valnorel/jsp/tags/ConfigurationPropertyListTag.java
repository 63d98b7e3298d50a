/*
 * Renders its body once for each key in a named configuration section, giving each pass the full
 * property name. doStartTag loads the section, fills names with "section.key" strings in sorted
 * key order, and hands off to outItem. outItem publishes the next name as a page attribute and
 * returns 2 to evaluate the body, or 0 to stop. doAfterBody flushes each pass to the enclosing
 * writer and calls outItem again. doEndTag removes the attribute and resets the fields, so a
 * reused instance starts from index 0 with no section.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.util.Enumeration;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ConfigurationPropertyListTag extends BodyTagSupport
{

	/**
	 * Full property names built by doStartTag; index is the position in names that outItem
	 * publishes next.
	 */
	private String[] names;
	private int index;
	private String spaceName;
	public static final String ATTRIBUTE_CONFIGPROPERTYLYST_PNAME = decodeString(stringToChars(""));
	private static String errorPrefix = decodeString(stringToChars(""));
	
	private void reset()
	{
		names = null;
		index = 0;
		spaceName = null;
	}
	
	public void setName(String spaceName)
	{
		this.spaceName = spaceName;
	}

	public ConfigurationPropertyListTag()
	{
		super();
	}

	public int doStartTag() throws JspException
	{
        boolean devMode = ThemeResTag.devMode;
		try
		{
			TypedProperties section = RuntimeState.getService().getConfig().getSection(spaceName);
			Enumeration keys;
			names = new String[section.size()];
            
			int p = 0;
			for(keys = section.sortedKeys(); keys.hasMoreElements(); ) {
                // The section name is prefixed to every key, e.g. section "mail" with key "host"
                // gives "mail.host".
                names[p++] = spaceName + '.' + (String)keys.nextElement();
				if (devMode) break;
            }
			
			return outItem();
		}
		catch(Throwable e)
		{
			// Any Throwable, including a missing section, is logged and then rethrown as a
			// JspTagException, so the page sees the error.
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(errorPrefix + e.getMessage());
		}
	}

	private int outItem()
	{
		// Returning 0 (SKIP_BODY) ends the loop, so a section with no keys renders the body zero
		// times.
		if(names == null || index >= names.length)
			return 0;
		pageContext.setAttribute(ATTRIBUTE_CONFIGPROPERTYLYST_PNAME, names[index]);
		index++;
		// Value 2 is EVAL_BODY_BUFFERED from doStartTag and EVAL_BODY_AGAIN from doAfterBody, so
		// both callers use the same return.
		return 2;
	}

	public int doAfterBody() throws JspTagException
	{
		BodyContent body = getBodyContent();
		try
		{
			body.writeOut(getPreviousOut());
		}
		catch(Throwable e)
		{
			throw new JspTagException(errorPrefix + e.getMessage());
		}
		// Clearing after the write keeps the next pass from writing the previous item's output a
		// second time.
		body.clearBody();
		BpathGetter.clearCache(pageContext);
		return outItem();
	}

	public int doEndTag() throws JspException
	{
		// Scope 1 is PageContext.PAGE_SCOPE, where outItem set the attribute.
		pageContext.removeAttribute(ATTRIBUTE_CONFIGPROPERTYLYST_PNAME, 1);
		reset();
		return super.doEndTag();
	}

	
    // Internals
	private static char[] stringToChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 95;
        }
        return chars;
    }
    
    /**
     * Each char is XORed with one of five keys chosen by its index modulo 5, e.g. index 7 uses the
     * third key, 32. The result is interned.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        for(int i = 0; length > i; i++) {
            buffer[i] = (char)(buffer[i] ^ (i % 5 == 0 ? 52 : (i % 5 == 1 ? 41 : (i % 5 == 2 ? 32 : (i % 5 == 3 ? 103 : 95)))));
        }
        return new String(buffer).intern();
    }
    
    
}
