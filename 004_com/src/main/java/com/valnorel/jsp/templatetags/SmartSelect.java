/*
 * Implements a select-box tag that passes name, value, id and onchange to its start and end
 * templates. The value is evaluated by BpathGetter.replaceBpath, so the template may receive any
 * object, not only a string. When no id was given, initDefaultParameters builds one.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.util.Checksum;
import com.welrelor.util.jsp.tags.BpathGetter;

public class SmartSelect extends DNTemplateTag {

	public SmartSelect() {
	}

	protected String getStartTemplateId() {
		return strings[4];
	}

	protected String getEndTemplateId() {
		return strings[6];
	}

	public void setName(String name) {
		addParameter(strings[3], name);
	}

	public void setValue(String value) {
		// Unlike the other setters, this stores whatever object the expression yields rather than
		// a string.
		Object val = BpathGetter.replaceBpath(pageContext, value);
		addParameter(strings[5], val);
	}

	public void setId(String id) {
		addParameter(strings[0], id);
	}

	public void setOnchange(String onchange) {
		addParameter(strings[2], onchange);
	}

	protected void initDefaultParameters()
		throws Exception
	{
		// generate an id when none was given
		if (getParameter(strings[0]) == null) {
			// This runs only when setId was not called, so an explicit id takes precedence. The
			// generated id is table entry 1 followed by the result of Checksum.generate(8).
			addParameter(strings[0], (new StringBuilder()).append(strings[1]).append(Checksum.generate(8)).toString());
		}
	}

	private static String strings[];

	static {
		strings =
			(new String[] {
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))
			});
	}

	// single-character strings get an extra xor before decoding
	private static char[]toXorChars(String in) {
		char out[] = in.toCharArray();
		if (out.length <2) {
			out[0] = (char)(out[0]^24);
		}
		return out;
	}

	// xors each char with a five-value repeating key
	private static String xorDecode(char in[]) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ (i%5==0?96:i%5==1?121:i%5==2?91:i%5==3?72:24));
		}
		return new String(in).intern();
	}
}
