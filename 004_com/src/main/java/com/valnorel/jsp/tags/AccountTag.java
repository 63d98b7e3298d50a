/*
 * Exposes the signed-in account to a JSP page by copying it from session attributes into
 * page-scope attributes, then adds navigation URLs built with SessionUrlBuilder. Every attribute
 * name and parameter value comes from the static attributeKeys table, which is filled when the
 * class loads by passing each literal through splitChars and then decodeString. doStartTag reads
 * the session first and writes the page attributes second, so the tag's body sees all of them. Any
 * failure along the way is logged and reported to the page as a JspException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.AccountStatusDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.ContactsServlet;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A custom JSP tag that copies account details from the session into page
 * attributes and builds the account related servlet URLs for the calling page.
 * <br><br>On error, throws a JspException.
 */
public class AccountTag extends TagSupport {	
	/**
	 * Runs once per tag start. All reads and writes sit in one try block, so the first missing or
	 * wrongly typed value stops the rest and ends in the catch.
	 */
	public int doStartTag() throws JspException {
		try {
      // Each cast fails with ClassCastException if the session holds another type. A missing
      // attribute gives null, which only fails later, when a method is called on it.
      String userName = (String) (pageContext.getSession().getAttribute(attributeKeys[37]));
      String userDomain = (String)(pageContext.getSession().getAttribute(attributeKeys[18]));
      String userType = (String)(pageContext.getSession().getAttribute(attributeKeys[50]));
			Boolean userAdmin = (Boolean)(pageContext.getSession().getAttribute(attributeKeys[55]));
			Boolean userReseller = (Boolean)(pageContext.getSession().getAttribute(attributeKeys[16]));
			Boolean userCompany = (Boolean)(pageContext.getSession().getAttribute(attributeKeys[5]));
            Date lastLogin = (Date)(pageContext.getSession().getAttribute(attributeKeys[15]));
			Date expires = (Date)(pageContext.getSession().getAttribute(attributeKeys[57]));
            AccountStatusDatum status = (AccountStatusDatum)(pageContext.getSession().getAttribute(attributeKeys[21]));
			pageContext.setAttribute(attributeKeys[9], userName);

      if (userDomain.equals(UserDomainDatum.getDefaultDomainName())) {
        pageContext.setAttribute(attributeKeys[56], userName);
      } else {
        pageContext.setAttribute(attributeKeys[56], userName + '@' + userDomain);
      }

			pageContext.setAttribute(attributeKeys[34], status.communityName);
			pageContext.setAttribute(attributeKeys[6], userDomain);
			pageContext.setAttribute(attributeKeys[8], userType);
			pageContext.setAttribute(attributeKeys[13], userAdmin);
			pageContext.setAttribute(attributeKeys[4], userReseller);
			pageContext.setAttribute(attributeKeys[41], userCompany);
			pageContext.setAttribute(attributeKeys[30], new Boolean(status.isDefaultCommunity));
            // The flag is true when the expiry instant, in epoch milliseconds, is below this
            // constant: new Date(0) gives true.
            pageContext.setAttribute(
              attributeKeys[54], new Boolean((expires.getTime() < 31536000000L))
            );
    
      // lastPasswordChange is a long that new Date reads as epoch milliseconds.
      pageContext.setAttribute(attributeKeys[11], new Date(status.lastPasswordChange));
			pageContext.setAttribute(attributeKeys[25], expires);
			pageContext.setAttribute(attributeKeys[47], lastLogin);
            
      // add quota information
            
      pageContext.setAttribute(attributeKeys[39], new Long(status.diskUsage));
			pageContext.setAttribute(attributeKeys[45], new Long(status.diskQuota));
			pageContext.setAttribute(attributeKeys[23], new Long(status.communityDiskUsage));
			pageContext.setAttribute(attributeKeys[52], new Long(status.communityDiskQuota));			
			pageContext.setAttribute(attributeKeys[46], new Long(status.domainDiskUsage));
			pageContext.setAttribute(attributeKeys[36], new Long(status.domainDiskQuota));

			// A quota of -1 sets the matching flag for account, community or domain level:
			// diskQuota == -1 makes attributeKeys[7] true.
			pageContext.setAttribute(attributeKeys[7], new Boolean(status.diskQuota == -1));
			pageContext.setAttribute(attributeKeys[22], new Boolean(status.communityDiskQuota == -1));
			pageContext.setAttribute(attributeKeys[3], new Boolean((status.domainDiskQuota == -1)));

      // findAttribute searches page, request, session and application scope in that order, so the
      // value may come from any scope. The result is then copied to page scope under another key.
      Boolean currentTheme = (Boolean)(pageContext.findAttribute(attributeKeys[35]));
			pageContext.setAttribute(attributeKeys[33], currentTheme);

      // The following code builds the URLs to the servlets

      SessionUrlBuilder builder = new SessionUrlBuilder(this, pageContext);
      
      // Each ActionServlet URL below uses the same parameter name, attributeKeys[28], with a
      // different value, and is stored under its own page attribute right after toUrl.
      builder.setServlet(ActionServlet.servletName);
      builder.reset();
      builder.addParameter(attributeKeys[28], attributeKeys[32]);
      pageContext.setAttribute(attributeKeys[42], builder.toUrl());
      builder.addParameter(attributeKeys[28], attributeKeys[38]);
      pageContext.setAttribute(attributeKeys[31], builder.toUrl());
      builder.addParameter(attributeKeys[28], attributeKeys[24]);
      pageContext.setAttribute(attributeKeys[43], builder.toUrl());      
      builder.addParameter(attributeKeys[28], attributeKeys[44]);
      pageContext.setAttribute(attributeKeys[14], builder.toUrl());
      builder.addParameter(attributeKeys[28], attributeKeys[10]);
      pageContext.setAttribute(attributeKeys[26], builder.toUrl());      
      builder.addParameter(attributeKeys[28], attributeKeys[19]);
      pageContext.setAttribute(attributeKeys[40], builder.toUrl());
      builder.addParameter(attributeKeys[28], attributeKeys[27]);
      pageContext.setAttribute(attributeKeys[49], builder.toUrl());      
      builder.addParameter(attributeKeys[28], attributeKeys[1]);
      pageContext.setAttribute(attributeKeys[29], builder.toUrl());      
      builder.addParameter(attributeKeys[28], attributeKeys[51]);
      pageContext.setAttribute(attributeKeys[17], builder.toUrl());      

			// This URL attribute is only set when the message board servlet name is non-null, so
			// pages must allow it to be absent.
			if (MessageBoardServlet.servletName != null) {
				builder.reset();
				builder.setServlet(MessageBoardServlet.servletName);
				builder.addParameter(attributeKeys[28], attributeKeys[20]);
				pageContext.setAttribute(attributeKeys[2], builder.toUrl());
			}

      // The builder is reset before being switched to the contacts servlet, so this link is built
      // fresh rather than on top of the earlier settings.
      builder.reset();
      builder.setServlet(ContactsServlet.servletName);
      builder.addParameter(attributeKeys[28], attributeKeys[0]);

      // The personal contact id is looked up from the session and sent as a decimal string
      // parameter.
      long contactId = ContactsServlet.getPersonalContactId(pageContext.getSession());
      builder.addParameter(attributeKeys[48], Long.toString(contactId));
      pageContext.setAttribute(attributeKeys[12], builder.toUrl());
    } 
    catch (Throwable t) {
      // Catching Throwable also catches runtime errors such as a null status or a bad cast, and
      // logs them with code 0 before rethrowing.
      AbstractLogger.getInstance().logException(0, t);
      // The message is attributeKeys[53] followed by t.getMessage(). String concatenation writes
      // "null" when the throwable has no message.
      throw new JspException(attributeKeys[53] + t.getMessage());
    }
          
		// EVAL_BODY_INCLUDE makes the container evaluate the tag body, where the page attributes
		// set above can be read.
		return EVAL_BODY_INCLUDE;
	}

