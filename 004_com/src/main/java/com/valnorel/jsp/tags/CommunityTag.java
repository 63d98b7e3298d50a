/*
 * Publishes one community's fields and a set of admin links as page attributes for the tag body to
 * use. At start it reads a CommunityManagerDatum from any scope and stores ten field values. It
 * then builds ten links with one SessionUrlBuilder whose parameters carry over from link to link,
 * so each link depends on the parameters set before it. CommunityTei declares twenty nested
 * variables, which matches the twenty attributes set here. Any failure is logged and rethrown as a
 * JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.freedom.web.UserAdminServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CommunityTag extends TagSupport {
    
    /**
     * Needs a CommunityManagerDatum reachable through findAttribute, which searches page, request,
     * session and application scope in that order. If none is found, d is null, and the first call
     * on it is caught below and turned into a JspTagException.
     */
    public int doStartTag() throws JspException {
        try {
            CommunityManagerDatum d = (CommunityManagerDatum)
            pageContext.findAttribute(CommunityTag.strings[10]);
            
            pageContext.setAttribute(CommunityTag.strings[30],
                    new Long(d.getId()));
            // The display name is computed with the value BaseServlet.fromSession returns for the
            // current session, so it may differ between sessions.
            pageContext.setAttribute(CommunityTag.strings[35],
                    d.getDisplayName(BaseServlet.fromSession(pageContext.getSession())));
            pageContext.setAttribute(CommunityTag.strings[25],
                    TextUtils.nullToEmpty(d.getCommunityDescription()));
            pageContext.setAttribute(CommunityTag.strings[13],
                    new Long(d.getDiskQuota()));
            pageContext.setAttribute(CommunityTag.strings[18],
                    new Long(d.getDiskUsage()));
            pageContext.setAttribute(CommunityTag.strings[27],
                    new Integer(d.getNumUsers()));
            
            // When there is no manager, a fixed string from the table is published instead, so the
            // manager attribute is never null.
            String managerString = d.getUserManager();
            if (managerString == null) {
                managerString = CommunityTag.strings[34];
            }
            pageContext.setAttribute(CommunityTag.strings[26], managerString);
            
            // An id of 0 counts as a new community: id 0 gives TRUE, and id 17 gives FALSE.
            Boolean isNewCommunity = new Boolean(0 == d.getId());
            pageContext.setAttribute(CommunityTag.strings[24], 
                    isNewCommunity);
            pageContext.setAttribute(CommunityTag.strings[15],
                    new Boolean(d.isDefault));
            pageContext.setAttribute(CommunityTag.strings[20],
                    new Integer(d.getStatus()));
            
            // One builder for all the links below; each link changes only the given parameters.
            SessionUrlBuilder url = new SessionUrlBuilder(this, pageContext);
            
            // Page and state are set once here, and every link below shares them.
            url.setPage(UserAdminServlet.COMMUNITY_PAGE);
            url.setState(UserAdminServlet.COMMUNITY_STATE) ;
            
            // Keep the domain id, if a domain is set.
            UserDomainDatum dd = (UserDomainDatum)
            pageContext.findAttribute(CommunityTag.strings[21]);
            
            // The domain id parameter is added only when a UserDomainDatum is found, and it then
            // stays on every link below.
            if (dd != null) {
                url.setParameter(CommunityTag.strings[33],
                        Long.toString(dd.getId()));
            }
            
            url.setParameter(CommunityTag.strings[0],CommunityTag.strings[16]);
            // The first link uses the action at strings[16] with an empty id parameter, so it
            // names no existing community.
            url.setParameter(CommunityTag.strings[19], "");
            pageContext.setAttribute(CommunityTag.strings[9],
                    url.toUrl());
            
            url.setParameter(CommunityTag.strings[19],
                    Long.toString(d.getId()));
            url.setParameter(CommunityTag.strings[0],CommunityTag.strings[16]);
            pageContext.setAttribute(CommunityTag.strings[6],
                    url.toUrl());
            
            // Each of the following links changes only the action parameter, so all of them carry
            // the community id and any domain id set above.
            url.setParameter(CommunityTag.strings[0],CommunityTag.strings[3]);
            pageContext.setAttribute(CommunityTag.strings[29],
                    url.toUrl());
            
            url.setParameter(CommunityTag.strings[0], CommunityTag.strings[2]);
            pageContext.setAttribute(CommunityTag.strings[14],
                    url.toUrl());
            
            url.setParameter(CommunityTag.strings[0], CommunityTag.strings[28]);
            pageContext.setAttribute(CommunityTag.strings[8],
                    url.toUrl());
            
            url.setParameter(CommunityTag.strings[0], CommunityTag.strings[5]);
            pageContext.setAttribute(CommunityTag.strings[23],
                    url.toUrl());
            
            url.setParameter(CommunityTag.strings[0], CommunityTag.strings[11]);
            pageContext.setAttribute(CommunityTag.strings[12],
                    url.toUrl());
            
            url.setParameter(CommunityTag.strings[0], CommunityTag.strings[1]);
            pageContext.setAttribute(CommunityTag.strings[32],
                    url.toUrl());
            
            url.setParameter(CommunityTag.strings[0], CommunityTag.strings[22]);
            // The manager parameter is first empty and is then set to the manager's id. The two
            // links stored at 102 and 106 therefore share an action and differ only in that
            // parameter.
            url.setParameter(CommunityTag.strings[7], "");
            pageContext.setAttribute(CommunityTag.strings[31],
                    url.toUrl());
            url.setParameter(CommunityTag.strings[7],
                    Long.toString(d.getIDUserManager()));
            pageContext.setAttribute(CommunityTag.strings[17],
                    url.toUrl());
            
            // The body is evaluated directly, and all twenty attributes are in page scope for it.
            return EVAL_BODY_INCLUDE;
            
        } catch (Exception e) {
            // e.getMessage() may be null, and string concatenation then appends the text "null"
            // after the prefix.
            AbstractLogger.getInstance().logException(0, e);
            throw new JspTagException(
                    CommunityTag.strings[4] +
                    e.getMessage());
        }
    }



		/**
		 * Built once when the class loads and read only by index. Reordering its entries changes
		 * which attribute name or value each call above uses.
		 */
		private static String[] strings = { 
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars("")),
                                                  decodeChars(xorChars(""))
        }; 
                /**
                 * Returns the characters of src in a new array, which decodeChars then changes in
                 * place. A one-character input is XORed with 76 first, so it gets two XOR passes.
                 */
                private static char[] xorChars( final String src )
                {
                        char[] cs = src.toCharArray();
                        if( cs.length < 2 ){
						          cs[0] ^= 76;
					          }
            return cs;
        }
        /**
         * XORs each character in place with a key that cycles on i % 5 through '.', 'H', '<', 'a'
         * and 'L'. For example, i = 7 gives 7 % 5 = 2, so the key is '<'. The result is interned,
         * so equal strings share one instance.
         */
        private static String decodeChars( final char[] src )
        {
                char[] cs = src;
                char c;
                for( int i = 0, len = cs.length; i < len; ++i ){
		        	switch(i % 5) {
		        	case 0:
		        		c = '.';
		        		break;
		        	case 1:
		        		c = 'H';
		        		break;
		        	case 2:
		        		c = '<';
		        		break;
		        	case 3:
		        		c = 'a';
		        		break;
		        	default:
		        		c = 'L';
		        	}
		        	cs[i] =  (char) (cs[i] ^ c);
        	}
            return new String( cs ).intern();
        }


}
