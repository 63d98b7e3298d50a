/*
 * Wraps a UserDomainDatum for JSP pages and adds link URLs and the sorted names of friendly
 * domains to the map. Setting the page context builds a link for the current user's domain.
 * setSourceBean builds the same kind of link for the given domain under a different key, and also
 * stores the name set. setSecurityReportLink builds the URL in both cases: it sets the path under
 * ActionServlet.basePath and adds three parameters, the last being the domain id.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.PropertyDecorated;
import com.welrelor.util.StringUtils;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.jsp.PageContext;

public class DomainBean extends DynamicBean
  implements PropertyDecorated
{
	protected SessionUrlEncoder reqparams;
	protected UserDomainDatum md;

	public Object getPropertyDecoratedObject()
	{
		return this.md;
	}

	@Override
	public void setPageContext(PageContext aPageContext) throws Exception
	{
		super.setPageContext(aPageContext);
		// getUserKey throws when the page has no user key attribute, so this bean cannot be set up
		// without one.
		UserKey userKey = getUserKey();
		setSecurityReportLink(userKey.domainId, userKey.domainName, lookupKeys[0]);
	}

	private void setSecurityReportLink(long aDomainId, String aDomainName, String aDomainnameKey)
  	{
		// The domain name is passed through StringUtils.replaceAll2 and then URL-encoded as a
		// single path segment.
		String domainname = StringUtils.replaceAll2(aDomainName, "", "");
	    // A fresh encoder is created on each call, so the two links do not share parameters.
	    SessionUrlEncoder reqparamscopy = new SessionUrlEncoder(pageContext);
	    reqparamscopy.setPath(new StringBuilder().append(ActionServlet.basePath).append('/').append(ActionServlet.encodeUrlPart(domainname)).toString());
	    reqparamscopy.setParameter(lookupKeys[2], lookupKeys[5]);
	    reqparamscopy.setParameter(lookupKeys[3], lookupKeys[4]);
	    // The id is written as decimal text, for example 42 becomes "42".
	    reqparamscopy.setParameter(lookupKeys[1], Long.toString(aDomainId));
	    put(aDomainnameKey, reqparamscopy.encodeUrl());
	}

  	public void setSourceBean(UserDomainDatum aDomain)
  		throws Exception
  	{
  		// When the flag is nonzero, the loop stops after the first friendly id.
  		int i = DynamicBean.flag;
  		this.md = aDomain;

  		// Names are kept in String natural order, and a name shared by two ids appears once.
  		SortedSet sorted = new TreeSet();
  		for(Long id : (List<Long>)aDomain.getFriendlyDomainIDs())
  		{
  			String name = null;
  			
  			// Ids that have no registered name are left out of the set.
  			if ((name = RuntimeState.getService().getDomainRegistry().getDomainName(id)) != null)
  			{
  				sorted.add(name);
  			}
  			if (i != 0)
  			{
  				break;
  			}
  		}
  		
  		put(lookupKeys[7], sorted);
  		
    	// Uses lookupKeys[6], a different key from the lookupKeys[0] used in setPageContext, so
    	// both links stay in the map.
    	setSecurityReportLink(aDomain.getId(), aDomain.getName(), lookupKeys[6]);
  	}
  
    private static char[] toScrambledChars(String in)
    {
      char[] out = in.toCharArray();
      
      if (out.length < 2)
      {
        out[0] = (char)(out[0] ^ 0x6F);
      }
      return out;
    }
  
    // XOR-decodes a key with a repeating five-value mask
    private static String decodeString(char[] in)
    {
      for(int i=0, j=in.length; i<j; ++i)
      {
        switch(i % 5)
          {
          case 0: in[i] = (char)(in[i] ^ 0x54); break;
          case 1: in[i] = (char)(in[i] ^ 0x3B); break;
          case 2: in[i] = (char)(in[i] ^ 0x78); break;
          case 3: in[i] = (char)(in[i] ^ 0x25); break;
          default:in[i] = (char)(in[i] ^ 0x6F); break;
          }
      }
      return new String(in).intern();
    }
  
    private static String[] lookupKeys = {
      decodeString(toScrambledChars("")), 
      decodeString(toScrambledChars("")), 
      decodeString(toScrambledChars("")), 
      decodeString(toScrambledChars("")), 
      decodeString(toScrambledChars("")), 
      decodeString(toScrambledChars("")), 
      decodeString(toScrambledChars("")), 
      decodeString(toScrambledChars(""))};
  }