    /**
     * XORs each char with a repeating five-value key
     *
     * @param raw a char array to decode in place
     * @return the decoded, interned String
     */	
    private static String decodeString(final char[] raw) {
      // tmp is the same array as raw, so the caller's array is changed in place and not copied.
      char[] tmp = raw;

      for (int i = 0; i < tmp.length; ++i) {
        char key;
        // The key cycles every five positions: indexes 0, 5, 10… use 30, and index 6 uses 17.
        switch(i % 5) {
          case 0:
            key = 30;
            break;
          case 1:
            key = 17;
            break;
          case 2:
            key = 120;
            break;
          case 3:
            key = 25;
            break;
          default:
            key = 6;
            break;
        }
        // Applying XOR with the same key twice restores a char, so this one routine both encodes
        // and decodes.
        tmp[i] ^= key;
      }
      
      // intern returns the canonical instance, so equal keys from the table share one String
      // object.
      return new String(tmp).intern();
    }

    /**
     * Turns a String into the char array that decodeString expects
     *
     * @param raw a String to split
     * @return the characters of the input String
     */	
    private static char[] splitChars(final String raw) {
      // toCharArray returns a new array, which decodeString then changes in place.
      char[] tmp = raw.toCharArray();

      // strings shorter than two chars get their first char flipped
      
      if (tmp.length < 2) {
        // A one-char input is XORed with 6 here and then with 30 at index 0 in decodeString, so
        // both keys apply to it.
        tmp[0] ^= 6;
      }

      return tmp;      
    }

