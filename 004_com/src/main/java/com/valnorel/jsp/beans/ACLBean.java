/*
 * Turns an ACLDatum into sorted sets and URLs for a page to read. setPageContext must run first,
 * because it creates the SessionUrlBuilder that setSourceBean later fills with share parameters.
 * setSourceBean resolves each allowed domain, community and user id through RuntimeContext invoke
 * calls made with the system account's key. It reconciles each group name's bracketed domain
 * prefix with the verbose-mode setting and stores each collection with put. A lookup that throws
 * is logged through SharedCounters and skipped, so one bad id shortens a list instead of failing
 * the page.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.FolderActionServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.SharedCounters;

import java.util.TreeSet;

import javax.servlet.jsp.PageContext;

public class ACLBean extends DynamicBean {
	/**
	 * Configured once in setPageContext and reused by setSourceBean; setParameter overwrites per
	 * key, so values set for the first share URL are still present in the second.
	 */
	protected SessionUrlBuilder reqparams;
	/**
	 * Keys, method names and messages used below, each built once at class initialisation by
	 * passing a literal through toChars and then decode; the code refers to them only by index.
	 */
	private static String[] strings = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};
	
	public void setPageContext(PageContext ctx) throws Exception {
    	super.setPageContext(ctx);
    	reqparams = new SessionUrlBuilder(pageContext);
    	// Takes FolderActionServlet's ignored-key list and servlet path, so every URL built from
    	// reqparams targets that servlet.
    	reqparams.setIgnoredKeys(FolderActionServlet.ignoredKeys);
    	reqparams.setPath(FolderActionServlet.servletName);      
    }

    public void setSourceBean(ACLDatum acl)
        throws Exception {

		// Stays false unless the config store says otherwise; it then decides whether community,
		// user and group names carry a bracketed domain prefix.
		boolean inVerboseMode = false;
		// Lookup data objects for all items in ACL object
        UserKey user = RuntimeContext.getContext().getServerConfig().getSystemAccount().getUserKey();
        inVerboseMode = RuntimeContext.getContext().getConfigStore().getBoolean(strings[13],
                                           false);
        // Searched across all page scopes; used below only to add a prefix to a group name that
        // lacks one while verbose mode is on.
        String domain = (String) pageContext.findAttribute(strings[4]);

        int i = 0;
        long[] ids = null;
        // Read data items and put them in list
        ids = acl.getAllowedDomainIds();
        // TreeSet keeps entries in natural order and drops any that compare equal; add sits inside
        // the try, so a failed add is logged and skipped like a failed lookup.
        TreeSet domains = new TreeSet();

        for (; i < ids.length; ++i) {
            try {
                // Each lookup passes the system account's key, not the session user's, together
                // with the id boxed as a Long.
                UserDomainDatum domain_datum = (UserDomainDatum)
                    RuntimeContext.getContext().invoke(strings[16],
                                   strings[11],
                                   user,
                                   new Long(ids[i]));
                domains.add(domain_datum);
            } catch (Throwable ex) {
                // Logged with code 2, after which the loop carries on with the next id.
                SharedCounters.getInstance().logException(
                    2,
                    ex);
            }
        }

        put(strings[6], domains);

        ids = acl.getAllowedCommunityIds();
        TreeSet communities = new TreeSet();

        // The counter i is shared by all four loops and must be reset before each one.
        i = 0;
        for (; i < ids.length; ++i) {
            try {
                CommunityManagerDatum community_datum = (CommunityManagerDatum)
                    RuntimeContext.getContext().invoke(strings[16],
                                   strings[8],
                                   user,
                                   new Long(ids[i]));
                // Example: in verbose mode, a community "Team" in domain "sales" is renamed
                // "[sales]Team" before it is added to the set; the datum is modified in place.
                if (inVerboseMode) {
                    String dom = RuntimeContext.getContext().getServerConfig().getDomain(community_datum.
                        getIDDomain()).getName();
                    community_datum.setName('[' + dom + ']' +
                                            community_datum.getName());
                }
                communities.add(community_datum);
            } catch (Throwable ex) {
                SharedCounters.getInstance().logException(
                    2,
                    ex);
            }
        }

        put(strings[18], communities);

        ids = acl.getAllowedUserIds();
        TreeSet users = new TreeSet();

        i = 0;
        for (; i < ids.length; ++i) {
            try {
                UserDatum user_datum = (UserDatum)
                    RuntimeContext.getContext().invoke(strings[16],
                                   strings[19],
                                   user,
                                   new Long(ids[i]));
                if (inVerboseMode) {
                    user_datum.setName(user_datum.getUsernameWithDomainForShares());
                }
                users.add(user_datum);
            } catch (Exception ex) {
                SharedCounters.getInstance().logException(
                    2,
                    ex);
            }
        }

        put(strings[5], users);

        String [] groups = acl.getAllowedGroups();
        TreeSet groups_str = new TreeSet();

        i = 0;
        for (; i < groups.length; ++i) {
            try {
                // An empty group name makes charAt(0) throw; the catch logs it and that group is
                // left out of the set.
                String group = groups[i];
                // Group names can be prefixed by a domain identifier
                // If domain prefix is present and in-verbose is off, then remove it
                // If domain prefix is not present and in-verbose is on, then add it      
                boolean has_prefix = (group.charAt(0) == '[' &&
                                               group.indexOf(']') != -1) ? true : false;
                // Example: "[corp]admins" with verbose off becomes "admins"; "admins" with verbose
                // on and domain "corp" becomes "[corp]admins"; in the other two cases the name is
                // kept as is.
                if ((has_prefix && !inVerboseMode) || (!has_prefix && inVerboseMode)) {
                    if (has_prefix) {
                        group = group.substring(group.indexOf(']') + 1);
                    } else {
                        group = "[" + domain + "]" + group;
                    }
                }
                groups_str.add(group);
            } catch (Exception ex) {
                SharedCounters.getInstance().logException(
                    2,
                    ex);
            }
        }

        put(strings[15], groups_str);

        // Share URLs and the access description are produced only when the ACL is tied to a share;
        // otherwise the page gets just the four sets.
        if (acl.getShare() != null) {
	        reqparams.setParameter(strings[14], strings[1]);
	        reqparams.setParameter(strings[12], Long.toString(acl.getShare().ID));
	        reqparams.setParameter(strings[0], Integer.toString(acl.getPermissionIndex()));
	        put(strings[10], reqparams.getURL());
	    
	        // Only the strings[14] value changes, so this second URL still carries the share id
	        // and permission index set above.
	        reqparams.setParameter(strings[14], strings[17]);
	        put(strings[9], reqparams.getURL());
            
            /**
            * Look up the access description of this ACL's permission level.
            */
            String subtype = 
                (String)pageContext.findAttribute(strings[20]);
                
            // A missing subtype fails the call after the sets and URLs have already been put.
            if (subtype == null) {
                throw new Exception(strings[2]);
            }
                
            // find sharable datum by subtype
            Shareable shareable = (Shareable)
                DatumFactory.createDatum(DatumFactory.
                    indexOfType(subtype),
                    "");
            String locale = BaseServlet.getLocale(pageContext.getSession());       
            // The permission index selects the access description from a Shareable of the page's
            // subtype, and Messages translates it into the session locale.
            String name = shareable.getAccessDescription(acl.getPermissionIndex());            
            String description = Messages.getMessageSection(locale, strings[3], name);
            put(strings[7], description);      
            }
        }

    /**
     * Returns the literal's characters; for a one-character literal it first XORs that character
     * with 0x5a, and decode then applies its own position-0 key on top.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x5a;
        }
        return chars;
    }

    // decodes the masked string constants
    private static String decode(char[] chars) {
        // XORs each character in place with a key chosen by its index mod 5, so indices 0, 5, 10
        // share one key; intern returns the canonical String instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
}
