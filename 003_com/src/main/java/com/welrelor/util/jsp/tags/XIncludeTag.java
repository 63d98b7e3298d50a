package com.welrelor.util.jsp.tags;

import com.welrelor.util.WriterResponseWrapper;

import java.io.Writer;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** It takes a project relative link and includes the page at this location
  * into the generating page.
  */
public class XIncludeTag extends BodyTagSupport {

    //		Constants
    /** Name of the request parameter that carries the path of the included page. */
    public static final String PARAMETER_REAL_PAGE = xorDecode(stringToChars("".toString()));

    /** default messages for printing out when error have occured. */
    private static String[] messages = new String[] {
    xorDecode(stringToChars("".toString()))
    ,
    xorDecode(stringToChars("".toString()))};

    //		Fields
    /** The link read in during tag body parsing, this is what is to be included. */
    private String link;

    private boolean absolute;

    private void reset(){
        link = null;
        absolute = false;
    }

    public int doEndTag() throws JspException
    {
        reset();
        return super.doEndTag();
    }

    /** <tagattribute
        name="link"
        description="The page that will be included."
        required="false"
        rtexprvalue="false"
        >
        <type>dummy</type>
    </tagattribute> */
    public void setLink(String s) {
        link = s;
    }

    /** <tagattribute
        name="absolutelink"
        description="The page that will be included with an absolute path."
        required="false"
        rtexprvalue="false"
        >
        <type>dummy</type>
    </tagattribute> */
    public void setAbsolutelink(String s) {
        link = s;
        absolute = true;
    }

    /** 
     * Includes the linked page, with the real page parameter appended, into the given writer.
     */
    private void out(Writer out) throws Exception {

        int idx = link.indexOf('?');
        String parameterRealPage = link.substring(0, idx);
        link += "" + PARAMETER_REAL_PAGE + '=' + parameterRealPage;

        RequestDispatcher rd = pageContext.getServletContext()
        .getRequestDispatcher("" + link);
        HttpServletResponse resp = (HttpServletResponse)pageContext.getResponse();
        WriterResponseWrapper wW = new WriterResponseWrapper(resp,out);
        rd.include(pageContext.getRequest(), wW);
    }

    /** 
     * Includes the link at once if it is set, otherwise evaluates the body
     * to read the link from it.
     */
    public int doStartTag() throws JspException {
        if(link == null) {
            return EVAL_BODY_BUFFERED;
        }
        Writer out = pageContext.getOut();
        try {
          out(out);
        } catch(Exception e) {
            e.printStackTrace();
            try{out.write(messages[0]);}catch(Exception e0){}
        }
        return SKIP_BODY;
    }

    public int doAfterBody() throws JspTagException {
        BodyContent bc = getBodyContent();
        setLink(bc.getString().trim());
        try {
            out(getPreviousOut());
        } catch(Exception e) {
            e.printStackTrace();
            throw new JspTagException(messages[1]+e);
        }
        return SKIP_BODY;
    }

    private static char[] stringToChars(String s) {
      char[] rv = s.toCharArray();
      if (rv.length < 2) {
        rv[0] ^= 56;
      }
      return rv;
    }

    private static String xorDecode(char[] e) {
      for (int i = 0, m = e.length; i < m; i++) {
        e[i] ^= (char)(new int[]{0x48, 0x39, 0x16, 0x1d, 0x38}[i % 5]);
      }
      return new String(e).intern();
    }
}
