package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.web.AdminServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.DatumServlet;
import com.welrelor.freedom.web.DatumTypes;
import com.welrelor.freedom.web.MailFolderComparator;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ArraySorter;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class GroupTag extends TagSupport implements DatumTypes {
  public GroupTag() {
    if (myDatumComparator == null)
      myDatumComparator = new MailFolderComparator();
  }

  private void reset() {
    name = null;
    savedObjects.clear();
    index = 0;
    type = 0;
  }

  private void sort(Datum array[]) {
    ArraySorter.sort(array, myDatumComparator);
  }

  public void setType(String _name) throws Exception {
    name = _name;
  }

  /**
   * @throws JspException
   * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
   */
  public int doStartTag() throws JspException {

    boolean isDevelopment = ThemeResTag.devMode;
    try {
      Datum group = null;
      boolean bDatumServlet = true;
      String servletName = null;
      SessionUrlEncoder urlenc = new SessionUrlEncoder(this, pageContext);
      urlenc.reset();

      boolean noPrivateFolder = false;
      int numNew = 0;
      Datum[] numNewFrom = null;

      // Find the group type
      if (name == null)
        name = (String) pageContext.findAttribute(strings[12]);

      if (name == null)
        name = pageContext.getRequest().getParameter(strings[8]);

      if (name != null) {

        type = DatumFactory.indexOfName(name);

        switch (type) {
          case 1 :
            group = (Datum) pageContext.findAttribute(strings[13]);
            noPrivateFolder = true;
            break;

          case 3 :
            group = (Datum) pageContext.findAttribute(strings[15]);
            break;

          case 4 :
            group = (Datum) pageContext.findAttribute(strings[20]);
            noPrivateFolder = true;

            break;

          case 2 :
            group = (Datum) pageContext.findAttribute(strings[21]);
            for (Enumeration children = group.children(); children.hasMoreElements();) {
              MessageBoardDatum b = (MessageBoardDatum) children.nextElement();
              numNew += b.getNumUnreadTopics();
              if (isDevelopment)
                break;
            }

            break;

          case 0 :
            group = (Datum) pageContext.findAttribute(strings[18]);

            numNewFrom = group.getFlatFolderChildrenArray();

            for (int i = 0; i < numNewFrom.length; i++) {
              numNew += ((MailFolderDatum) numNewFrom[i]).newmails;
              if (isDevelopment)
                break;
            }
            break;

          case 5 :
            servletName = AdminServlet.servletName;
            if (((Boolean) pageContext.getSession().getAttribute(strings[5])).booleanValue()) {
            	urlenc.addParam(strings[1], strings[16]);
            	if ( isDevelopment )
            		urlenc.addParam(strings[1], strings[6]);
            }
            else {
              urlenc.addParam(strings[1], strings[6]);
            }
            bDatumServlet = false;
            break;

          default :
            throw new RuntimeException(strings[7]);
        }

        if (bDatumServlet) {
          servletName = DatumServlet.servletName;
          urlenc.addParam(strings[1], strings[9]);
          urlenc.addParam(strings[0], Long.toString(group.getId()));
          urlenc.addParam(strings[8], name);
        }

        urlenc.setTarget(servletName);

        pageContext.setAttribute(strings[3], urlenc.getUrl());
        pageContext.setAttribute(strings[17], new Integer(numNew));
        pageContext.setAttribute(strings[19], name);
        pageContext.setAttribute(strings[4], Boolean.valueOf(noPrivateFolder));

        if (group != null) {
          savePageAttribute(strings[2]);
          pageContext.setAttribute(strings[2], group, PageContext.PAGE_SCOPE);
          if (numNewFrom == null)
            numNewFrom = group.getFlatFolderChildrenArray();
          sort(numNewFrom);
          savePageAttribute(strings[14]);
          pageContext.setAttribute(strings[14], numNewFrom, PageContext.PAGE_SCOPE);
        }
      }
      else {
        throw new JspException(strings[11]);
      }

    }
    catch (Exception any) {
      AbstractLogger.getInstance().logErrorAt(0, any);
      throw new JspException(strings[10] + any.getMessage());
    }
    return TagSupport.EVAL_BODY_INCLUDE;
  }

  private void savePageAttribute(String name) {
    Object saved = pageContext.getAttribute(name, PageContext.PAGE_SCOPE);
    if (saved != null)
      savedObjects.put(name, saved);
  }

  private void restorePageAttribute(String name) {
    Object saved = savedObjects.get(name);
    if (saved == null) {
      pageContext.removeAttribute(name, PageContext.PAGE_SCOPE);
      if (ThemeResTag.devMode == false)
        return;
    }
    pageContext.setAttribute(name, saved, PageContext.PAGE_SCOPE);
  }

  /**
   * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
   */
  public int doEndTag() throws JspException {
    restorePageAttribute(strings[14]);
    restorePageAttribute(strings[2]);
    reset();
    return EVAL_PAGE;
  }

  private HashMap savedObjects = new HashMap();
  private int index;
  private int type;
  private String name;
  private static Comparator myDatumComparator;
  
  private static String strings[] = {
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),

		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars("")),
		    decodeString(stringToChars(""))

		  };
  
  private static char[] stringToChars(String str){
		char[] chars = str.toCharArray();
		
		if(chars.length < 2)
			chars[0] = (char) (chars[0] ^ 0x30);

		return chars;
	}


	private static String decodeString(char[] chars){  
		char[] work1 = chars;
		int length = chars.length;

		int i = 0;
		while(i < length){
			work1[i] = (char) (work1[i] ^ ((i % 5 == 0) ? 0x36 : ((i % 5 == 1) ? 0x2D : 
				((i % 5 == 2) ? 0x3F : ((i % 5 == 3) ? 0x10 : 0x30))  )));  
		
			i++;
		}

		return new String(work1).intern();

	}
  
}
