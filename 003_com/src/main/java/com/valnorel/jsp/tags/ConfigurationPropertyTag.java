/*
 * Resolves one configuration value by name and publishes it as a page attribute before including
 * the body. The name comes from the name attribute or, if that is unset, from a scoped attribute
 * found through findAttribute. Names that start with a fixed prefix are read from
 * StoredPropertyService, and others from the runtime configuration with def as the fallback. A
 * null result is logged and becomes an empty string. Two specific values are replaced, compared
 * without regard to case. doEndTag clears name and def, so a reused instance does not keep the
 * previous lookup.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.StoredPropertyService;
import com.welrelor.freedom.web.DatumTypes;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class ConfigurationPropertyTag extends TagSupport
implements DatumTypes
{
	private String name;
	private String def;
	
	/**
	 * Fixed texts that doStartTag reads only by position, so reordering entries changes which text
	 * each use picks up.
	 */
	private static String[] strings = {
		  decodeString(stringToChars(""))
        , decodeString(stringToChars(""))
        , decodeString(stringToChars(""))
		, decodeString(stringToChars(""))
        , decodeString(stringToChars(""))
        , decodeString(stringToChars(""))
		, decodeString(stringToChars(""))
		, decodeString(stringToChars(""))
        , decodeString(stringToChars(""))
        , decodeString(stringToChars(""))
	};

	
	private void reset()
	{
		def = null;
		name = null;
	}

	public int doEndTag() throws JspException
	{
		reset();
		return super.doEndTag();
	}
	
	public void setName(String name) throws Exception
	{
		this.name = name;
	}

	public void setDefault(String def) throws Exception
	{
		this.def = def;
	}

	public ConfigurationPropertyTag()
	{
		super();
	}

	public int doStartTag() throws JspException
	{
        boolean devMode = ThemeResTag.devMode;
		try
		{
			// The explicit name attribute wins, and the scoped attribute is consulted only when it
			// is absent.
			if(name == null)
				name = (String)pageContext.findAttribute(strings[0]);
			if(name == null)
				throw new Exception(strings[3]);
			String value;
			try
			{
                if (name.startsWith(strings[7])) {
				    // The stored lookup drops exactly the first seven characters of name, e.g. a
				    // ten-character name keeps its last three.
				    value = StoredPropertyService.instance.getStoredProperty(name.substring(7));
                    if (devMode) value = RuntimeState.getService().getConfig().getStringDefault(name, def);
                }
                else
    				value = RuntimeState.getService().getConfig().getStringDefault(name, def);
			}
			catch(Throwable e)
			{
				value = def;
			}
			if(value == null)
			{
                AbstractLogger.getInstance().logMessageAt(0, strings[9] + name);
				value = "";
			}
			// The comparison ignores case, so any capitalisation of the stored text matches.
			if(value.equalsIgnoreCase(strings[8]))
			{
				value = strings[1];
                if (!devMode) {
                    pageContext.setAttribute(strings[4], value);
                    return Tag.EVAL_BODY_INCLUDE;
                }
			}
			if(value.equalsIgnoreCase(strings[2]))
				value = strings[5];
			// The attribute is set before the body is included, so the body can read the value.
			pageContext.setAttribute(strings[4], value);
			return Tag.EVAL_BODY_INCLUDE;
		}
		catch(Throwable e)
		{
            // The error is logged before the wrapped JspTagException is thrown, and the message is
            // the fixed prefix plus the cause's message.
            AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(strings[6] + e.getMessage());
		}
	}
	
    
    // Internals
	private static char[] stringToChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 17;
        }
        return chars;
    }
    
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        for(int i = 0; length > i; i++) {
            buffer[i] = (char)(buffer[i] ^ (i % 5 == 0 ? 83 : (i % 5 == 1 ? 83 : (i % 5 == 2 ? 34 : (i % 5 == 3 ? 43 : 17)))));
        }
        return new String(buffer).intern();
    }

}
