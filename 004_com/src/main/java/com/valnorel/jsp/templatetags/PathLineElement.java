/*
 * Implements one entry of a PathLine. It finds the enclosing PathLine, tells the template whether
 * it is the first entry, and advances the parent's counter. Text goes through I18nTag and links
 * through BpathGetter. A vlink is first turned into a page link by ViewPageTag and then stored as
 * an ordinary link.
 */
package com.valnorel.jsp.templatetags;

import com.valnorel.jsp.tags.ViewPageTag;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.I18nTag;

public class PathLineElement extends DNTemplateTag {

	public PathLineElement() {
	}

	protected String getStartTemplateId() {
		return strings[1];
	}

	protected void initDefaultParameters() {
		// The PathLine class is looked up by name once and cached in pathLineClass. This tag must
		// sit inside a PathLine, or there is no ancestor whose index can be read.
		PathLine pathline = (PathLine)findAncestorWithClass(this, pathLineClass != null ? pathLineClass : (pathLineClass = classFor(strings[4])));
		int index = pathline.index;
		// For example, the first element sees 0 and gets true; index becomes 1, so the second
		// element gets false.
		addParameter(strings[5], Boolean.valueOf(index == 0));
		pathline.index++;
	}

	public void setText(String text) {
		text = I18nTag.replaceI18n(pageContext, text);
		addParameter(strings[2], text);
	}

	public void setLink(String link) {
		link = BpathGetter.replaceBpathString(pageContext, link);
		addParameter(strings[3], link);
	}

	public void setVlink(String vlink) {
		setLink(ViewPageTag.getPageLink(this, vlink, pageContext));
	}

	public void setJavascript(String javascript) {
		addParameter(strings[0], javascript);
	}

	static Class classFor(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// A missing class becomes an Error, so callers that catch only Exception do not see
			// it.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class pathLineClass;
	private static String strings[];
	static {
		strings =
			(new String[] {
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))
			});
	}

	// single-character strings get an extra xor before decoding
	private static char[]toXorChars(String in) {
		char out[] = in.toCharArray();
		if (out.length <2) {
			out[0] = (char)(out[0]^10);
		}
		return out;
	}

	// xors each char with a five-value repeating key
	private static String xorDecode(char in[]) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ (i%5==0?108:i%5==1?36:i%5==2?8:i%5==3?52:10));
		}
		return new String(in).intern();
	}
}
