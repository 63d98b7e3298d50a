/*
 * Collects the attributes of one menu item as named template parameters. Text and tip go through
 * I18nTag.replaceI18n, the image through ThemeResTag.getThemeRes, and both links through
 * BpathGetter.replaceBpathString. Each is resolved against pageContext when the setter runs. The
 * other setters store their values unchanged. Each key is a fixed position in the static string
 * table.
 */
package com.valnorel.jsp.templatetags;

import com.valnorel.jsp.tags.ThemeResTag;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.I18nTag;
import com.welrelor.util.TextUtils;

public class MenuItem extends DNTemplateTag {

	protected String getStartTemplateId() {
		return strings[1];
	}

	public void setText(String txt) {
		// This relies on pageContext being set before any attribute setter, as the JSP tag
		// lifecycle does.
		txt = I18nTag.replaceI18n(pageContext, txt);
		addParameter(strings[12], txt);
	}

	public void setImage(String img) {
		img = ThemeResTag.getThemeRes(pageContext, img);
		addParameter(strings[10], img);
	}

	public void setLink(String link) {
		link = BpathGetter.replaceBpathString(pageContext, link);
		addParameter(strings[0], link);
	}

	/**
	 * The link is stored under a different key from setLink, so a tag can carry both a link and a
	 * vlink.
	 */
	public void setVlink(String link) {
		link = BpathGetter.replaceBpathString(pageContext, link);
		addParameter(strings[9], link);
	}

	public void setJavascript(String txt) {
		// The script text is rewritten by TextUtils.replace, using table entry 3 as the
		// replacement, before it is stored.
		txt = TextUtils.replace(txt, "", strings[3]);
		addParameter(strings[4], txt);
	}

	/**
	 * checked and separator take Object, so non-string values such as Booleans reach the template
	 * unchanged.
	 */
	public void setChecked(Object b) {
		addParameter(strings[2], b);
	}

	public void setStatic(String b) {
		addParameter(strings[6], b);
	}

	public void setItemid(String itemid) {
		addParameter(strings[5], itemid);
	}

	public void setShowmenu(String b) {
		addParameter(strings[7], b);
	}

	public void setSeparator(Object o) {
		addParameter(strings[13], o);
	}

	public void setTip(String txt) {
		txt = I18nTag.replaceI18n(pageContext, txt);
		addParameter(strings[11], txt);
	}

	public void setTarget(String target) {
		addParameter(strings[14], target);
	}

	public void setFormsubmit(String formsubmit) {
		addParameter(strings[8], formsubmit);
	}

	private static String strings[];
	static {
		strings =
			(new String[] {
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars(""))
			});
	}

	// single-character strings get an extra xor before decoding
	private static char[]toXorChars(String in) {
		char out[] = in.toCharArray();
		if (out.length < 2) {
			out[0] = (char)(out[0]^36);
		}
		return out;
	}

	// xors each char with a five-value repeating key
	private static String xorDecode(char in[]) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ (i%5==0?88:i%5==1?87:i%5==2?100:i%5==3?84:36));
		}
		return new String(in).intern();
	}

}
