package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.web.FreedomServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class HtmlFileTag extends FileTag {
  public int doStartTag() throws JspException {
    try {
      super.doStartTag();

      FileDatum file = (FileDatum) pageContext.findAttribute(strings[9]);
      byte data[] = (byte[]) (byte[]) pageContext.findAttribute(strings[5]);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);

      InputStreamReader r = new InputStreamReader(bais, strings[7]);

      StringWriter w = new StringWriter();

      StreamCopier.getInstance().copyBuffered(r, w);

      r.close();
      w.close();

      String content = w.toString();

      pageContext.setAttribute(strings[2], content);

      SessionUrlEncoder enc = new SessionUrlEncoder(this, pageContext);
      enc.setTarget(FreedomServlet.servletName);
      enc.setExcludedNames(FreedomServlet.excludedNames);
      long id = file.getAParent().getId();
      enc.addParam(strings[1], Long.toString(id));
      enc.addParam(strings[3], file.getName());
      enc.addParam(strings[4], strings[6]);

      pageContext.setAttribute(strings[0], enc.getUrl());

      return TagSupport.EVAL_BODY_INCLUDE;
    }
    catch (Throwable e) {
      AbstractLogger.getInstance().logErrorAt(0, e);
      throw new JspTagException(strings[8] + e.getMessage());
    }
  }
  
  
private static char[] toXoredChars(String name) {
  char[] chars = name.toCharArray();

  if (chars.length < 2)
    chars[0] = (char) (chars[0] ^ 0x53);

  return chars;
}

private static String decodeString(char[] chars){   
	char[] work1 = chars;
	int length = chars.length;

	int i = 0;
	while(i < length){
		work1[i] = (char) (work1[i] ^ ((i % 5 == 0) ? 0x71 : ((i % 5 == 1) ? 0x74 : 
			((i % 5 == 2) ? 0x1D : ((i % 5 == 3) ? 0x2A : 0x53))  )));  

		i++;
	}

	return new String(work1).intern();

}
private static String[] strings = {
  decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")),
  decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")),
  decodeString(toXoredChars("")), decodeString(toXoredChars("")), decodeString(toXoredChars("")),
  decodeString(toXoredChars(""))
};


}
