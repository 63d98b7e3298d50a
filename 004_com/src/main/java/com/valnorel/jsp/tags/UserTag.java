/*
 * Publishes one user's account fields, contact name parts and five action links as page
 * attributes, then lets the container render the body directly. doStartTag does all the work. It
 * finds the user and contact objects in any scope and looks up the user's class through
 * RuntimeContext to get its localized display name and id. It builds every link from a single
 * SessionUrlBuilder. Any failure along the way, including a missing user or class, is logged and
 * rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.ConfigFlags;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class UserTag extends TagSupport {
  private static String[] lookupStrings = {
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars(""))
  };

  public int doStartTag() throws JspException {
    try {
      // findAttribute searches page, request, session and application scope in that order. A null
      // user fails at getId below and lands in the catch block.
      UserDatum user = ( UserDatum ) 
          pageContext.findAttribute(lookupStrings[25]);
      ContactDatum userContact =
          ( ContactDatum ) pageContext.findAttribute(lookupStrings[8]);

      pageContext.setAttribute(lookupStrings[20],new Long( user.getId() ));
      pageContext.setAttribute(lookupStrings[9],user.getName());
      pageContext.setAttribute(lookupStrings[10],new Long(user.getDiskQuota()));
      pageContext.setAttribute(lookupStrings[5],new Long(user.getDiskUsage()));
      pageContext.setAttribute(lookupStrings[27],user.getPassword());
      // The class is looked up by the user's domain id together with its class value. A null
      // result fails at getDisplayName inside the try.
      UserClassDatum cls = RuntimeContext.getContext().getManager().
          findUserClass(user.getIdDomain(),user.getUserClass());
      // The display name is chosen by the language that BaseServlet.getLanguage reports for the
      // current session.
      pageContext.setAttribute(lookupStrings[28],
          cls.getDisplayName(BaseServlet.getLanguage(pageContext.getSession())));
      pageContext.setAttribute(lookupStrings[1],new Long(cls.getId()));
      // The Date(long) constructor treats the stored value as milliseconds since the epoch.
      pageContext.setAttribute(lookupStrings[12],new Date(user.getLastLogin()));
      Boolean flag =  new Boolean( user.getId() == 0 );
      pageContext.setAttribute(lookupStrings[14],flag);
      pageContext.setAttribute(lookupStrings[17],new Boolean(user.isManager()));
      pageContext.setAttribute(lookupStrings[33],new Boolean(user.isAdmin()));
      pageContext.setAttribute(lookupStrings[30],new Boolean(user.getIsUsingSyncML()));
      pageContext.setAttribute(lookupStrings[6],new Integer(user.getStatus()));

      String firstName, middleName, lastName;
      // Without a contact, the three name parts start as empty strings instead of null.
      if( userContact == null ){
        firstName = middleName = lastName = "";
        if( ThemeResTag.resourceFlag != 0 ){
          firstName = userContact.getField( lookupStrings[3] );
          middleName = userContact.getField( lookupStrings[18] );
          lastName = userContact.getField( lookupStrings[13] );
        }
      } else {
        firstName = userContact.getField( lookupStrings[3] );
        middleName = userContact.getField( lookupStrings[18] );
        lastName = userContact.getField( lookupStrings[13] );
      }

      pageContext.setAttribute( lookupStrings[24], firstName );
      pageContext.setAttribute( lookupStrings[23], middleName );
      pageContext.setAttribute( lookupStrings[16], lastName );


      // One builder serves all five links. The id parameter is set once, and only the
      // lookupStrings[29] parameter changes before each toUrl call.
      SessionUrlBuilder urlBuilder = new SessionUrlBuilder( this, pageContext );
      urlBuilder.setServletName(
          ConfigFlags.servletName );
      urlBuilder.buildQuery(
          ConfigFlags.queryFlag
      );

      urlBuilder.setParam( lookupStrings[0], Long.toString( user.getId() ) );
      urlBuilder.setParam( lookupStrings[29], lookupStrings[19] );
      // Each toUrl call captures the parameters as they stand at that moment, so every following
      // setParam must come after it. Moving a setParam above its toUrl would give two attributes
      // the same action value.
      pageContext.setAttribute( lookupStrings[11], urlBuilder.toUrl() );
      urlBuilder.setParam( lookupStrings[29], lookupStrings[2] );
      pageContext.setAttribute( lookupStrings[22], urlBuilder.toUrl() );
      urlBuilder.setParam( lookupStrings[29], lookupStrings[7] );
      pageContext.setAttribute( lookupStrings[26], urlBuilder.toUrl() );
      urlBuilder.setParam( lookupStrings[29], lookupStrings[21] );
      pageContext.setAttribute( lookupStrings[32], urlBuilder.toUrl() );
      urlBuilder.setParam( lookupStrings[29], lookupStrings[15] );
      pageContext.setAttribute( lookupStrings[4], urlBuilder.toUrl() );

      // EVAL_BODY_INCLUDE writes the body straight to the current output without buffering. All
      // attributes above are already in page scope by then.
      return EVAL_BODY_INCLUDE;
	} catch( Throwable t ){
		AbstractLogger.getInstance().logException(0,t);
		throw new JspTagException( lookupStrings[31]+t.getMessage() );
	}

  }
  private static char[] toXorChars( String str ) {
    char[] result = str.toCharArray();
    // Only a one-char array is changed here, by XOR with 0x58. decodeString then XORs index 0 with
    // 0x44, for a net mask of 0x1c.
    if( result.length < 2 )
      result[0] ^= 0x58;
    return result;
  }

  // Reverses the XOR obfuscation applied to the string constants.
  private static String decodeString( char[] buf ){
    for( int i = 0, len = buf.length; i < len ; i++ ){
      // The mask repeats every five chars: index 13 gives 13 % 5 = 3, so it is XORed with 0x26.
      switch( i % 5 ){
        case 0: buf[i] ^= 0x44;break;
        case 1: buf[i] ^= 0x65;break;
        case 2: buf[i] ^= 0x0c;break;
        case 3: buf[i] ^= 0x26;break;
        default: buf[i] ^= 0x58;break;
      }
    }
    // Interning makes equal results share one pooled String instance.
    return new String(buf).intern();
  }

}
