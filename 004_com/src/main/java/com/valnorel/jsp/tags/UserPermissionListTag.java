/*
 * Renders its body once per row of UserClassDatum.userPermissionDescriptions, publishing a
 * permission tag, a localized description and an enabled flag for each row. The instance field
 * counter is the cursor shared by doStartTag, doAfterBody and outAttr. doStartTag publishes row 0,
 * and each doAfterBody flushes the buffered output and publishes the next row. doEndTag resets
 * counter, so a reused handler starts again from row 0.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class UserPermissionListTag extends BodyTagSupport  {

  public int doEndTag() throws JspException {
    counter = 0;
    return super.doEndTag();
  }


	private static String[] lookupStrings = {
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")),
    decodeString(toXorChars("")), 
    decodeString(toXorChars("")), 
	  decodeString(toXorChars("")) 
  };

  int counter;
  UserClassDatum classDatum;
  /**
   * Column 0 of the row is the permission tag and column 1 is the message key. The post-increment
   * on the second read moves counter forward only after both values come from the same row.
   */
  private void outAttr() {
    String tag = UserClassDatum.userPermissionDescriptions[ counter ][0];
    String key = UserClassDatum.userPermissionDescriptions[ counter++ ][1];
    pageContext.setAttribute( lookupStrings[3], tag );
    String descString = Messages.getMessageSection( 
        BaseServlet.getLanguage( pageContext.getSession() ),
        lookupStrings[4], key );
    pageContext.setAttribute( lookupStrings[2], descString );
    // The flag is false when no class datum was found in any scope, or when
    // ThemeResTag.resourceFlag is nonzero. Otherwise it is classDatum.hasPermission(tag).
    boolean flag;
    if( classDatum == null )
        flag = false;
    else {
      flag =  classDatum.hasPermission( tag );
      if( ThemeResTag.resourceFlag != 0 )
        flag = false;
    }
    pageContext.setAttribute( lookupStrings[1], new Boolean(flag ));
  }

  public int doStartTag() throws JspException {
    try {
      classDatum = (UserClassDatum) pageContext.findAttribute( 
        lookupStrings[5] );

      if( counter < UserClassDatum.userPermissionDescriptions.length ) 
        outAttr();
      return EVAL_BODY_BUFFERED;
    } catch( Throwable t ){
      AbstractLogger.getInstance().logException(0,t);
      throw new JspTagException( 
        lookupStrings[0]+t.getMessage() );
    }
  }

  public int doAfterBody() throws JspTagException {
    BodyContent bodyContent = getBodyContent();
    try {
      // Sends this pass's buffered output to the enclosing writer. clearBody below then empties
      // the buffer, so the next row does not repeat it.
      bodyContent.writeOut(getPreviousOut());
    } catch( Throwable t ){
      AbstractLogger.getInstance().logException(0,t);
      throw new JspTagException( 
        lookupStrings[0]+t.getMessage() );
    }
    bodyContent.clearBody();
    BpathGetter.clearCache( pageContext );
    // With three rows, doStartTag publishes row 0 and the next two passes publish rows 1 and 2.
    // The fourth pass returns SKIP_BODY, so the body renders three times.
    if( counter >= UserClassDatum.userPermissionDescriptions.length ) 
      return SKIP_BODY;
    outAttr();
    return EVAL_BODY_BUFFERED;
  }

  private static char[] toXorChars( String str ) {
    char[] result = str.toCharArray();
    if( result.length < 2 )
      result[0] ^= 0x2d;
    return result;
  }

  // Reverses the XOR obfuscation applied to the string constants.
  private static String decodeString( char[] buf ){
    for( int i = 0, len = buf.length; i < len ; i++ ){
      switch( i % 5 ){
        case 0: buf[i] ^= 0x08;break;
        case 1: buf[i] ^= 0x1f;break;
        case 2: buf[i] ^= 0x25;break;
        case 3: buf[i] ^= 0x65;break;
        default: buf[i] ^= 0x2d;break;
      }
    }
    return new String(buf).intern();
  }
}
