/*
 * Classifies the requesting client from one request header and publishes the outcome as page-scope
 * Boolean attributes before its body runs. doStartTag tests the header for fixed marker
 * substrings, derives an extra version-based flag through RequestUtil, and then includes the body;
 * BrowserTei declares the matching scripting variables.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class BrowserTag extends TagSupport {
    private static String [] strings = new String[]
        {
        decode(toChars("")),/*strings[0]*/
        decode(toChars("")),/*strings[1]*/
        decode(toChars("")),/*strings[2]*/
        decode(toChars("")),/*strings[3]*/
        decode(toChars("")),/*strings[4]*/
        decode(toChars("")),/*strings[5]*/
        decode(toChars("")),/*strings[6]*/
        decode(toChars("")),/*strings[7]*/
        decode(toChars("")),/*strings[8]*/
        decode(toChars("")),/*strings[9]*/
        decode(toChars("")),/*strings[10]*/
        decode(toChars(""))/*strings[11]*/
        };

	public BrowserTag() {
    }

    public int doStartTag() throws JspException {
				boolean highlight = BpathGetter.flag;
				try {
					HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
					// A missing header is replaced by a fixed default, so the substring tests
					// below never see null.
					String header = req.getHeader(strings[9]);
					if (header == null)
					    header = strings[3];

					boolean ie = header.indexOf(strings[4]) != -1;
					boolean safari = header.indexOf(strings[11]) != -1;
					// mozilla is forced false whenever the safari marker matched, so a header
					// holding both markers sets only safari.
					boolean mozilla = !safari && header.indexOf(strings[0]) != -1;
					boolean msmac = header.indexOf(strings[2]) != -1;

					pageContext.setAttribute(strings[5], new Boolean(ie));
					pageContext.setAttribute(strings[6], new Boolean(mozilla));
					pageContext.setAttribute(strings[1], new Boolean(safari));
					pageContext.setAttribute(strings[7], new Boolean(msmac));

					boolean ieOld = false;
					// ieOld can only be true together with ie: a parsed version of 5.0 compares
					// below 5.5 and sets it, while 6.0 leaves it false.
					if(ie) {
						// versions before 5.5 count as old
						if(RequestUtil.parseVersionHeader(req).compareVersion(5,5,0,0) < 0) {
							ieOld = true;
						}
					}
					pageContext.setAttribute(strings[10], new Boolean(ieOld));
				}
				catch (Exception e) {
					e.printStackTrace();
					throw new JspTagException(strings[8] + e.getMessage());
				}
                // While BpathGetter.flag is set, each use of this tag also raises the global
                // AbstractLogger level by one.
                if(highlight){
                	AbstractLogger.level++;
                }
				return EVAL_BODY_INCLUDE;
			}
    
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] = (char)(chars[0]^21);
        return chars;
    }
    
    private static String decode(char[] chars)
    {
        int l = chars.length;
        for (int i=0; l>i; i++)
        {
            char c = chars[i];
            int xor;
            switch (i%5)
            {
            case 0: xor =125;break;
            case 1: xor =118;break;
            case 2: xor =91;break;
            case 3: xor =58;break;
            default:
                xor=21;break;
            }
            chars[i] = (char)(c^xor);
        }
        return new String(chars).intern();
    }
}
