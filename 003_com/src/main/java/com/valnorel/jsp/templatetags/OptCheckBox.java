/*
 * Renders a checkbox whose checked state comes from a configuration value or a session preference.
 * Some setters store the preference key, cfg key, default and inverted flag in fields; others add
 * name and onchange parameters directly. initDefaultParameters then resolves the value, adds a
 * checked parameter when it matches, and derives a name if none was set. doEndTag clears the
 * fields so that a reused handler instance starts fresh.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;

public class OptCheckBox extends DNTemplateTag {

	private String preference;
	private String defaultValue;
	private boolean inverted;
	private String cfg;
	private static String[] strings = {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars(""))
	};

	public void setName(String name) {
		addParameter(strings[8], name);
	}

	public void setOnchange(String onchange) {
		addParameter(strings[12], onchange);
	}

	public void setPreference(String preference) {
		this.preference = preference;
	}

	public void setCfg(String cfg) {
		this.cfg = cfg;
	}

	public void setDefault(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * The argument is ignored: any value, even one meaning false, turns inversion on.
	 */
	public void setInverted(String inverted) {
		this.inverted = true;
		addParameter(strings[0], Boolean.TRUE);
	}

	protected void initDefaultParameters() throws Exception {
		int flag = DNTemplateTag.controlFlag;
		String v;
		// A default that starts with the strings[6] prefix is resolved through
		// BpathGetter.replaceBpath, which must yield a Boolean here. It is then replaced by
		// strings[9] for true or strings[1] for false, the same strings the comparison below uses.
		if (defaultValue != null && defaultValue.startsWith(strings[6])) {
			defaultValue = ((Boolean) BpathGetter.replaceBpath(pageContext, defaultValue)).booleanValue() ? strings[9] : strings[1];
		}
		lookup:
		try {
			// With no preference, the configuration service is queried for cfg. When controlFlag
			// is 0 that result is final, and the labelled break skips the preference lookups;
			// otherwise the code below overwrites it.
			if (preference == null) {
				v = RuntimeState.getService().getConfiguration().getValue(cfg, defaultValue);
				if (flag == 0) {
					break lookup;
				}
			}
			// With a cfg key, getPreferenceForCfg is used, unless controlFlag is nonzero, in which
			// case the plain getPreference result replaces it.
			if (cfg != null) {
				v = FolderHandler.getPreferenceForCfg(pageContext.getSession(), preference, cfg, defaultValue);
				if (flag != 0) {
					v = FolderHandler.getPreference(pageContext.getSession(), preference, defaultValue);
				}
			} else {
				v = FolderHandler.getPreference(pageContext.getSession(), preference, defaultValue);
			}
		} catch (Exception e) {
			v = null;
		}
		if (v == null && defaultValue != null) {
			v = defaultValue;
		}
		// Reached only when both the lookup and the default gave null; the message includes all
		// three inputs.
		if (v == null) {
			throw new RuntimeException(strings[7] + preference + strings[10] + cfg + strings[3] + defaultValue);
		}
		// The compare ignores case. Normally a value matching strings[9] checks the box; when
		// inverted, a value matching strings[1] does. For example, with inverted set and a value
		// equal to strings[1], checked is added as TRUE.
		if (v.equalsIgnoreCase(inverted ? strings[1] : strings[9])) {
			addParameter(strings[4], Boolean.TRUE);
		}
		// An explicit name wins; otherwise the preference key is used first, then strings[2] plus
		// the cfg key. When controlFlag is nonzero neither branch returns and the code throws, as
		// it also does when both keys are null.
		if (getParameter(strings[8]) == null) {
			if (preference != null) {
				addParameter(strings[8], preference);
				if (flag == 0) {
					super.initDefaultParameters();
					return;
				}
			}
			if (cfg != null) {
				addParameter(strings[8], strings[2] + cfg);
				if (flag == 0) {
					super.initDefaultParameters();
					return;
				}
			}
			throw new RuntimeException(strings[5] + preference + strings[10] + cfg + strings[3] + defaultValue);
		}
		super.initDefaultParameters();
	}


	public int doEndTag() throws JspException {
		preference = null;
		cfg = null;
		defaultValue = null;
		inverted = false;
		return super.doEndTag();
	}

	protected String getStartTemplateId() {
		return strings[11];
	}

	// Reverses the XOR encoding of string constants.
	private static char[] decodeChars(String s) {
		char[] ac = s.toCharArray();
		if (ac.length < 2) {
			ac[0] ^= '"';
		}
		return ac;
	}

	private static String decodeString(char ac[]) {
		for (int i = 0, j = ac.length; i < j; i++) {
			ac[i] ^= "\002+~\023\"".charAt(i % 5);
		}

		return String.valueOf(ac).intern();
	}

}
