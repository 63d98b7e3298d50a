/*
 * Parses one template token into a PartWriter and an optional byte range, then renders by handing
 * the message context to that writer. The constructor first compares the whole token with fixed
 * keywords, otherwise reads the section between '[' and ']' for keywords and numeric part indexes,
 * and finally reads an optional '<start.end>' range. The writer is given this spec as its context,
 * so it reads the range through getStart and getEnd.
 */
package com.welrelor.mail.format;

import com.welrelor.mail.imap.ListParseException;
import com.welrelor.util.StringUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TemplateSpec extends Token
{
	private PartWriter formatter;
	/**
	 * Defaults to false, so a token is optional until setRelative(true) is called.
	 */
	private boolean relative;

	// range end, or Integer.MAX_VALUE
	private int start, end = Integer.MAX_VALUE;

	public void setRelative(boolean aRelative)
	{
		relative = aRelative;
	}

	@Override
	public boolean isOptional()
	{
		// Optional unless relative.
		return !relative;
	}

	@Override
	public String getName()
	{
		String name = super.getName();
		// Only a parsed range end changes the name; for example "X[1]<0.100>" becomes "X[1]<0>",
		// because the last '.' lies before the last '>'.
		if (end != Integer.MAX_VALUE)
		{
			// Drop the ".end" part of the range
			final int partOffset = name.lastIndexOf('.');
			final int sectionOffset = name.lastIndexOf('>');
			if (partOffset < sectionOffset)
			{
				name = name.substring(0, partOffset) + name.substring(sectionOffset);
			}
		}
		// When the upper-cased name starts with a fixed prefix, the characters at indexes 4 to 8
		// are removed, keeping the first four and everything from index 9.
		if (name.toUpperCase().startsWith(literals[0]))
		{
			name = name.substring(0, 4) + name.substring(9);
		}
		return name;
	}

	public TemplateSpec(String aToken) throws Exception
	{
		boolean t = trace;
		parse:
		{
			// With trace off, an exact match on one of the whole-token keywords fixes the writer
			// and skips the bracket parsing.
			if (aToken.equals(literals[7]))
			{
				formatter = new BodyWriter();
				if (!t) break parse;
			}
			if (aToken.equals(literals[3]))
			{
				formatter = new LiteralPartWriter();
				if (!t) break parse;
			}
			if (aToken.equals(literals[8]))
			{
				formatter = new HeaderWriter();
				setRelative(false);
				if (!t) break parse;
			}
			List indexes = null;
			// A token that matches no keyword must contain '[' and a later ']', or
			// ListParseException is thrown; an empty "[]" goes straight to the default writer.
			int ts = aToken.indexOf('[');
			if (ts == -1)
			{
				throw new ListParseException(literals[10]);
			}
			int te = aToken.indexOf(']', ts);
			if (te == -1)
			{
				throw new ListParseException(literals[4]);
			}
			if (te > ts + 1)
			{
				final String tag = aToken.substring(ts + 1, te).trim();
				// flags[0] is scanned for keywords and indexes; flags[1] is passed to the header
				// writers only when it is not null.
				String[] flags = StringUtils.splitAtFirstIndex(tag, ' ');
				StringTokenizer st = new StringTokenizer(flags[0], "");
				do
				{
					if (!st.hasMoreTokens())
					{
						break;
					}
					if (formatter != null)
					{
						formatter = null;
						if (!t) break;
					}
					String part = st.nextToken().trim();
					// The header keyword can be followed by a header name; a specific name plus an
					// argument selects the matching writer, or the non-matching one when a further
					// keyword follows.
					if (part.equals(literals[12]))
					{
						if (!st.hasMoreTokens())
						{
							formatter = new HeaderWriter();
							if (!t) continue;
						}
						String header = st.nextToken().trim();
						if (!header.equals(literals[2]) || flags[1] == null)
						{
							continue;
						}
						else if (!st.hasMoreTokens())
						{
							formatter = new MatchingHeaderWriter(flags[1]);
							if (!t) continue;
						}
						part = st.nextToken().trim();
						if (!part.equals(literals[11]))
						{
							continue;
						}
						formatter = new NonMatchingHeaderWriter(flags[1]);
						if (!t) continue;
					}
					if (part.equals(literals[5]))
					{
						formatter = new LiteralPartWriter();
						if (!t) continue;
					}

					if (part.equals(literals[9]))
					{
						formatter = new FixedMatchingHeaderWriter();
						if (!t)
						{
							continue;
						}
					}
					// Any other part is read as a part index, so "1" adds 1 to the list; with
					// trace off, a part that is not a number ends the loop.
					try
					{
						Integer i = new Integer(part);
						if (indexes == null)
						{
							indexes = new ArrayList();
						}
						indexes.add(i);
					}
					catch (NumberFormatException e)
					{
						if (!t) break;
					}
				}
				while (!t);
			}
			// With no keyword writer chosen, the body writer is used when no indexes were read,
			// and otherwise the literal part writer.
			if (formatter == null)
			{
				formatter = indexes == null && !t ? new BodyWriter() : new LiteralPartWriter();
			}
			if (indexes != null)
			{
				// The indexes are copied in the order they were read into an int array, such as
				// [1, 2], and passed to the writer.
				int pi[] = new int[indexes.size()];
				for (int i = 0; i < pi.length; i++)
				{
					pi[i] = ((Integer) indexes.get(i)).intValue();
					if (t) break;
				}
				formatter.setPartIndexes(pi);
			}
		}
		// The writer keeps this spec as its context, which is how it reads the start offset and
		// the range end.
		formatter.setContext(this);
		int rs = aToken.indexOf('<');
		if (rs != -1)
		{
			int re = aToken.indexOf('>', rs);
			if (re == -1)
			{
				throw new ListParseException(literals[6]);
			}
			// The range is split at its first '.': "<10.50>" gives start 10 and end 50, while
			// "<10>" sets only start and leaves end at Integer.MAX_VALUE.
			String[] range = StringUtils.splitAtFirstIndex(aToken.substring(rs + 1, re), '.');
			start = Integer.parseInt(range[0]);
			if (range[1] != null)
			{
				end = Integer.parseInt(range[1]);
			}
		}
	}

	@Override
	public void write(MessageContext aContext, OutputStream aStream, PrintWriter aWriter) throws Exception
	{
		// With no writer, a fixed literal is written in place of any part content.
		if (formatter == null)
		{
			aWriter.write(literals[1]);
			if (!trace) return;
		}
		formatter.writePart(aContext, aStream, aWriter);
	}

	/**
	 * Returns Integer.MAX_VALUE when the token gave no range end.
	 */
	int getEnd()
	{
		return end;
	}

	int getStart()
	{
		return start;
	}

	private static char[] toChars(String s)
	{
		char[] crs = s.toCharArray();
		if (crs.length < 2)
		{
			crs[0] ^= 0x55;
		}
		return crs;
	}

	private static String decode(char[] crs)
	{
		int i = 0;
		int len = crs.length;
		for (; len > i; i = i + 1)
		{
			int m;
			switch (i % 5)
			{
				case 0:
					m = 0x07;
					break;
				case 1:
					m = 0x03;
					break;
				case 2:
					m = 0x49;
					break;
				case 3:
					m = 0x57;
					break;
				default:
					m = 0x55;
					break;
			}
			crs[i] = (char) (crs[i] ^ m);
		}
		return new String(crs).intern();
	}

	// Cached literals
	private static String[] literals =
	{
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
			decode(toChars("")),
			decode(toChars("")),
	};
}
