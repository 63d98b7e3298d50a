/*
 * Prints one HTML-escaped value per tag use: the text attribute, or the value found at a bean
 * path, with a fallback to a default when that value is empty. The setters fill fields, doStartTag
 * resolves and writes the value without evaluating a body, and doEndTag clears the fields.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/** This prints out the escaped form of either a literal or a bean path. */
public class WmlTag extends TagSupport {

    String text,def, bpath;
    boolean convertDefault;

    public WmlTag() {
      convertDefault = true;
    }

    /**
     * Leaves bpath as it is and sets convertDefault to false, so a reused instance skips empty
     * text unless setDefault or setConvertdefault is called again.
     */
    private void reset(){
      text = null;
      def = null;
      convertDefault = false;
    }

    public int doEndTag() throws JspException
    {
        reset();
        return super.doEndTag();
    }

    public void setText(String s){
        text = s;
    }

    /** <tagattribute
        name="bpath"
        description="This expects a bean path"
        required="false"
        rtexprvalue="true"
        >
        <type>String</type>
    </tagattribute>
    */
    public void setBpath(String b){
       bpath = b;
    }

    /**
     * Setting a default also turns fallback on; whichever of this and setConvertdefault runs last
     * decides.
     */
    public void setDefault(String s) {
      def = s;
      convertDefault = true;
    }

    /**
     * Boolean.valueOf gives true only for a case-insensitive "true"; any other value, including
     * null, turns fallback off.
     */
    public void setConvertdefault(String c){
        // By default it is true.
        convertDefault = Boolean.valueOf(c).booleanValue();
    }

    public int doStartTag() throws JspException {
        try {
          if(bpath != null) {
            Object o = BpathGetter.get(pageContext, bpath, def);
            text = o.toString();
          }

          // With empty text, convertDefault true and def "n/a", "n/a" is printed; with
          // convertDefault false, nothing is printed.
          if(text == null || text.length() == 0) {
            if(!convertDefault) {
              return SKIP_BODY;
            } else if(def != null){
              text = def;
            }
          }

          JspWriter out = pageContext.getOut();
          out.print(StringUtils.escapeHtmlAlt(text));
          return SKIP_BODY;
        } catch(Exception e) {
            e.printStackTrace();
            throw new JspException(errorPrefix + e);
        }
    }

    /** Prepended to error messages. */
    private static String errorPrefix = xorDecode(stringToChars("".toString()));

    private static char[] stringToChars(String s) {
      char[] rv = s.toCharArray();
      if (rv.length < 2) {
        rv[0] ^= 104;
      }
      return rv;
    }

    private static String xorDecode(char[] e) {
      for (int i = 0, m = e.length; i < m; i++) {
        e[i] ^= (char)(new int[]{0x32, 0x55, 0x11, 0x15, 0x68}[i % 5]);
      }
      return new String(e).intern();
    }

}
