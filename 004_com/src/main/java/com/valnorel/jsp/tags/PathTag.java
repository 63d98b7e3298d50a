/*
 * Emits a path of Datum items by running its body once per item. doStartTag pushes an optional
 * current item, then walks from a start Datum up through getAParent, stopping before a RootDatum.
 * Popping therefore yields the item nearest the root first and the optional current item last. It
 * prepares one SessionUrlBuilder from DatumFactory for the group type. outItem pops one item per
 * pass and exports its name, its first, last and linked flags, and for linked items a view link.
 * doAfterBody flushes each buffered pass and repeats until the stack is empty, and doEndTag clears
 * the state so the instance can be reused.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.util.Stack;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class PathTag extends BodyTagSupport
{
	/**
	 * Holds the items still to emit. The top of the stack is the item closest to the root.
	 */
	private Stack path = new Stack();
	private SessionUrlBuilder linkBuilder;
	/**
	 * True until the first item is emitted. It drives the first-item attribute and decides which
	 * parameter value the link gets.
	 */
	private boolean first = true;
	private String groupName;
	private boolean linkAll;
	private static String[] strings;

	private void reset()
	{
		groupName = null;
		path.clear();
		linkBuilder = null;
		first = true;
	}

	// sets properties
	public void setLinkAll(String s)
	{
		// Only a case-insensitive match with strings[4] changes the field. Any other value leaves
		// it as it was, so this setter never sets it to false.
		if (s.equalsIgnoreCase(strings[4]))
			linkAll = true;
	}

	// Tag implementation

	public int doEndTag() throws JspException
	{
		// Resets before delegating, so the next use starts with an empty stack and first set to
		// true. linkAll is not touched.
		reset();
		return super.doEndTag();
	}

	public int doStartTag() throws JspException
	{
		// a non-zero flow flag switches to the alternate branches
		int flag = ThemeResTag.resourceFlag;
		try
		{
			Object o = pageContext.findAttribute(strings[0]);
			Datum d = (Datum) pageContext.findAttribute(strings[2]);
			// The current item is pushed first so that it is popped last, as the final element of
			// the path.
			if (o != null && o instanceof Datum)
			{
				path.push(o);
			}
			// The root itself is never pushed. A missing start Datum skips the loop.
			while (d != null && ! (d instanceof RootDatum))
			{
				path.push(d);
				d = d.getAParent();
				if (flag != 0) break;
			}
			groupName = (String) pageContext.findAttribute(strings[1]);
			// The group type name chosen from page scope gives the index used for both the servlet
			// alias and the header paths.
			int i = DatumFactory.indexOfType(groupName);
			linkBuilder = new SessionUrlBuilder(this, pageContext);
			String alias = DatumFactory.getAlias(i);
			linkBuilder.setServletName(alias);
			String[] paths = DatumFactory.getPaths(i);
			linkBuilder.addHeaders(paths);
			// The first item is emitted immediately. If the stack is empty, this returns SKIP_BODY
			// and the body never runs.
			return outItem();
		}
		catch (Throwable t)
		{
			// Any failure is logged at level 0 and rethrown as JspTagException, with strings[3] in
			// front of the message.
			AbstractLogger.getInstance().logException(0, t);
			throw new JspTagException(new StringBuffer().append(strings[3]).append(t.getMessage()).toString());
		}
	}

	private int outItem()
	{
		if (!path.isEmpty())
		{
			Object o = path.pop();
			boolean last = path.isEmpty();
			// Only the item that empties the stack is unlinked, unless linkAll is set. For a path
			// A, B, C, items A and B get links and C does not.
			boolean linked = !last;
			if (linkAll) linked = true;
			pageContext.setAttribute(strings[11], new Boolean(linked));
			pageContext.setAttribute(strings[7], new Boolean(last));
			pageContext.setAttribute(strings[6], new Boolean(first));
			Datum d = (Datum)o;
			String name = d.getDisplayName(BaseServlet.localeFor(pageContext.getSession()));
			pageContext.setAttribute(strings[12], name);
			// The same builder instance serves every pass. The first item adds strings[10] =
			// strings[9], later items add strings[10] = strings[5], and each adds its id under
			// strings[8].
			if (linked)
			{
				if (first)
				{
					linkBuilder.addParam(strings[10], strings[9]);
					if (ThemeResTag.resourceFlag != 0) linkBuilder.addParam(strings[10], strings[5]);
				}
				else
				{
					linkBuilder.addParam(strings[10], strings[5]);
				}
				linkBuilder.addParam(strings[8], Long.toString(d.getId()));
				String link = linkBuilder.buildLink();
				pageContext.setAttribute(strings[13], link);
			}
			first = false;
			// Buffered evaluation sends the body into a BodyContent, which doAfterBody copies out.
			return EVAL_BODY_BUFFERED;
		}
		else
			return SKIP_BODY;
	}

	// BodyTag implementation
	public int doAfterBody() throws JspTagException
	{
		try
		{
			BodyContent b = getBodyContent();
			try
			{
				// Copies this pass's output to the enclosing writer, then clears the body so the
				// next pass starts empty.
				b.writeOut(getPreviousOut());
			}
			catch (IOException ioe)
			{
				throw new JspTagException(new StringBuffer().append(strings[3]).append(ioe.getMessage()).toString());
			}
			b.clearBody();
			// Clears the page's BpathGetter cache before the next item's attributes are set.
			BpathGetter.clearCache(pageContext); 
			// Returns EVAL_BODY_BUFFERED to run the body again, or SKIP_BODY once the stack is
			// empty.
			return outItem();
		}
		catch (Throwable t)
		{
			AbstractLogger.getInstance().logException(0, t);
			throw new JspTagException(new StringBuffer().append(strings[3]).append(t.getMessage()).toString());
		}
	}

    // decodes an obfuscated string constant, first step
    private static char[] toXorChars(String s) {
        char[] xorChars = s.toCharArray();
        if (xorChars.length < 2) xorChars[0] ^= 0x0A;
        return xorChars;
    }

    // decodes an obfuscated string constant, second step
    private static String xorToString(char[] xorChars) {
        int len = xorChars.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    xorChars[i] ^= 0x42;
                    break;
                case 1:
                    xorChars[i] ^= 0x6B;
                    break;
                case 2:
                    xorChars[i] ^= 0x4A;
                    break;
                case 3:
                    xorChars[i] ^= 0x1B;
                    break;
                default:
                    xorChars[i] ^= 0x0A;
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
