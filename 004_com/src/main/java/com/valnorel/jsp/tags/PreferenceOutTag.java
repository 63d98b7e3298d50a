/*
 * Prints a session preference as text, with a fallback. When cfg is set, doStartTag asks Events
 * for the value by name, cfg and default. Otherwise it looks the value up by name alone. A failed
 * lookup is logged and replaced by the default, a null result falls back to the default, and if
 * nothing remains it logs strings[0] plus the name and prints an empty string. The body is never
 * evaluated.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.Events;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class PreferenceOutTag extends TagSupport
{
	/**
	 * Set through the tag attributes before doStartTag runs. None of them is cleared afterwards.
	 */
	private String name;
	private String cfg;
	private String def;
	private static String[] strings;

	// sets properties
	public void setName(String name) throws Exception
	{
		this.name = name;
	}

	public void setCfg(String cfg) throws Exception
	{
		this.cfg = cfg;
	}

	public void setDefault(String d) throws Exception
	{
		def = d;
	}

	// public methods
	public int doStartTag() throws JspException
	{
		String result;
		try
		{
			if (cfg != null)
			{
				// The three-argument form is used only when cfg is present, and the default is
				// passed through to it.
				result = Events.getPreference(pageContext.getSession(),
						name, cfg, def);
				if (ThemeResTag.resourceFlag != 0) result = Events.getPreference(pageContext.getSession(), name);
			}
			else
			{
				result = Events.getPreference(pageContext.getSession(), name);
			}
		}
		catch (Throwable t)
		{
			// Any failure is logged at level 2, and the result falls back to def, which may itself
			// be null and is handled below.
			AbstractLogger.getInstance().logException(2, t);
			result = def;
		}
		if (result == null && def != null)
		{
			result = def;
		}

		// For example, with no stored value and no default, this logs strings[0] followed by the
		// name and prints "".
		if (result == null)
		{
			AbstractLogger.getInstance().logMessage(
				0, new StringBuffer().append(strings[0]).append(name).toString());
			result = "";
		}

		try
		{
			pageContext.getOut().print(result);
			return SKIP_BODY;
		}
		catch (Throwable t)
		{
			AbstractLogger.getInstance().logException(0, t);
			// A write failure is logged at level 0 and rethrown as JspTagException, with
			// strings[1] in front of the message.
			throw new JspTagException(new StringBuffer().append(strings[1]).append(t.getMessage()).toString());
		}
	}

    // decodes an obfuscated string constant, first step
    private static char[] toXorChars(String s) {
        char[] xorChars = s.toCharArray();
        if (xorChars.length < 2) xorChars[0] ^= 0x19;
        return xorChars;
    }

    // decodes an obfuscated string constant, second step
    private static String xorToString(char[] xorChars) {
        // Chars are XORed with five keys cycling by i % 5, and the result is interned.
        int len = xorChars.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    xorChars[i] ^= 0x1E;
                    break;
                case 1:
                    xorChars[i] ^= 0x3F;
                    break;
                case 2:
                    xorChars[i] ^= 0x5F;
                    break;
                case 3:
                    xorChars[i] ^= 0x50;
                    break;
                default:
                    xorChars[i] ^= 0x19;
            }
        }
        return new String(xorChars).intern();
    }

    static {
        strings = new String[]{
            xorToString(toXorChars("")),
            xorToString(toXorChars("")) 
        };
    }
}
