/*
 * Gives JSP pages collections of communities from UserService: all communities, the current user's
 * communities, and a set of communities the user can share with. The current user's key is read
 * from the page context, so setPageContext must be called before getCommunities or
 * getShareablecommunities. getShareablecommunities fills a TreeSet with renamed clones, either
 * from every domain when a boolean setting is on, or from the friendly domains of the user's
 * domain followed by the user's own communities. When the static DynamicBean.flag is nonzero, each
 * of its loops stops after one element.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.UserService;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.jsp.PageContext;

public class CommunitiesBean
{
	public CommunityManagerDatum[] communities;
	/**
	 * Set by setPageContext; it is the scope that is searched for the user key attribute named by
	 * lookupKeys[0].
	 */
	protected PageContext pageContext;

	public void setPageContext(PageContext aPageContext)
			throws Exception
	{
		pageContext = aPageContext;
	}

	public Collection getAllcommunities()
			throws Exception
	{
		// Not filtered by user and does not use pageContext, so it works before setPageContext is
		// called.
		return UserService.instance.getAllCommunities();
	}

	public Collection getCommunities()
			throws Exception
	{
		// findAttribute searches the page, request, session and application scopes in that order.
		// An absent attribute gives null, which is passed to getCommunities unchanged.
		UserKey key = (UserKey)pageContext.findAttribute(lookupKeys[0]);
		
		return UserService.instance.getCommunities(key);
	}

	public Collection getShareablecommunities()
			throws Exception
	{
		// A snapshot of the shared flag. When it is nonzero, each loop below breaks after its
		// first element and the all-domains branch falls through instead of returning.
		int i = DynamicBean.flag;
		TreeSet comm = new TreeSet();
		// With this setting on, the communities of every domain are listed, prefixed with the domain name
		if (RuntimeState.getService().getSettings().getBoolean(lookupKeys[1], false)) {
			Iterator j = UserService.instance.getAllDomains().iterator();
			label250: while (j.hasNext()) {
				UserDomainDatum dom = (UserDomainDatum)j.next();
				// Each domain's communities are fetched with the user key of that domain's
				// registry user, not with the current user's key.
				Collection structure = UserService.instance.getCommunities(RuntimeState.getService().getDomainRegistry().getDomainUser(dom.getId()).getUserKey());

			Iterator k = structure.iterator();
			while (k.hasNext()) {
				CommunityManagerDatum shareableCommunity = (CommunityManagerDatum)k.next();
				
				// The rename is applied to the clone, and the id is then set again from the source
				// datum.
				CommunityManagerDatum scd = (CommunityManagerDatum)shareableCommunity.clone();
				scd.setId(shareableCommunity.getId());
				scd.setName(new StringBuilder().append("").append(dom.getName()).append("").append(scd.getName()).toString());
				((Collection)comm).add(scd);
				if (i != 0)
				{
					break label250;
				}
			}
				if (i != 0) {
					break;
				}
			}
			// The all-domains branch returns here only when the flag is zero. Otherwise the partly
			// filled set is carried into the friendly-domain path below.
			if (i == 0) {
				return (Collection)comm;
			}
		}
		// The user key must be present here, because reading userKey.domainId on null throws a
		// NullPointerException.
		UserKey userKey = (UserKey)pageContext.findAttribute(lookupKeys[0]);
		
		UserDomainDatum domain = UserService.instance.getDomain(userKey.domainId);
		Iterator iter = domain.getFriendlyDomainIDs().iterator();
		label605: while (iter.hasNext()) {
			Long other = (Long)iter.next();
			String name = RuntimeState.getService().getDomainRegistry().getDomainName(other);
			// A friendly domain id with no registered name contributes no communities.
			if (name != null) {
				Iterator k = UserService.instance.getCommunities(RuntimeState.getService().getDomainRegistry().getDomainUser(other.longValue()).getUserKey()).iterator();
				// The loop exits through the hasNext break. It repeats only while the flag is
				// zero.
				do { 
					if (!k.hasNext()) break;
					CommunityManagerDatum o = (CommunityManagerDatum)k.next();
					Long olddid = Long.valueOf(o.getId());
					CommunityManagerDatum n = (CommunityManagerDatum)o.clone();
					n.setName(new StringBuilder().append("").append(name).append("").append(n.getName()).toString());
					n.setId(olddid.longValue());
					((Collection)comm).add(n);	
					if (i != 0) 
						{
							break label605;
						}
				} while (i == 0);
			}
			if (i != 0) {
				break;
			}
		}
		// Own communities get the domain prefix only when friendly domain communities were added
		boolean shouldModify = comm.size() > 0;
		Iterator iter2 = UserService.instance.getCommunities(userKey).iterator();
	
do {
			if (!iter2.hasNext()) break;
			CommunityManagerDatum o = (CommunityManagerDatum)iter2.next();
			// Without the prefix, the objects returned by the service are added themselves rather
			// than clones.
			if (shouldModify)
			{
				Long olddid = Long.valueOf(o.getId());
				o = (CommunityManagerDatum)o.clone();
				o.setName(new StringBuilder().append("").append(domain.getName()).append("").append(o.getName()).toString());
				o.setId(olddid.longValue());
			}
			((Collection)comm).add(o);
} while (i == 0);
		// The TreeSet drops entries that compare equal to one already present, so same-named
		// results can appear only once.
		return comm;
	
	}

	
	/**
	 * Returns the input's characters. An input shorter than two characters has its first character
	 * XORed with 0x5, the same value the mask below uses at positions 4, 9, 14 and so on.
	 */
	private static char[] toScrambledChars(String in)
	{
		char[] out = in.toCharArray();
		
		if (out.length < 2)
		{
			out[0] = (char)(out[0] ^ 0x5);
		}
		return out;
	}
	
	// XOR-decodes a key with a repeating five-value mask
	private static String decodeString(char[] in)
	{
		// Each position i is XORed with the mask value chosen by i % 5. For example, index 7 gives
		// 7 % 5 = 2 and uses 0x62.
		for(int i=0, j=in.length; i<j; ++i)
		{
			switch(i % 5)
			{
				case 0: in[i] = (char)(in[i] ^ 0x14); break;
				case 1: in[i] = (char)(in[i] ^ 0x49); break;
				case 2: in[i] = (char)(in[i] ^ 0x62); break;
				case 3: in[i] = (char)(in[i] ^ 0x3E); break;
				default:in[i] = (char)(in[i] ^ 0x5); break;
			}
		}
		// Interned, so equal keys share one String instance.
		return new String(in).intern();
	}
	
	/**
	 * Built once at class load. Index 0 names the page attribute that holds the user key, and
	 * index 1 is the settings key for the all-domains listing.
	 */
	private static String[] lookupKeys = 
		{
		decodeString(toScrambledChars("")), 
		decodeString(toScrambledChars("")),  
		};
}