    // encoded attribute keys and values
    private static String[] attributeKeys = {
    decodeString(splitChars("")), // 0
    decodeString(splitChars("")), // 1
    decodeString(splitChars("")), // 2
    decodeString(splitChars("")), // 3
    decodeString(splitChars("")), // 4
    decodeString(splitChars("")), // 5
    decodeString(splitChars("")), // 6
    decodeString(splitChars("")), // 7
    decodeString(splitChars("")), // 8
    decodeString(splitChars("")), // 9
    decodeString(splitChars("")), // 10
    decodeString(splitChars("")), // 11
    decodeString(splitChars("")), // 12
    decodeString(splitChars("")), // 13
    decodeString(splitChars("")), // 14
    decodeString(splitChars("")), // 15
    decodeString(splitChars("")), // 16
    decodeString(splitChars("")), // 17
    decodeString(splitChars("")), // 18
    decodeString(splitChars("")), // 19
    decodeString(splitChars("")), // 20
    decodeString(splitChars("")), // 21
    decodeString(splitChars("")), // 22
    decodeString(splitChars("")), // 23
    decodeString(splitChars("")), // 24
    decodeString(splitChars("")), // 25
    decodeString(splitChars("")), // 26
    decodeString(splitChars("")), // 27
    decodeString(splitChars("")), // 28
    decodeString(splitChars("")), // 29
    decodeString(splitChars("")), // 30
    decodeString(splitChars("")), // 31
    decodeString(splitChars("")), // 32
    decodeString(splitChars("")), // 33
    decodeString(splitChars("")), // 34
    decodeString(splitChars("")), // 35
    decodeString(splitChars("")), // 36
    decodeString(splitChars("")), // 37
    decodeString(splitChars("")), // 38
    decodeString(splitChars("")), // 39
    decodeString(splitChars("")), // 40
    decodeString(splitChars("")), // 41
    decodeString(splitChars("")), // 42
    decodeString(splitChars("")), // 43
    decodeString(splitChars("")), // 44
    decodeString(splitChars("")), // 45
    decodeString(splitChars("")), // 46
    decodeString(splitChars("")), // 47
    decodeString(splitChars("")), // 48
    decodeString(splitChars("")), // 49
    decodeString(splitChars("")), // 50
    decodeString(splitChars("")), // 51
    decodeString(splitChars("")), // 52
    decodeString(splitChars("")), // 53
    decodeString(splitChars("")), // 54
    decodeString(splitChars("")), // 55
    decodeString(splitChars("")), // 56
    decodeString(splitChars("")) // 57
  };

	
}
