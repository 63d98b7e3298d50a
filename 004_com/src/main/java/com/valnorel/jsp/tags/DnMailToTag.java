/*
 * A body tag that buffers its body, rewrites up to 150 pattern matches into links for
 * MailServlet2, and prints the result to the enclosing writer. doStartTag asks for buffering, and
 * doAfterBody trims the body into text and calls out. For each match, out takes the address,
 * gathers an optional subject and body that follow it, builds a URL with SessionUrlBuilder,
 * splices it in, and restarts matching on the new text.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.TextUtils;
import com.welrelor.util.AbstractLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class DnMailToTag extends BodyTagSupport
{
	String text;
	private static Pattern pattern;


	static {
		// The pattern is compiled once for all instances and matches case-insensitively.
		pattern = Pattern.compile(xorDecode(toXorChars("")), Pattern.CASE_INSENSITIVE);
	}

	private static String strings[] = new String[] {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")), //6
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};

	private void reset()
	{
		text = null;
	}

	public DnMailToTag()
	{
	}

	public int doEndTag() throws JspException
	{
		reset();
		return super.doEndTag();
	}

	private void out(JspWriter out) throws Exception
	{
		String mail, subj, body,
		newHref;
		int sc, ec, i = 0, lc, end;
		int LN = ThemeResTag.resourceFlag;

		try
		{
			Matcher matcher = pattern.matcher(text);
			// Matching restarts from the beginning after every rewrite. The cap of 150 bounds the
			// loop even if an inserted URL matches again.
			while( i< 150 && matcher.find() )
			{
				sc = matcher.start();
				ec = matcher.end();
				lc = text.length();
				// The address is the part of the match after its first 7 characters.
				mail = text.substring(sc+7, ec);
				subj = body = null;
				// When more than 9 characters follow the match and they equal strings[1] (ignoring
				// case), parameters are read up to a quote, apostrophe, '>', CR, or (flag zero)
				// LF.
				if( (lc > ec+9) && text.substring(ec, ec+9).equalsIgnoreCase(strings[1]) )
				{
					end = ec+9; // For subject gathering - just after href
					while( text.length() > end )
					{
						char d = text.charAt(end);
						if( d=='\"' || d=='\'' || d=='>' || d=='\r' || 
							( ( d=='\n') && ( LN == 0 ) )  )
								break;
						end++;
						if( LN != 0 ) break;
					}

					body = text.substring(ec+9, end);
					if( body.startsWith(strings[4]) )
					{
						body = body.substring(2);
					}

					body = TextUtils.normalizeMarkup(body);

					// Text before strings[6] becomes the subject. Text 6 characters past its start
					// becomes the body. Without strings[6], everything is the subject.
					int hoargc = body.indexOf(strings[6]);
					if( hoargc == -1 )
					{
						subj = body;
						body = null;
					}
					else
					{
						subj = body.substring(0, hoargc);
						body = body.substring(hoargc+6);
					}

					// Moving ec extends the replaced range over the gathered parameters.
					ec = end;
				}

				/* Now create mailto url */
				SessionUrlBuilder sub = new SessionUrlBuilder(pageContext);
				sub.clear();
				sub.setServlet(MailServlet2.servletName);

				/* Now add params */
				sub.addParam(strings[3], strings[7]);
				sub.addParam(strings[5], mail);

				if( subj != null )
				{
					sub.addParam(strings[0], subj);
				}
				if( body != null )
				{
					sub.addParam(strings[2], body);
				}

				newHref = sub.build();

				text = text.substring(0, sc)+newHref+
						text.substring(ec);

				// The old matcher refers to the text as it was before the splice, so a new one is
				// built.
				matcher = pattern.matcher(text);
				i++;
				if( LN != 0 ) break;
			}

		}
		catch(Throwable e)
		{
			// Errors are logged, not thrown, and whatever text has been rewritten so far is still
			// printed.
			AbstractLogger.getInstance().logException(0, e);
		}
		out.print(text);

	}

	public int doStartTag() throws JspException
	{
		return EVAL_BODY_BUFFERED;
	}

	public int doAfterBody()throws JspTagException
	{
		text = getBodyContent().getString().trim();
		try
		{
			// Output goes to the enclosing writer rather than the body buffer. SKIP_BODY evaluates
			// the body only once.
			out(getPreviousOut());
			return SKIP_BODY;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new JspTagException(strings[8]+e);
		}

	}

	/**
	 * Encrypt - Decrypt Utils
	 */
	
	@SuppressWarnings("unused")
	private static char[] toXorChars(String s)
	{
		char[] a = s.toCharArray();
		if( a.length < 2 )
		{
			a[0] ^=  0x67 ; 
		}
		return a;
	}
	private static String xorDecode(char[] a)
	{
		// This applies the same positional XOR decode as the other tag classes, with this class's
		// key.
		for( int k  = 0, len = a.length; k < len; ++k )
		{
			char c1 = a[k];
			char c2;
			switch(k % 5)
			{
			case 0:
			{
				c2 = 0xa;
				break;
			}
			case 1:
			{
				c2 = 0x72;
				break;
			}
			case 2:
			{
				c2 = 0x41;
				break;
			}
			case 3:
			{
				c2 = 0x30;
				break;
			}
			default:
			{
				c2 = 0x67;
			}
			}
			a[k] = (char)(c1 ^ c2);
		}
		return (new String(a)).intern();
	}
}
