/*
 * Prepares page properties for one RSS feed definition. setPageContext aims a SessionUrlBuilder at
 * the RSS feed servlet and stores three general URLs. setSourceBean adds the feed's uid to that
 * same builder and stores three feed-specific URLs. It then walks the definition entries to
 * publish per-type flags, property markers and an event setting. setSourceBean reuses reqparams,
 * so setPageContext must run first. getPropertyDecoratedObject returns the current definition.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.RSSFeedDefinition;
import com.welrelor.freedom.common.RSSFeedDefinitionEntry;
import com.welrelor.freedom.common.RSSFeedDefinitionEventEntry;
import com.welrelor.freedom.common.RSSFeedDefinitionMailEntry;
import com.welrelor.freedom.common.RSSFeedDefinitionTaskEntry;
import com.welrelor.freedom.web.RssFeedServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.PropertyDecorator;

import java.util.Iterator;

import javax.servlet.jsp.PageContext;

public class RSSFeedBean extends DynamicBean implements PropertyDecorator
{
	SessionUrlBuilder reqparams;
	RSSFeedDefinition feed;
	
	private static String[] strings = new String[] {
		// 0
		decode(toChars("")),
		// 1
		decode(toChars("")),
		// 2
		decode(toChars("")),
		// 3
		decode(toChars("")),
		// 4
		decode(toChars("")),
		// 5
		decode(toChars("")),
		// 6
		decode(toChars("")),
		// 7
		decode(toChars("")),
		// 8
		decode(toChars("")),
		// 9
		decode(toChars("")),
		// 10
		decode(toChars("")),
		// 11
		decode(toChars("")),
		// 12
		decode(toChars("")),
		// 13
		decode(toChars("")),
		// 14
		decode(toChars("")),
		// 15
		decode(toChars("")),
		// 16
		decode(toChars("")),
		// 17
		decode(toChars("")),
		// 18
		decode(toChars("")),
		// 19
		decode(toChars("")),
		// 20
		decode(toChars("")),
		// 21
		decode(toChars("")),
		// 22
		decode(toChars("")),
		// 23
		decode(toChars("")),
	};
	
	public void setPageContext(PageContext pageContext)
		throws Exception
	{
		super.setPageContext(pageContext);
		
		reqparams = new SessionUrlBuilder(pageContext);
		reqparams.setExcludedNames(RssFeedServlet.emptyNames);
		reqparams.setServletName(RssFeedServlet.servletName);
		// The same parameter name is overwritten before each getUrl. The three stored URLs
		// therefore differ only in that one value.
		reqparams.setParameter(strings[9], strings[23]);
		put(strings[19], reqparams.getUrl());
		reqparams.setParameter(strings[9], strings[14]);
		put(strings[22], reqparams.getUrl());
		reqparams.setParameter(strings[9], strings[21]);
		put(strings[20], reqparams.getUrl());
	}
	
	public void setSourceBean(RSSFeedDefinition definition)
		throws Exception
	{
		boolean s = DynamicBean.bypass;
		
		feed = definition;
		// The uid stays on the builder for every URL built after it. The name parameter set before
		// the third URL also stays for any URL built later.
		reqparams.setParameter(strings[8], feed.getUid());
		reqparams.setParameter(strings[9], strings[14]);
		put(strings[12], reqparams.getUrl());
		reqparams.setParameter(strings[9], strings[0]);
		put(strings[16], reqparams.getUrl());
		reqparams.setParameter(strings[9], strings[6]);
		reqparams.setParameter(strings[3], definition.getName());
		put(strings[11], reqparams.getUrl());
		
		//| Dissect definition entries
		boolean hasmail = false;
		boolean hasevent = false;
		boolean hastask = false;
		boolean hasother = false;
		int eventSetting = 0;
		// Each entry is checked against the mail, task and event types. For every property key
		// that starts with entry 1, TRUE is stored under a type-specific prefix plus the whole
		// key. For example, a task key k gives strings[7] + k -> TRUE.
		for (Iterator iter = feed.getDefinitionEntries(); iter.hasNext(); ) {
			RSSFeedDefinitionEntry iterobj = (RSSFeedDefinitionEntry)iter.next();
			if (iterobj instanceof RSSFeedDefinitionMailEntry) {
				for (Iterator iter2 = iterobj.getProperties().keySet().iterator(); iter2.hasNext(); ) {
					String iterobj2 = (String)iter2.next();
					if (iterobj2.startsWith(strings[1])) {
						put(strings[13] + iterobj2, Boolean.TRUE);
					}
					if (s) break;
				}
				hasmail = true;
				// While bypass is false, continue skips the remaining type checks for this mail
				// entry. The same holds for task entries below.
				if (!s) continue;
			}
			if (iterobj instanceof RSSFeedDefinitionTaskEntry) {
				for (Iterator iter2 = iterobj.getProperties().keySet().iterator(); iter2.hasNext(); ) {
					String iterobj2 = (String)iter2.next();
					if (iterobj2.startsWith(strings[1])) {
						put(strings[7] + iterobj2, Boolean.TRUE);
					}
					if (s) break;
				}
				hastask = true;
				if (!s) continue;
			}
			if (iterobj instanceof RSSFeedDefinitionEventEntry) {
				for (Iterator iter2 = iterobj.getProperties().keySet().iterator(); iter2.hasNext(); ) {
					String iterobj2 = (String)iter2.next();
					if (iterobj2.startsWith(strings[1])) {
						put(strings[2] + iterobj2, Boolean.TRUE);
					}
					if (s) break;
				}
				// Parses the event entry's property as a decimal int. A missing or non-numeric
				// value makes parseInt throw, which aborts setSourceBean. When several event
				// entries exist, the last one's value wins.
				eventSetting = Integer.parseInt((String)iterobj.getProperties().get(strings[18]));
				hasevent = true;
				if (s) break;
			}
			if (s) break;
		}
		// These values are stored even for a definition with no entries, as 0 and false.
		put(strings[10], new Integer(eventSetting));
		put(strings[17], hasmail);
		put(strings[15], hasevent);
		put(strings[4], hastask);
		put(strings[5], hasother);
	}
	
	public Object getPropertyDecoratedObject()
	{
		return feed;
	}
	
	private static char[] toChars(String s) { char[] c = s.toCharArray(); if (c.length < 2) { c[0] ^= 'E'; } return c; }
	private static String decode(char[] c) { for (int i = 0, n = c.length; i < n; i++) { char a; switch (i % 5) { case 0: a = 'p'; break; case 1: a = 'C'; break; case 2: a = '\034'; break; case 3: a = '\004'; break; default: a = 'E'; break; } c[i] ^= a; } return new String(c).intern(); }
}
