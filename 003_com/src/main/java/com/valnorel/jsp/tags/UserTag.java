/*
 * Reads a user record and a contact record from page-scope attributes and copies their fields into
 * separate page attributes for the tag body. These cover the id, name, disk quota and usage,
 * password, class name and id, last login, role flags, SyncML use, status and three contact
 * fields. It then builds five admin servlet links that differ only in the action parameter. Every
 * attribute name is taken from the strings table by position, and any failure is logged and
 * rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.service.Services;
import com.welrelor.freedom.web.AdminServlet;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.ErrorLog;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class UserTag extends TagSupport
{
	/**
	 * Entries are used only by index and not in order. For example, index 11 names the user
	 * attribute and index 23 the action parameter, so inserting or removing an entry changes every
	 * later lookup.
	 */
	static private String[] strings= new String[] {
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars(""))
	};
	
	public int doStartTag() throws JspException
	{
		try {
			UserDatum user = (UserDatum) pageContext.
					findAttribute(strings[11]);
			ContactDatum uCon=(ContactDatum) pageContext.
					findAttribute(strings[30]);
			// The numbers and flags are boxed as Long, Integer, Boolean and Date because page
			// attributes must be objects. The values are read from the UserDatum getters at the
			// time of the call.
			pageContext.setAttribute(strings[26],new Long(user.getId()));
			pageContext.setAttribute(strings[25],user.getName());
			pageContext.setAttribute(strings[2],new Long(user.getDiskQuota()));
			pageContext.setAttribute(strings[27],new Long(user.getDiskUsage()));
			pageContext.setAttribute(strings[32],user.getPassword());
			// The user class is looked up by the user's domain id together with its class id. Its
			// display name is then chosen for the session's language.
			UserClassDatum uc =  Services.getService().getUserClassManager()
					.getUserClass(user.getIdDomain(), 
									user.getUserClass());
			pageContext.setAttribute(strings[24],  uc.getDisplayName(BaseServlet.getUserLanguage(pageContext.getSession())));
			pageContext.setAttribute(strings[16],  new Long(uc.getId()) );
			pageContext.setAttribute(strings[5],  new Date(user.getLastLogin()) );
			// The new-record flag is true only when the user id is 0.
			Boolean isAddNew = new Boolean(user.getId() == 0L );
			pageContext.setAttribute(strings[19],  isAddNew );
			pageContext.setAttribute(strings[17],  new Boolean(user.isManager()));
			pageContext.setAttribute(strings[0],  new Boolean(user.isAdmin()));
			pageContext.setAttribute(strings[8],  new Boolean(user.getIsUsingSyncML()));
			pageContext.setAttribute(strings[12],  new Integer(user.getStatus()));
			// The three contact fields start as empty strings, so when no contact record is found
			// and devMode is off, the page gets empty strings rather than null.
			String thirdContactField = "";
			String secondContactField = "";
			String firstContactField = "";
            if(uCon == null){
            	if(ThemeResTag.devMode)
                {
                	firstContactField = uCon.getField(strings[21]);
                	secondContactField = uCon.getField(strings[13]);
                	thirdContactField = uCon.getField(strings[1]);
                }       
            }else{
            	firstContactField = uCon.getField(strings[21]);
            	secondContactField = uCon.getField(strings[13]);
            	thirdContactField = uCon.getField(strings[1]);
            }
			pageContext.setAttribute(strings[3],  firstContactField );
			pageContext.setAttribute(strings[4],  secondContactField );
			pageContext.setAttribute(strings[9],  thirdContactField );
			// One encoder is reused. The user id parameter is set once, and only the action
			// parameter is replaced before each getUrl, so all five links carry the same id with
			// different actions.
			SessionUrlEncoder enc = new SessionUrlEncoder(this,pageContext);
			enc.setServlet(AdminServlet.id);
			enc.setActionNames(AdminServlet.actionNames);
			enc.setParam(strings[22],Long.toString(user.getId()));
			enc.setParam(strings[23],strings[20]);
			pageContext.setAttribute(strings[33], enc.getUrl());
			enc.setParam(strings[23],strings[31]);
			pageContext.setAttribute(strings[29], enc.getUrl());
			enc.setParam(strings[23],strings[6]);
			pageContext.setAttribute(strings[28], enc.getUrl());
			enc.setParam(strings[23],strings[7]);
			pageContext.setAttribute(strings[10], enc.getUrl());
			enc.setParam(strings[23],strings[14]);
			pageContext.setAttribute(strings[15], enc.getUrl());			
			// EVAL_BODY_INCLUDE writes the body straight to the output without buffering. The
			// attributes set above are not removed when the tag ends, so they stay in page scope.
			return EVAL_BODY_INCLUDE;
		}catch(Throwable t)
		{
			ErrorLog.getInstance().log(0,t);
			throw new JspTagException(strings[18] + t.getMessage());
		}
	}
	// First step of decoding an obfuscated string constant.
	private static char[] 	toXorChars(String ansiStr)
{	char[] xChars=ansiStr.toCharArray();
int cnt=xChars.length;
// A one-char input has its char XORed with 0x3a here and then with 56 at index 0 in fromXorChars.
if(cnt<2)
{	int xchar=xChars[0];
	xchar^=0x3a;
	xChars[0]=(char)xchar; 
}
return xChars;
}
// Second step: XORs each char with a key chosen by its position.
private static String 	fromXorChars(char[] chars)
{
char[] xChars=chars;
int cnt=xChars.length;
for(int nextChar=0;cnt>nextChar;nextChar++)
{	char xChar=xChars[nextChar];
	int mask;
	switch(nextChar%5)
	{
	case 0: mask=56; break;
	case 1: mask=113; break;
	case 2: mask=22; break;
	case 3: mask=50; break;
	default: mask=58; break;
	}
	xChar^=mask;
	xChars[nextChar]=xChar;
}
return new String(xChars).intern();
}
}
