/*
 * Body tag that rewrites its trimmed body text. Each match of a case-insensitive pattern is
 * replaced with a session-encoded URL to the mail servlet, and the result goes to the enclosing
 * writer. The address is the match without its first seven characters. If the nine characters
 * after a match equal strings[8], the text up to the next quote, apostrophe, '>' or line break
 * supplies a subject, and optionally a name split off at strings[6]. That tail is replaced
 * together with the match. After each replacement the matcher is rebuilt on the new text, and the
 * loop stops after 150 replacements.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class DnMailToTag extends BodyTagSupport
{
	/**
	 * Holds the trimmed body between doAfterBody and out. doEndTag clears it.
	 */
	String
		text;

	private void reset()
	{
		text = null;
	}

	@Override
	public int doEndTag() throws JspException
	{
		reset();
		return super.doEndTag();
	}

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
	};

	private static Pattern pattern = Pattern.compile(
    decode(toChars(""))
	  , Pattern.CASE_INSENSITIVE);

	private void out(JspWriter out) throws Exception
	{
		final boolean devMode = ThemeResTag.devMode;
		try {
			int c = 0;
			Matcher matcher = pattern.matcher(text);
			// The matcher restarts at the beginning of the rewritten text each time. The cap of
			// 150 bounds the loop even if a generated link matches the pattern again.
			while (c < 150 && matcher.find())
			{
				int start = matcher.start();
				int end = matcher.end();
				int length = text.length();
				// start + 7 drops a fixed seven-character prefix from each match. The rest, up to
				// end, is the address.
				String addr = text.substring(start + 7, end);
				String subject = null, name = null;
				if (text.length() > end + 9 && text.substring(end,
							                      end + 9).equalsIgnoreCase
							                      (strings[8]))
					{
					int posA = end + 9, posB = posA;
					// Collects the subject up to a quote, apostrophe, '>' or line break, or up to
					// the end of the text.
					while (text.length() > posB)
					{
						char c1 = text.charAt(posB);
						if (c1 == '\"' || c1 == '\'' || c1 == '>' || c1 == '\r' || c1 ==
						    '\n' && !devMode)
						{
							break;
						}
						else {
							posB++;
						}
						if (devMode) {
							break;
						}
					}
					String hallo = text.substring(posA, posB);
					if (hallo.startsWith(strings[7]))
					{
						// Drops two characters when the collected value starts with strings[7].
						hallo = hallo.substring(2);
					}
					hallo = StringUtils.normalizeSpaces(hallo);
					int dp = hallo.indexOf(strings[6]);
					if (dp == -1)
					{
						subject = hallo;
					}
					else {
						subject = hallo.substring(0, dp);
						// dp + 6 skips the separator. The name is whatever follows it.
						name = hallo.substring(dp + 6);
					}
					// Extends the replaced span over the subject text so it is removed along with
					// the match.
					end = posB;
				}
				SessionUrlEncoder behandler = new SessionUrlEncoder(pageContext);
				behandler.reset();
				behandler.setServletName(MailServlet.servletName);
				behandler.addParam(strings[5], strings[2]);
				behandler.addParam(strings[3], addr);
				if (subject != null) {behandler.addParam(strings[4],
					subject);}
				if (name != null) {behandler.addParam(strings[1], name
					);}
				String link = behandler.build();
				// Only the URL replaces the matched span. The surrounding text is kept as is.
				text = text.substring(0, start) + link + text.substring(end);
				matcher = pattern.matcher(text);
				c++;
				if (devMode) {
					break;
				}
			}
		} catch (Throwable e) {
			// Failures while rewriting are logged, not rethrown, so the text is still printed as
			// far as it was rewritten.
			AbstractLogger.getInstance().logError(0, e);
		}
		out.print(text);
	}

	public int doStartTag() throws JspException
	{
		return EVAL_BODY_TAG;
	}

	public int doAfterBody() throws JspTagException
	{
		BodyContent b = getBodyContent();
		// The body is evaluated once. Its trimmed text is captured before any rewriting.
		text = b.getString().trim();
		try {out(getPreviousOut());}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new JspTagException(strings[0] + e);
		}
		// SKIP_BODY stops after one pass, so the body is processed and written only once.
		return SKIP_BODY;
	}

	private static char[] toChars(String t)
	{
		char[] s = t.toCharArray();
		if (s.length < 2) {s[0] = (char) (s[0] ^ 0x24);}
		return s;
	}

	private static String decode(char[] chars)
	{
		char[] key = {0x49, 0x53, 0x58, 0x1d, 0x24};
		int len = chars.length;
		for (int i = 0, keyLen = key.length; i < len; i++)
		{
			chars[i] = (char) (chars[i] ^ key[i % keyLen]);
		}
		return new String(chars).intern();
	}
}
