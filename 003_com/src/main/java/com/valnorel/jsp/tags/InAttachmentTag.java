/*
 * Exposes one attachment to the tag body. It reads the current Attachment and its datum name from
 * page attributes, then publishes the name, a type string and a size. File attachments get a type
 * from their extension and their own size, contact attachments get the contact type and size 0,
 * and other kinds fail. Two URLs come from one encoder by changing a single parameter between
 * encodings. A third link goes through the calendar servlet for the calendar type, and through the
 * datum's own path otherwise.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.ContactAttachment;
import com.welrelor.freedom.common.FileAttachment;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/** 
 * This tag exposes a bunch of attachment properties as variables. Current
 * Attachment object is resolved by name. Also, the tag generates the urls for
 * the attachment resource.
 */
public class InAttachmentTag extends TagSupport {

    /**
     * Attribute keys, parameter names, type values and the error prefix, decoded once at class
     * load and referred to by index.
     */
    private static String[] strings = { 
        
    /*  0 */ decodeString(toCharBuffer(""))
    /*  1 */ ,decodeString(toCharBuffer(""))
    /*  2 */ ,decodeString(toCharBuffer(""))
    /*  3 */ ,decodeString(toCharBuffer(""))
    /*  4 */ ,decodeString(toCharBuffer(""))
    /*  5 */ ,decodeString(toCharBuffer(""))
    /*  6 */ ,decodeString(toCharBuffer(""))
    /*  7 */ ,decodeString(toCharBuffer(""))
    /*  8 */ ,decodeString(toCharBuffer(""))
    /*  9 */ ,decodeString(toCharBuffer(""))
    /* 10 */ ,decodeString(toCharBuffer(""))
    /* 11 */ ,decodeString(toCharBuffer(""))
    /* 12 */ ,decodeString(toCharBuffer(""))
    /* 13 */ ,decodeString(toCharBuffer(""))
    /* 14 */ ,decodeString(toCharBuffer(""))
    /* 15 */ ,decodeString(toCharBuffer(""))
    /* 16 */ ,decodeString(toCharBuffer(""))
    /* 17 */ ,decodeString(toCharBuffer(""))
    /* 18 */ ,decodeString(toCharBuffer(""))
    /* 19 */ ,decodeString(toCharBuffer(""))
    /* 20 */ ,decodeString(toCharBuffer(""))
    /* 21 */ ,decodeString(toCharBuffer(""))
    /* 22 */ ,decodeString(toCharBuffer("")) 
    /* 23 */ ,decodeString(toCharBuffer(""))
    /* 24 */ ,decodeString(toCharBuffer(""))
    /* 25 */ ,decodeString(toCharBuffer("")) 
    /* 26 */ ,decodeString(toCharBuffer("")) 
    };

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException {
        // The flag is read once, so every check in this call sees the same value.
        boolean devMode = ThemeResTag.devMode;
        try {
            Attachment attachment = (Attachment)pageContext.findAttribute( strings[2]);
            // The datum name is used as a URL parameter and also to find the datum's path through
            // DatumFactory.
            String datumName =  (String)pageContext.findAttribute(strings[23]);
            pageContext.setAttribute(strings[16], attachment.name);
            String type;
            long size;
            if (attachment instanceof FileAttachment) {
                FileAttachment file = (FileAttachment) attachment;
                // nullToEmpty keeps getExtension from receiving null. An extension equal to
                // strings[7], ignoring case, selects type strings[6]; any other extension selects
                // strings[22].
                String extension = FileUtils.getExtension(StringUtils.nullToEmpty(file.name)); 
                if( extension!=null && extension.equalsIgnoreCase(strings[7]) ){
                    type = strings[6];
                    if( devMode ){
                    	type = strings[22];
                    }
                } else {
                    type = strings[22];
                }
                size = file.size;
            } else if( attachment instanceof ContactAttachment ) {
                type = strings[8];
                // Contacts carry no size, so 0 is published for them.
                size = 0;
            } else {
                // Any other Attachment subtype is rejected; the catch below turns this into a
                // JspException that names the class.
                throw new RuntimeException(
                        strings[11]
                                + attachment.getClass().getName());
            }
            if( devMode ){
                throw new RuntimeException(
                        strings[11]
                                + attachment.getClass().getName());
            }
            // Attachment type
            pageContext.setAttribute(strings[1], type);
            // Attachment size
            pageContext.setAttribute(strings[21]
		        , new Long(size));
            // Url built on the encoded attachment name
            SessionUrlEncoder encoder = new SessionUrlEncoder(this,pageContext);
            // The attachment name is encoded as a single path segment under the servlet base path.
            String encName = ActionServlet.encodeUrlPart(attachment.name);
            encoder.setPath( ActionServlet.basePath + '/' + encName);
            encoder.prepare();
            // Attachment id
            encoder.addParameter(strings[9], Long.toString(attachment.id));
            // Datum name
            encoder.addParameter(strings[0], datumName);
            encoder.addParameter(strings[18], type);
            encoder .addParameter(strings[15], strings[25]);
            // Both URLs come from the same encoder and differ only in what was added for
            // strings[26] before each encodeUrl call: strings[13] for the URL stored under
            // strings[19], and strings[14] for the one under strings[10].
            encoder .addParameter(strings[26], strings[13]);
            pageContext.setAttribute(strings[19], encoder.encodeUrl());
            encoder .addParameter(strings[26], strings[14]);
            pageContext.setAttribute(strings[10], encoder.encodeUrl());
            // Url through the calendar servlet for this type
            if( type.equals(strings[6]) ){
                encoder = new SessionUrlEncoder(this,pageContext);
                encoder.setPath( CalendarServlet.servletName);
                encoder   .addParameter(strings[26], strings[12]);
                encoder   .addParameter(strings[4], "");
                encoder.addParameter(strings[9], Long.toString(attachment.id));
                pageContext.setAttribute( strings[5], encoder.buildUrl());
                if( !devMode ){
                	return EVAL_BODY_INCLUDE;
                }
            } 
            
            // Otherwise, url through the datum's path
            encoder = new SessionUrlEncoder(this,pageContext);
            // The path begins with the icon name found for the datum's index, and strings[20] is
            // appended to it. The link carries the id, the datum name, the attachment name and the
            // type.
            encoder.setPath( DatumFactory.getIconName( DatumFactory.indexOfName(datumName)));
            encoder.appendPath(strings[20]);
            encoder.addParameter(strings[26], strings[24]);
            encoder.addParameter(strings[9], Long.toString( attachment.id));
            encoder.addParameter(strings[0], datumName);
            encoder.addParameter(strings[3], attachment.name);
            encoder.addParameter(strings[18], type);
            
            // This writes the same key as the calendar branch, so the body sees a single link
            // under strings[5].
            pageContext.setAttribute( strings[5], encoder.buildUrl());
            return EVAL_BODY_INCLUDE;
        } catch (Throwable e) {
            // Errors are logged and rethrown with the prefix from strings[17] and the message.
            AbstractLogger.getInstance().logErrorAt(0, e);
            throw new JspException(strings[17] +
                    e.getMessage());
        }
    }	
    /**
     * Returns the literal's chars; for fewer than two chars it first XORs element 0 with the key
     * used at positions 4, 9 and so on.
     */
    private static char [] toCharBuffer(String s) {
      char[] qq = s.toCharArray();
      if(qq.length<2) 
        qq[0] ^= 38;
      return qq;
    }

    /**
     * XORs each char with the key picked by its position modulo 5, then interns the result so
     * equal keys share one instance.
     */
    private static String decodeString(char [] qq){
      int t=qq.length;
      for(int h=0; t>h; h++) {
        switch(h%5) {
          case 0 :
            qq[h] ^= 108; break;
          case 1 :
            qq[h] ^= 90; break;
          case 2 :
            qq[h] ^= 67; break;
          case 3 :
            qq[h] ^= 114; break;
          default :
            qq[h] ^= 38;
        }
      }
      return new String(qq).intern();
    }
}
