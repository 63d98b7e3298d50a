/*
 * Renders a checkbox whose checked state comes from a session preference or a configuration entry.
 * The setters store the preference name, config key, default and inverted flag in fields.
 * initDefaultParameters then resolves the current value, marks the box checked on a
 * case-insensitive match, and derives a field name when none was given. doEndTag clears these
 * fields so a reused tag instance does not keep the previous use's settings.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;

public class OptCheckBox extends DNTemplateTag {

	public OptCheckBox() {
	}

	public void setName(String name) {
		addParameter(strings[3], name);
	}

	public void setOnchange(String s) {
		addParameter(strings[1], s);
	}

	public void setPreference(String pref) {
		preference = pref;
	}

	public void setCfg(String cfg) {
		this.cfg = cfg;
	}

	public void setDefault(String def) {
		defaultValue = def;
	}
	
	public void setInverted(String inverted) {
		// Only the presence of the attribute counts; the passed string is never examined.
		this.inverted = true;
		addParameter(strings[0], Boolean.TRUE);
	}

	protected void initDefaultParameters()
		throws Exception
	{
		boolean fallback = DNTemplateTag.useFallback;
		// A default that starts with table entry 12 is evaluated by BpathGetter and must produce a
		// Boolean. It is then replaced by one of the two strings used in the checked test.
		if (defaultValue.startsWith(strings[12])) {
			defaultValue = ((Boolean)BpathGetter.replaceBpath(pageContext, defaultValue)).booleanValue() ? strings[4] : strings[5];
		}
		String value = null;
		// without a preference the value comes from the configuration, otherwise from the session
		lookup: {
			// Without fallback: with no preference, the config value is used; with a preference
			// and cfg, the config-backed preference is used; with a preference only, the session
			// preference is used. Any exception leaves value null.
			try {
				if (preference == null) {
					value = RuntimeContext.getContext().getConfig().getStringDefault(cfg, defaultValue);
					if (!fallback) {
						break lookup;
					}
				}
				if (cfg != null) {
					value = ActionServlet.getConfigPreference(pageContext.getSession(), preference, cfg, defaultValue);
					if (fallback) {
						value = ActionServlet.getPreference(pageContext.getSession(), preference, defaultValue);
					}
				} else {
					value = ActionServlet.getPreference(pageContext.getSession(), preference, defaultValue);
				}
			}
			catch (Exception e) {
				value = null;
			}
		}
		// A null result falls back to the default. The tag fails only when both are null, with a
		// message naming the preference, cfg and default.
		if (value == null && defaultValue != null) {
			value = defaultValue;
		}
		if (value == null) {
			throw new RuntimeException((new StringBuilder()).append(strings[6]).append(preference).append(strings[10]).append(cfg).append(strings[11]).append(
				defaultValue).toString());
		}
		// Inversion swaps which string counts as checked. A stored value equal to entry 5 checks
		// the box only when inverted is set.
		if (value.equalsIgnoreCase(inverted ? strings[5] : strings[4])) {
			addParameter(strings[9], Boolean.TRUE);
		}
		// An explicitly set name wins. Otherwise the preference name is used, or else cfg prefixed
		// with entry 7.
		if (getParameter(strings[3]) == null) {
			if (preference != null) {
				addParameter(strings[3], preference);
				if (!fallback) {
					super.initDefaultParameters();
					return;
				}
			}
			if (cfg != null) {
				addParameter(strings[3], (new StringBuilder()).append(strings[7]).append(cfg).toString());
				if (!fallback) {
					super.initDefaultParameters();
					return;
				}
			}
			throw new RuntimeException((new StringBuilder()).append(strings[8]).append(preference).append(strings[10]).append(cfg).append(strings[11]).append(
				defaultValue).toString());
		} else {
			super.initDefaultParameters();
			return;
		}
	}

	public int doEndTag()
		throws JspException
	{
		// The fields are reset before super.doEndTag so the next use of this instance starts from
		// defaults.
		preference = null;
		cfg = null;
		defaultValue = null;
		inverted = false;
		return super.doEndTag();
	}

	protected String getStartTemplateId() {
		return strings[2];
	}

	private String preference;
	private String defaultValue;
	private String cfg;
	private boolean inverted;

	private static String strings[];

	static {
		strings =
			(new String[] {
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), 
				xorDecode(toXorChars("")), xorDecode(toXorChars(""))
			});
	}

	// single-character strings get an extra xor before decoding
	private static char[]toXorChars(String in) {
		char out[] = in.toCharArray();
		if (out.length <2) {
			out[0] = (char)(out[0]^90);
		}
		return out;
	}

	// xors each char with a five-value repeating key
	private static String xorDecode(char in[]) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ (i%5==0?30:i%5==1?97:i%5==2?63:i%5==3?30:90));
		}
		return new String(in).intern();
	}

}
