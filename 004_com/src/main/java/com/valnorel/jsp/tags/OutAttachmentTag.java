/*
 * Publishes one attachment's details as page attributes for the tag body. doStartTag reads the
 * Attachment stored under strings[3] and sets its name. It then picks a type string and size by
 * whether the attachment is a local file, another file or a contact, and derives an icon from the
 * type. Finally it builds a link to AttachmentServlet that carries the attachment name. Every key
 * is an index into the static strings table, filled once at class load, so each index must have a
 * slot there.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.ContactAttachment;
import com.welrelor.freedom.common.FileAttachment;
import com.welrelor.freedom.web.AttachmentServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class OutAttachmentTag extends TagSupport
{
	/**
	 * Filled by the static block with 14 entries. doStartTag reads indices 0 to 13.
	 */
	private static String[] strings;

	// public methods
	public int doStartTag() throws JspException
	{
		// a non-zero flow flag switches to the alternate branches
		int flag = ThemeResTag.resourceFlag;
		// An Attachment must already be stored under this key. A missing one fails with
		// NullPointerException at a.name, and any other type fails with ClassCastException.
		Attachment a = (Attachment) pageContext.getAttribute(strings[3]);
		pageContext.setAttribute(strings[1], a.name);
		String type;
		long size;
		// When flag is zero, a FileAttachment or ContactAttachment leaves this block through
		// break, with type and size set. Any other class reaches the throw, whose message is
		// strings[12] followed by the class name.
		resolve:
		{
			if (a instanceof FileAttachment)
			{
				FileAttachment fa = (FileAttachment) a;
				if (fa.isLocal())
				{
					type = strings[0];
					if (flag != 0) type = strings[8];
				}
				else
				{
					type = strings[8];
				}
				size = fa.size;
				if (flag == 0) break resolve;
			}
			if (a instanceof ContactAttachment)
			{
				type = strings[2];
				size = 0;
				if (flag == 0) break resolve;
			}
			throw new RuntimeException(new StringBuffer().append(strings[12]).append(a.getClass().getName()).toString());
		}
		pageContext.setAttribute(strings[13], type);
		// The size is boxed as a Long. Contacts always get 0.
		pageContext.setAttribute(strings[6], new Long(size));
		String icon;
		// Both file types get an icon that FileTag.getIcon derives from the attachment name. Every
		// other type gets the fixed strings[5].
		if (type.equals(strings[0]) || type.equals(strings[8]))
		{
			icon = FileTag.getIcon(a.name);
			if (flag != 0) icon = strings[5];
		}
		else
		{
			icon = strings[5];
		}
		pageContext.setAttribute(strings[9], icon);

		// The link targets AttachmentServlet with its export headers, a fixed parameter pair
		// (strings[7] = strings[4]) and the attachment name under strings[10]. It is stored under
		// strings[11].
		SessionUrlBuilder b = new SessionUrlBuilder(this, pageContext);
		b.setServletName(AttachmentServlet.servletName);
		b.addHeaders(AttachmentServlet.exportHeaders);
		b.addParam(strings[7], strings[4]);
		b.addParam(strings[10], a.name);
		pageContext.setAttribute(strings[11], b.buildLink());

		// The body runs once, unbuffered, against the attributes set above.
		return EVAL_BODY_INCLUDE;
	}

    // decodes an obfuscated string constant, first step
    private static char[] toXorChars(String s) {
        char[] xorChars = s.toCharArray();
        if (xorChars.length < 2) xorChars[0] ^= 0x11;
        return xorChars;
    }

    // decodes an obfuscated string constant, second step
    private static String xorToString(char[] xorChars) {
        // The same five-key cycle as in the other tags, but with this class's own keys.
        int len = xorChars.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    xorChars[i] ^= 0x4B;
                    break;
                case 1:
                    xorChars[i] ^= 0x16;
                    break;
                case 2:
                    xorChars[i] ^= 0x23;
                    break;
                case 3:
                    xorChars[i] ^= 0x6C;
                    break;
                default:
                    xorChars[i] ^= 0x11;
            }
        }
        return new String(xorChars).intern();
    }

    static {
        strings = new String[]{
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars(""))
        };
    }
}
