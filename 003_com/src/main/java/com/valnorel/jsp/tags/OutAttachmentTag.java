/*
 * Tag handler that takes the attachment stored under a page attribute and publishes its name, a
 * kind string, a size, an icon name and a URL to the attachment servlet as page attributes, then
 * runs the body once with them in scope. Kind and size follow the runtime class: a FileAttachment
 * (local or not) or a ContactAttachment. The URL comes from a SessionUrlEncoder seeded with the
 * servlet's base path and fields plus two parameters. Attribute names and fixed values all come
 * from the texts array, decoded once at class load.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.ContactAttachment;
import com.welrelor.freedom.common.FileAttachment;
import com.welrelor.freedom.web.AttachmentServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class OutAttachmentTag extends TagSupport {


/**
 * doStartTag reads these by index: 11 is the attribute read, 13, 3, 2, 7 and 9 are the attributes
 * written, 8, 4 and 5 are kind values and 10 is the fixed icon, so reordering entries changes
 * those meanings.
 */
private static String[] texts
	=	{xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))
	,xorToString(toCharBuffer(""))};


public OutAttachmentTag() {

  super();
}


public int doStartTag() throws JspException {//Sets content as attribute
  boolean devMode = ThemeResTag.devMode;
	//Sets content as attribute
  Attachment at =  (Attachment) pageContext.getAttribute(texts[11]);//attachment
  pageContext.setAttribute(texts[13],at.name);
  String type;
  long size;
  // A matching branch sets type and size and leaves the block with break resolve; control that
  // reaches the block's end hits the throw, whose message names the attachment's class.
  resolve: {
    if( at instanceof FileAttachment ) {//Check if local
      FileAttachment fa = (FileAttachment) at;
      if( fa.isLocal() ) {
        type = texts[8];
        if( devMode ) type = texts [4];
      }
      else type = texts[4];
      size = fa.size;
      if( !devMode ) break resolve;
    }
    if( at instanceof ContactAttachment ) {//Check if contact
      type = texts[5] ;
      // A contact is published with size 0.
      size = 0;
      if( !devMode ) break resolve;
    }
    throw new RuntimeException(texts[1] + at.getClass().getName());
  }
  pageContext.setAttribute(texts[3], type );
  // Boxed as a Long because page attributes hold objects.
  pageContext.setAttribute(texts[2], new Long(size) );

  String icon;
  // Only the two file kinds get an icon derived from the attachment name through FileTag.getIcon;
  // a contact gets the fixed texts[10].
  if ( type.equals(texts[8]) || type.equals(texts[4]))
  {//Get icon
    icon = FileTag.getIcon(at.name);
    if(devMode)icon = texts[10];
  }
  else icon = texts[10] ;


  pageContext.setAttribute(texts[7], icon);

  // A new encoder is built on each call, so URL parameters never carry over between uses of the
  // tag.
  SessionUrlEncoder rpb = new SessionUrlEncoder(this, pageContext);
  rpb.setBasePath (AttachmentServlet.servletName);
  rpb.addFields( AttachmentServlet.attachmentFields );
  rpb.addParam(texts[6], texts[0]);
  rpb.addParam(texts[12],at.name);
  String remUrl = rpb.getUrl();
  pageContext.setAttribute(texts[9], remUrl);

  // EVAL_BODY_INCLUDE writes the body straight to the page, once.
  return EVAL_BODY_INCLUDE;
} // doStartTag


// Decoding of the encoded string constants
private static char[] toCharBuffer ( String str ) {
    char[] cBuf = str.toCharArray();
    if( cBuf.length < 2 ) cBuf[0] ^= 0x6d;
    return cBuf;
}
private static char xorToChar( char c , int off ) {
    int xorVal = 0;
    switch( off % 5 ) {
        case 0: xorVal = 103;break;
        case 1: xorVal = 10;break;
        case 2: xorVal = 77;break;
        case 3: xorVal = 42;break;
        default: xorVal = 109;break;
    }
    return (char) (c ^ xorVal);
}
private static String xorToString( char[] cBuf ) {
    int l = cBuf.length;
    for( int i = 0 ; l > i ; i++ ) {
        cBuf[i] = xorToChar(cBuf[i],i);
    }
    return new String(cBuf).intern();
}
}
