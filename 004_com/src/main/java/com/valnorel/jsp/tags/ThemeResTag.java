/*
 * Resolves a resource path against the user's theme folder and prints the result into the page.
 * setRes substitutes any bpath values in the attribute, and doStartTag passes the result to
 * getThemeRes. getThemeRes reads the theme preference, builds the theme path (prefixed with
 * ControlServlet.basePath when that is set) and first asks the runtime context for a cached answer
 * keyed by the full path. If there is no cached answer, it probes the servlet context from the
 * theme folder upward until the resource exists. Failing that, it logs a message and falls back to
 * the bare resource. The answer is reported back to the runtime context, and doStartTag can prefix
 * it with the context base before printing.
 */
package com.valnorel.jsp.tags;

import com.valnorel.jsp.ControlServlet;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.ContextBaseTag;

import java.io.InputStream;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ThemeResTag
  extends TagSupport
{
  String res;
  
  private static String[] encodedStrings = 
  {
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars(""))
  };
  
  /**
   * A public static switch that every tag instance shares. getThemeRes copies it into a local once
   * per call, so a change made during a resolution does not affect that resolution.
   */
  public static int resourceFlag = 0;
  
  public void setRes(String res)
  {
    // Trimmed both before and after substitution, so spaces introduced by the substituted value
    // are also removed.
    this.res = BpathGetter.replaceBpathString(pageContext,res.trim()).trim();
  }
  
  /** The user's base theme, from the preference that getThemeRes reads. */
  public static String getBaseThemeFromPreferences(HttpSession session) throws Exception
  {
    String theme = ActionServlet.getConfigPreference(session,encodedStrings[6],encodedStrings[2],encodedStrings[4]);
    // The same value is passed above as the lookup default, and it is applied again here when the
    // lookup still returns null.
    return theme == null ? encodedStrings[4] : theme;
  }

  public static String getThemeRes(PageContext pc, String res)
  {
    int resourceFlag_ = resourceFlag;
    try {
      // Resources with this prefix are returned unchanged, without a theme lookup and without
      // recording a metric.
      if(res.startsWith(encodedStrings[7])) return res;
      
      String theme = ActionServlet.getConfigPreference(pc.getSession(),encodedStrings[6],encodedStrings[2],encodedStrings[4]);
      
      if(theme == null) theme = encodedStrings[4];
      
      String themePath = encodedStrings[9] + theme;
      // basePath is prepended exactly as stored, with no separator added between it and the theme
      // path.
      if(ControlServlet.basePath != null) themePath = ControlServlet.basePath + themePath;
      String cachePath = themePath;
      // tpath is both the cache key for the lookup below and the path returned when there is no
      // runtime context.
      String tpath = cachePath+'/'+res;
      
      ServerContext ctx_ = RuntimeContext.getContext();
      // Without a runtime context, the path is returned without checking that the resource exists.
      if(ctx_ == null) return tpath;
      String result = (String)ctx_.getProperty(encodedStrings[5],tpath);
      
      // walk up the theme path until the resource is found
      while(result == null) {
        // Example: with cachePath "/t/x" and res "r", the probes are "/t/x/r", then "/t/r", then
        // "/r" (cachePath becomes "" after the cut at index 0). Next, lastIndexOf on "" returns
        // -1, so the bare "r" is used.
        result = cachePath+'/'+res;
        InputStream is = pc.getServletContext().getResourceAsStream(result);
        if(is != null) {
          // The stream is opened only to test that the resource exists, so it is closed at once.
          is.close();
          // With the flag at zero, continue re-tests the loop condition while result is non-null,
          // so the loop exits with the found path.
          if(resourceFlag_ == 0) continue;
        }
        result = null;
        
        int slash = cachePath.lastIndexOf('/');
        if(slash == -1) {
          // The log level is 0 for resources ending in encodedStrings[10] and 2 for all others.
          SharedCounters.getInstance().logMessage(
            (res.endsWith(encodedStrings[10]) ? 0 : 2),
            encodedStrings[3]+res+encodedStrings[8]+themePath);
          result = res;
          break;
        }
        cachePath = cachePath.substring(0,slash);
        // A nonzero flag ends the walk after the first step, so at most one probe is made.
        if(resourceFlag_ != 0) break;
      }
      
      // Records the outcome under the same category and key that the cache lookup above used.
      RuntimeContext.getContext().recordMetric(encodedStrings[5],tpath,result,1L,-1L,-1L);
      return result;
    }
    catch(Exception e) {
      // Checked failures, such as those from the preference lookup or from close, are rethrown
      // unchecked, and doStartTag's Throwable handler catches them.
      throw new WrappedThrowable(e);
    }
  }
  
  public int doStartTag()
    throws JspException
  {
    try {
      String resolvedRes = getThemeRes(pageContext,res);
      // The context base is added only when BpathGetter returns a non-null value for
      // encodedStrings[0].
      if(BpathGetter.get(pageContext,encodedStrings[0],false) != null) resolvedRes = ContextBaseTag.getContextBase(pageContext)+'/'+resolvedRes;
      pageContext.getOut().print(resolvedRes);
      // The tag prints its value and ignores any body.
      return SKIP_BODY;
    }
    catch(Throwable t) {
      SharedCounters.getInstance().logException(
        0,
        t);
      throw new JspTagException(encodedStrings[1]+t.getMessage());
    }
  }
  
  /*==========================================================================
   *  String decoding packages
   *==========================================================================*/

  /**
   *  Returns the chars of the input string; the char of a one-char
   *  string is XORed with a fixed value.
   */
  private static char[] decodeChars
  (
    String input
  )
  {
    char[] chars = input.toCharArray();
    if(chars.length < 2) chars[0] ^= 27;
    return chars;
  }

  /**
   *  XORs each char with a five-value repeating key and returns the
   *  interned result.
   */
  private static String decodeString
  (
    char[] base
  )
  {
    for(int i = 0, len = base.length; i < len; i++)
    {
      base[i] ^= new int[]{0x1A,0x1A,0x42,0x44,0x1B}[ i % 5 ];
    }
    return new String(base).intern();
  }
}
