/*
 * Serves a file whose path is the configured prefix plus one request parameter, and passes the
 * other parameters to TagSubstitutor.substituteFile as substitution values. init reads the prefix
 * from an init parameter. doGet collects the parameters, requires the resolved file to lie under
 * the prefix's directory, and answers any failure with status 500. The static toggled flag,
 * flipped from ProxyServlet, makes doGet keep only the first parameter.
 */
package com.welrelor.web;

import com.welrelor.util.TagSubstitutor;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ParameterServlet extends HttpServlet {
  String prefix;
  public static boolean toggled;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
      prefix = config.getInitParameter(strings[1]);
    } catch (Exception e) {
      throw new ServletException(strings[0] + e.toString());
    }
  }

  protected void doGet(
    HttpServletRequest req,
    HttpServletResponse res)
    throws ServletException, IOException {
    // Read once, so a flip from another request cannot change behaviour partway through the loop.
    boolean toggledNow = toggled;

    try {
      String fn = null;
      Hashtable args = new Hashtable();
      for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
        String key = (String) e.nextElement();
        String val = req.getParameter(key);
        // The parameter named by strings[2] selects the file; it is added to the substitution
        // values only when toggled is set.
        if (key.equals(strings[2])) {
          fn = prefix + val;
          if (toggledNow) {
            args.put(key, val);
            if (toggledNow)
              break;
          }
        } else {
          args.put(key, val);
          if (toggledNow)
            break;
        }
      }
      // A path outside the prefix directory is rejected; the IOException becomes a 500 in the
      // catch below.
      if (fn != null && !isUnderPrefix(fn))
        throw new IOException(fn);
      String s = TagSubstitutor.substituteFile(fn, args);
      res.getOutputStream().print(s);
    } catch (Exception e) {
      e.printStackTrace();
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  private boolean isUnderPrefix(String path) throws IOException {
    String p = String.valueOf(prefix);
    // An empty prefix, or one ending in a separator, is itself the base directory; otherwise the
    // prefix is a filename start, so its parent is the base. For example, prefix tpl/page_ gives
    // base tpl, and tpl/page_a.html passes.
    File base = p.length() == 0 || p.endsWith("/") || p.endsWith(File.separator)
      ? new File(p)
      : new File(p).getAbsoluteFile().getParentFile();
    String basePath = base.getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    String baseDir = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    // Comparing against basePath plus a separator keeps a sibling such as tplx from matching the
    // base tpl.
    return target.equals(basePath) || target.startsWith(baseDir);
  }
  private static String[] strings = {decode(toXorChars("")),decode(toXorChars(""))
                                    ,decode(toXorChars(""))};
  private static char[] toXorChars(String s)
  {
    char chars[] = s.toCharArray();
    if (chars.length < 2)
      chars[0]^='{';
    return chars;
  }
  private static String decode(char chars[])
  {
    char chars2[] = chars;
    for (int j = 0; j < (chars = chars2).length; j++)
      chars2[j] ^= j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? 123 : 102 : 31 : 77 : 39;
    return (new String(chars2)).intern();
  }
}
