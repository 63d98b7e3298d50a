/*
 * Turns an ACLDatum into page attributes for a JSP. It resolves the allowed domain, community and
 * user ids into data objects, normalises group names, and stores each kind as a sorted TreeSet
 * under a table key. setPageContext must run first, because it creates the SessionUrlEncoder that
 * setSourceBean fills with share parameters to build two URLs. Domain prefixes are added only when
 * a config flag marks the user as admin or the user's domain has friendly domains. Each failed
 * lookup is logged and skipped, so a bad id drops one entry rather than the whole page.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.UserService;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.DatumServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import java.util.TreeSet;

import javax.servlet.jsp.PageContext;

public class ACLBean extends DynamicBean
{
	/**
	 * Created in setPageContext and null until then, so setSourceBean on a shared ACL needs that
	 * call to have happened first.
	 */
	protected SessionUrlEncoder reqparams;

	@Override
	public void setPageContext ( PageContext page ) throws Exception {
		super.setPageContext(page);
		reqparams = new SessionUrlEncoder ( pageContext );
		// Starts from DatumServlet's default query and servlet, so the URLs built in setSourceBean
		// carry those base parameters.
		reqparams.buildQuery(DatumServlet.defaultQuery);
		reqparams.setServlet(DatumServlet.servletName);
	}	
	
	public void setSourceBean ( ACLDatum acl ) throws Exception {
		// Read once per call; when nonzero, each loop below stops after its first id, so each set
		// holds at most one entry.
		int flowFlag = DynamicBean.controlFlag;
		UserKey myKey = RuntimeState.getService().getUserManager().getCurrentUser().getKey();
		// Admins are always treated as spanning several domains, which skips the friendly-domain
		// lookup.
		boolean isAdmin = RuntimeState.getService().getConfig().getBoolean(encodedStrings[20], false);
		boolean multipleDomain;
		
		if (!isAdmin) {
			// Determine if user is in multiple domains
			UserService uservice = UserService.instance;
			// Counts the friendly domains of the user's own domain; any count above zero means
			// names get a domain prefix.
			int domcount = uservice.getDomain(myKey, myKey.domainId).getFriendlyDomainIDs().size();
			multipleDomain = domcount > 0;
		} else {
			multipleDomain = true;
		}
		// The current domain name, found through findAttribute's search of page, request, session
		// and application scope; it is used to prefix groups that have no bracketed domain.
		String domainName = (String)pageContext.findAttribute(encodedStrings[8]);
		
		long [] ids = acl.getAllowedDomainIds();
		// TreeSet orders entries by natural ordering, so the stored datums must be Comparable, and
		// entries that compare equal collapse into one.
		TreeSet domains = new TreeSet();
		for ( int i = 0;i<ids.length; i++)
		{
			try {
				
				domains.add( (UserDomainDatum)RuntimeState.getService().invoke(encodedStrings[18],encodedStrings[1], myKey, new Long(ids[i])) );
			} catch (Throwable ex) {AbstractLogger.getInstance().logErrorAt(2,ex);}
			if (flowFlag != 0) break;
		}
		put(encodedStrings[11],domains);
		
		ids = acl.getAllowedCommunityIds();
		TreeSet communities = new TreeSet();
		
		for ( int i = 0;i<ids.length; i++)
		{
			try {
				CommunityManagerDatum thisCommunity = (CommunityManagerDatum) RuntimeState.getService().invoke(encodedStrings[18],encodedStrings[7], myKey, new Long(ids[i]));
				// Prefix the community with its domain name.
				// Only if multiple domains exist.
				if (multipleDomain) {
					// Prefixes the name with the community's own domain, so Sales in domain east
					// becomes [east]Sales; this changes the returned datum itself.
					String thisCommunityDomainName = RuntimeState.getService().getUserManager().getDomain(thisCommunity.getIDDomain()).getName();
					thisCommunity.setName('[' + thisCommunityDomainName + ']' + thisCommunity.getName());
				}
				communities.add( thisCommunity );
			} catch (Throwable ex) {AbstractLogger.getInstance().logErrorAt(2,ex);}
			if (flowFlag != 0) break;
		}
		
		put(encodedStrings[2],communities);
		
		ids = acl.getAllowedUserIds();
		TreeSet users = new TreeSet();
		for ( int i = 0;i<ids.length; i++)
		{
			try {
				UserDatum user = (UserDatum) RuntimeState.getService().invoke(encodedStrings[18],encodedStrings[3], myKey, new Long(ids[i]));
				// Replaces the display name with the domain-qualified name used for shares.
				if (multipleDomain)
					user.setName(user.getUsernameWithDomainForShares());
				users.add( user );
			} catch ( Exception ex) {AbstractLogger.getInstance().logErrorAt(2,ex);}
			if (flowFlag != 0) break;
		}
		put(encodedStrings[19],users);
		
		String[] grps = acl.getAllowedGroups();
		TreeSet groups = new TreeSet();
		for ( int i = 0;i<grps.length; i++)
		{
			try {
				String group = grps[i];
				
				// If multipledomain is ON bucket groups based on their domain.
				boolean needsprefix = group.charAt(0)=='[' && group.indexOf(']')!=-1;
				
				// With a single domain, a prefix is stripped, so [east]Staff becomes Staff. With
				// several domains, an unprefixed group gets the current domain, so Staff becomes
				// [east]Staff. The other two combinations are kept unchanged.
				if( needsprefix && !multipleDomain) {
					group = group.substring(group.indexOf(']') + 1);
				} else if( !needsprefix && multipleDomain) {
					group = '[' + domainName + ']' + group;
				}
				
				groups.add( group );
			} catch (Exception ex) {AbstractLogger.getInstance().logErrorAt(2,ex);}
			if (flowFlag != 0) break;
		}
		put(encodedStrings[10],groups);
		
		// Only an ACL tied to a share gets the action URLs and a role description.
		if(acl.getShare()!=null)
		{
			// Sets the action, share id and permission index on the shared encoder. The second URL
			// keeps the same id and index and changes only the action parameter.
			reqparams.setParameter(encodedStrings[12], encodedStrings[4]);
			reqparams.setParameter(encodedStrings[0], Long.toString(acl.getShare().ID));
			reqparams.setParameter(encodedStrings[16], Integer.toString(acl.getPermissionIndex()));
			put(encodedStrings[9],reqparams.getUrl());

			reqparams.setParameter(encodedStrings[12], encodedStrings[13]);
			put(encodedStrings[17],reqparams.getUrl());

			String typeName = (String)pageContext.findAttribute(encodedStrings[15]);
			if ( typeName == null)
				throw new Exception (encodedStrings[6]);			
			// Builds a blank datum of the type named on the page, used only to ask how the
			// permission index is described.
			Shareable shareable = (Shareable)  DatumFactory.createDatum(  DatumFactory.indexOfName(typeName), "" );
			
			String language = BaseServlet.getUserLanguage(pageContext.getSession());
			String role = shareable.getAccessDescription(acl.getPermissionIndex());
			// Looks up the role's text in the user's language from the message catalog.
			put(encodedStrings[5],MessageCatalog.getScopedString(language, encodedStrings[14],role));	
		}
	}
  /**
   * Turns a table literal into a char array for decodeString; when it has fewer than two chars,
   * the first char is also XORed with '!'.
   */
  private static char[] toScrambledChars(java.lang.String toScramble) 
  {
    char[] result = toScramble.toCharArray();
    if (result.length < 2) {
      result[0] ^= '!';
    }
    return result;
  }
  
  // Reverses the XOR scrambling of the string table with a 5-byte key.
  private static java.lang.String decodeString(char[] toDecode)
  {
    // Works on the given array in place, with each char's key chosen by its position mod 5
    // (position 7 uses the key for index 2). The result is interned, so equal entries share one
    // String.
    char[] result = toDecode;
    int resultLength = result.length;
    
    for (int i = 0; i < resultLength; i++) {
      char c = result[i];
      
      switch (i % 5)
      {
      case 0: 
        c = (char)(c ^ 0x65);
        break;
      case 1: 
        c = (char)(c ^ 0x4A);
        break;
      case 2: 
        c = (char)(c ^ 0x1);
        break;
      case 3: 
        c = (char)(c ^ 0x79);
        break;
      default: 
        c = (char)(c ^ 0x21);
      }
      
      result[i] = c;
    }
    return new java.lang.String(result).intern();
  }

  /**
   * Attribute keys and messages, decoded once when the class loads. Each use picks an entry by
   * index, so reordering entries changes which key each put uses.
   */
  private static java.lang.String[] encodedStrings = {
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
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars("")),
                decodeString(toScrambledChars(""))
              };
}
