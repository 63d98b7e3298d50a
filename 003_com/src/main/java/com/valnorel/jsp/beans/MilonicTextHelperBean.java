/*
 * Builds a menu-item format string for a JSP page. setPageContext stores the page context, then
 * reads text, link and tip values from it through BpathGetter using keys from the strings table,
 * and getFormat joins whichever of them were found into one string. Each value read is trimmed and
 * has a regex pattern removed; text and tip then go through replaceAll2 and are escaped for a Java
 * string literal, and text read by setText is HTML-escaped first. setText runs after setRawtext,
 * so a non-null value from setText replaces the raw text.
 */
package com.valnorel.jsp.beans;

import com.valnorel.jsp.tags.ViewPageTag;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.PageContext;

public class MilonicTextHelperBean
{
  public String text;
  public String tip;
  public String link;
  
  /**
   * Must be set before any setter runs, since get reads every value through it.
   */
  private PageContext pageContext;
  
  private static String[] strings = {
    decodeString(toMaskedChars("")), 
    decodeString(toMaskedChars("")), 
    decodeString(toMaskedChars("")), 
    decodeString(toMaskedChars("")), 
    decodeString(toMaskedChars("")), 
    decodeString(toMaskedChars("")), 
    decodeString(toMaskedChars("")), 
    decodeString(toMaskedChars("")), 
    decodeString(toMaskedChars("")), 
    decodeString(toMaskedChars("")), 
    decodeString(toMaskedChars(""))
  };
  
  public void setPageContext(PageContext pageContext)
    throws Exception
  {
    this.pageContext = pageContext;
    setRawtext(strings[4]);
    setText(strings[1]);
    setLink(strings[3], strings[2]);
    setTip(strings[5]);
  }
  
  /**
   * Returns null both when the key has no value and when the lookup throws; the exception is
   * logged and swallowed, so callers just leave that field unchanged.
   */
  private String get(String key)
  {
    String ret = null;
    try
    {
      ret = (String)BpathGetter.get(this.pageContext, key, false);
      if (ret != null) {
        ret = trim(ret);
      }
    }
    catch (Exception e)
    {
      AbstractLogger.getInstance().logErrorAt(0, e);
    }
    return ret;
  }
  
  public void setRawtext(String src)
  {
    String raw = get(src);
    if (raw != null) {
      this.text = StringUtils.escapeJavaString(StringUtils.replaceAll2(raw, "", strings[0]));
    }
  }
  
  public void setText(String src)
  {
    String txt = get(src);
    if (txt != null) {
      this.text = StringUtils.escapeJavaString(StringUtils.replaceAll2(StringUtils.escapeHtml(txt), "", strings[0]));
    }
  }
  
  /**
   * A direct link value wins; only when it is absent is the page-name key read and turned into a
   * link through ViewPageTag.getPageLink.
   */
  public void setLink(String str, String page)
  {
    this.link = get(str);
    if (this.link == null)
    {
      String pageName = get(page);
      if (pageName != null) {
        this.link = ViewPageTag.getPageLink(null, pageName, this.pageContext);
      }
    }
  }
  
  public void setTip(String src)
  {
    String tp = get(src);
    if (tp != null) {
      this.tip = StringUtils.escapeJavaString(StringUtils.replaceAll2(tp, "", strings[0]));
    }
  }
  
  private String trim(String key)
  {
    return StringUtils.replaceRegex(key.trim(), strings[10], "", true);
  }
  
  /**
   * Appends each non-null part in the fixed order text, link, tip; with all three null the result
   * is the empty string.
   */
  public String getFormat()
  {
    StringBuffer ret = new StringBuffer();
    if (this.text != null) {
      ret.append(strings[9] + this.text + ';');
    }
    if (this.link != null) {
      ret.append(strings[8] + this.link + ';');
    }
    if (this.tip != null) {
      ret.append(strings[6] + this.tip + strings[7]);
    }
    return ret.toString();
  }
  
  private static char[] toMaskedChars(String str)
  {
    char[] c = str.toCharArray();
    // A single-char input gets an extra XOR with 'k' before decodeString; longer inputs pass
    // through unchanged.
    if (c.length < 2) {
      c[0] = ((char)(c[0] ^ 'k'));
    }
    return c;
  }
  
  // XORs each char with a rotating five-value key
  private static String decodeString(char[] str)
  {
    char[] s = str;
    // The key index is i % 5, so position 0 uses 88, position 7 uses 85, and so on; the passed
    // array is changed in place, and XOR with the same key restores the input.
    for (int i = 0; i < s.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 88;
        break;
      case 1:
        key = 104;
        break;
      case 2:
        key = 85;
        break;
      case 3:
        key = 36;
        break;
      default:
        key = 107;
        break;
      }
      s[i] = ((char)(s[i] ^ key));
    }
    return new String(s).intern();
  }
}
