package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.web.BaseServlet;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Exports name and id of the iterated folder, skipping the folder whose name
 * matches the current folder name
 */
public class EmailFolderDestinationTag extends TagSupport {

    final static private String[] attributeKeys = {
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars("")),
        decodeChars(stringToChars(""))
    };

    public int doStartTag() {
        // get the iterated folder from the list
        MailFolderDatum iteratedFolder = (MailFolderDatum) pageContext.getAttribute(attributeKeys[3]);

        String currentFolderName = (String) pageContext.findAttribute(attributeKeys[2]);

        if (iteratedFolder.getName().equalsIgnoreCase(currentFolderName)) {
            // don't export a folder with the same name
            return SKIP_BODY;
        } else {
            // export chosen attributes of the iterated folder

            pageContext.setAttribute(
                    attributeKeys[1],
                    iteratedFolder.getDisplayName(
                            BaseServlet.getUserLanguage(pageContext.getSession())));

            pageContext.setAttribute(attributeKeys[0], new Long(iteratedFolder.getId()));

            return EVAL_BODY_INCLUDE;
        }

    }
    private static char[] stringToChars(String s) {
    //single-character strings get an extra xor:
     char[] c = s.toCharArray();
      if(c.length < 2)
          c[0] = (char)(((int)c[0])^22);
      return c;
  }
  private static String decodeChars(char[] cArr) {
  for(int l = cArr.length, i = 0; i < l; i++)
    cArr[i] = (char)(((int)cArr[i])^((i % 5 == 0)?98:(i % 5 == 2)?90:(i % 5 == 1)?74:(i % 5 == 3)?68:22));
  return new String(cArr).intern();
  }
}
