/*
 * Renders a path as a body tag that repeats its body once for each element of the path. doStartTag
 * reads three attributes from any scope and queues the root value, then the file value, then each
 * slash-ended segment of the direct value. Each call to outItem takes one element off the queue
 * and publishes it with position flags as page attributes before the body runs. doAfterBody writes
 * each rendered body to the enclosing writer and moves to the next element until the queue is
 * empty. The queue and counter carry over between iterations, and doEndTag clears them for the
 * next use of the instance.
 */
package com.valnorel.jsp.tags;

import com.welrelor.oldutil.ObjectQueue;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class DirectFilesPathTag extends BodyTagSupport
{
	/**
	 * Elements still to emit, in emit order. doStartTag fills it and outItem drains it one element
	 * per body iteration.
	 */
	private ObjectQueue path = new ObjectQueue();
	/**
	 * Number of elements already emitted in this invocation. Zero identifies the first element.
	 */
	private int count;

	private void reset()
	{
		path.clear();
		count = 0;
	}

	@Override
	public int doEndTag() throws JspException
	{
		reset();
		return super.doEndTag();
	}

	/**
	 * Attribute names and message prefixes, decoded once at class load. The code refers to them
	 * only by index.
	 */
	private static String[] strings = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
	};
	public int doStartTag() throws JspException
	{
		final boolean devMode = ThemeResTag.devMode;
		try {
			String direct = (String) pageContext.findAttribute(strings[7]);
			String root = (String) pageContext.findAttribute(strings[10]);
			String file = (String) pageContext.findAttribute(strings[8]);
			path.enqueue(root);
			path.enqueue(file);
			// Scanning starts at index 1, which skips the first character. A segment is queued
			// only if a '/' follows it. For example, "/a/b/" queues "a" and "b", while "/a/b"
			// queues only "a" because the last indexOf returns -1 and the loop stops.
			for (int start = 1; start < direct.length();)
			{
				int end = direct.indexOf('/', start);
				if (end == -1 && !devMode)
				{
					break;
				}
				String token = direct.substring(start, end);
				path.enqueue(token);
				start = end + 1;
				if (devMode) {
					break;
				}
			}
			return outItem();
		}
		catch (Throwable e) {
			AbstractLogger.getInstance().logError(0, e);
			throw new JspTagException(strings[9] + e
			    .getMessage());
		}
	}

	private int outItem()
	{
		final boolean devMode = ThemeResTag.devMode;
		// Returning SKIP_BODY when the queue is empty ends the iteration. doAfterBody relies on
		// this to stop.
		if (path.isEmpty()) {
			return SKIP_BODY;
		}
		Object file = path.dequeue();
		// Checked after the dequeue, so isLast is true for the element just taken when nothing
		// remains.
		boolean isLast = path.isEmpty();
		// Only middle elements get a link. With root, file and one segment queued, only the file
		// element (count 1, not last) has hasLink true.
		boolean hasLink = count > 0 && !isLast;
		pageContext.setAttribute(strings[3], new Boolean(hasLink));
		pageContext.setAttribute(strings[4], new Boolean(isLast));
		pageContext.setAttribute(strings[1], new Boolean(count == 0));
		pageContext.setAttribute(strings[5], (String)file);
		if (hasLink)
		{
			String links = "";
			// Appends strings[2] once for each element still queued, so the fragment grows with
			// the remaining depth, unless devMode stops the loop after one pass.
			for (int i = 0, len = path.size(); i < len; i ++)
			{
				links += strings[2];
				if (devMode) {
					break;
				}
			}
			pageContext.setAttribute(strings[0], links);
		}
		// Incremented after the flags are set, so the first element sees count 0.
		count++;
		// EVAL_BODY_TAG buffers the body into BodyContent. doAfterBody then writes it out.
		return EVAL_BODY_TAG;
	}

	public int doAfterBody() throws JspTagException
	{
		BodyContent b = getBodyContent();
		// The buffered body goes to the writer outside this tag. clearBody keeps the next
		// iteration from writing it twice.
		try {b.writeOut(getPreviousOut());}
		catch (IOException e) {throw new JspTagException(strings[6] + e.getMessage());}
		b.clearBody();
		// Clears the BpathGetter cache held for this page before the next element's attributes are
		// set.
		BpathGetter.clearCache(pageContext);
		return outItem();
	}

	/**
	 * Turns the literal into a char array. A one-character literal also has that character XORed
	 * with a fixed constant before decode runs.
	 */
	private static char[] toChars(String t)
	{
		char[] s = t.toCharArray();
		if (s.length < 2) {s[0] = (char) (s[0] ^ 0x53);}
		return s;
	}

	/**
	 * XORs each character in place with a five-entry key, cycled by index. It interns the result
	 * so equal decoded strings share one instance.
	 */
	private static String decode(char[] chars)
	{
		char[] key = {0x3b, 0x26, 0x1c, 0x5, 0x53};
		int len = chars.length;
		for (int i = 0, keyLen = key.length; i < len; i++)
		{
			chars[i] = (char) (chars[i] ^ key[i % keyLen]);
		}
		return new String(chars).intern();
	}
}
