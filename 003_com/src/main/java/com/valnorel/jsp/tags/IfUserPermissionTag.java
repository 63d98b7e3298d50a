package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserClassDatum;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This tag evaluates user permission and evaluates body accordingly (by
 * including body).
 */
public class IfUserPermissionTag extends TagSupport {
    /**
     * Required permission name.
     */
    String permission;

    /**
     * Current result.
     */
    boolean result;

    private void reset() {
        permission = null;
        result = false;
    }
    
    private static String[] labels = {
		decodeString(toCharBuffer("")) // error message prefix
      , decodeString(toCharBuffer("")) // user class datum attribute key
      , decodeString(toCharBuffer("")) // an attribute to save the result
		};

    /*
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    @Override
    public int doEndTag() throws JspException {
        pageContext.setAttribute(labels[2], Boolean.valueOf(result));
        reset();
        return super.doEndTag();
    }

    /**
     * Sets required permission name.
     *
     * @param name
     *            Required permission name.
     */
    public void setName(String name) {
        this.permission = name;
    }

    /*
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException {
        try {
            UserClassDatum userClass = (UserClassDatum) pageContext 
					.findAttribute(labels[1]);
            if (userClass.hasPermission(permission)) {
                result = true;
                return EVAL_BODY_INCLUDE;
            } else {
                result = false;
                return SKIP_BODY;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new JspException(labels[0] + e);
        }
    }
    private static char [] toCharBuffer(String s) {
      char[] qq = s.toCharArray();
      if(qq.length<2) 
        qq[0] ^= 29;
      return qq;
    }

    private static String decodeString(char [] qq){
      int t=qq.length;
      for(int h=0; t>h; h++) {
        switch(h%5) {
          case 0 :
            qq[h] ^= 27; break;
          case 1 :
            qq[h] ^= 49; break;
          case 2 :
            qq[h] ^= 20; break;
          case 3 :
            qq[h] ^= 127; break;
          default :
            qq[h] ^= 29;
        }
      }
      return new String(qq).intern();
    }
}
