package com.valnorel.jsp.beans;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.web.PageSettings;
import com.welrelor.util.PropertyDecorated;

import java.util.TimeZone;

import javax.servlet.jsp.PageContext;

public class XmppAppletBean extends DynamicBean implements PropertyDecorated {

	public Object getPropertyDecoratedObject() {
		return info;
	}
	
	private PageSettings info;

	private static String[] keys =
	{
		decodeString(toScrambledChars("")),
		decodeString(toScrambledChars("")),
		decodeString(toScrambledChars("")),
		decodeString(toScrambledChars("")),
		decodeString(toScrambledChars("")),
		decodeString(toScrambledChars("")),
		decodeString(toScrambledChars("")),
		decodeString(toScrambledChars("")),
		decodeString(toScrambledChars("")),
		decodeString(toScrambledChars("")),
		decodeString(toScrambledChars("")),
	};

	public XmppAppletBean() {
		
	}
	
	@Override
	public void setPageContext(PageContext context) throws Exception {
		super.setPageContext(context);		
		ServerContext sc = RuntimeState.getService();
		info = new PageSettings();
		info.label = getUser().getXmppAccount().getName();
		info.count = (Integer) sc.invoke2(keys[6], keys[7]);
		info.startIndex = (Integer) sc.invoke2(keys[6], keys[4]);
		info.sortOrder = keys[10];
		info.sortKey = (String) sc.invoke2(keys[6], keys[0]);
		if (info.sortKey == null) {
			info.sortKey = context.getRequest().getServerName();
		}
		info.filter = getUser().getXmppCredential();
		info.groupName = (String) sc.invokeWithFourArgs(keys[6], keys[9],
																  getUserKey(),
																  info.label,
																  info.sortKey,
																  context.findAttribute(keys[3]));
		boolean useSecureCount = (
			context.getRequest().isSecure() || info.count == -1) &&
	        info.startIndex != -1;
		put(keys[1], new Integer(useSecureCount ? info.startIndex : info.count));
		put(keys[5], useSecureCount);
		TimeZone tz = (TimeZone) pageContext.findAttribute(keys[2]);
		if (tz == null) tz = TimeZone.getDefault();
		int toMillis = tz.getRawOffset();
		put(keys[8], new Integer(toMillis));
	}	
	
	private static char[] toScrambledChars(String s) {
		char [] r = s.toCharArray();
		if(r.length < 2) r[0] ^= 3;
		return r;
	}
	private static String decodeString(char []a) {
		for(int i = 0, ii = a.length; i < ii; ++i) {
			int k;
			switch(i%5) {
			case 1: k = 'd'; break;
			case 2: k = '3'; break;
			case 3: k = 'W'; break;
			case 4: k = '\u0003'; break;
			default: k = (int)'9';
			}
			a[i] ^= k;
		}
		return (new String(a)).intern();
	}
	
}
