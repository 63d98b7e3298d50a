/*
 * Turns plain text into HTML by wrapping URL-like runs and e-mail addresses in anchor tags when
 * the text property is set, then prints the result at tag start. setText normalizes the input and
 * passes it to addLinks. addLinks rewrites each URL prefix in turn, then hands the result to
 * createMailtos. Newlines become <BR> only when some link was added. doStartTag prints the text,
 * or the default when the text is empty, and doEndTag clears both properties.
 */
package com.valnorel.jsp.tags;

import com.welrelor.util.TextUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <p>Custom tag that prints text with web and mail addresses turned into links.
 */

public class DnHtmlTag extends TagSupport
{

  //== FIELDS =================================================================

  String text;
  String def;

  private static final String [] linkPrefixes = {"http://", "https://", "ftp://","www.", "news://"};


/**
 * Returns the text with each address around an '@' replaced by a compose link, or null if none was
 * made. Each side of the '@' is a run of letters, digits and "_.-", and both sides must be
 * non-empty.
 */
private static String createMailtos(String s)
{
  // Create links
  int mpos;
  int len;
  String mailchars = "_.-";

  boolean found = false;

  mpos = s.indexOf('@');
  while (mpos != -1)
  {
    len = s.length();
    // An '@' inside an existing link is left alone; the search goes on after that link.
    int open = s.lastIndexOf("<A HREF=\"", mpos);
    // The '@' is inside an anchor when an opening anchor comes after the last closing one before
    // it.
    if ((open != -1) && (open > s.lastIndexOf("</A>", mpos)))
    {
      int close = s.indexOf("</A>", mpos);
      // With no closing tag the search starts at the end of the string, gets -1 and the loop ends.
      mpos = s.indexOf('@', (close == -1) ? len : close);
      continue;
    }
    // start
    int startpos = mpos - 1;
    while (startpos > -1 )
    {
      char c = s.charAt(startpos);
      if (Character.isLetterOrDigit(c) || (mailchars.indexOf(c) != -1))
      {
        startpos--;
      }
      else
      {
        break;
      }
    }

    int endpos = mpos+1;
    while (endpos < len )
    {
      char c = s.charAt(endpos);
      if (Character.isLetterOrDigit(c) || (mailchars.indexOf(c) != -1))
      {
        endpos++;
      }
      else
      {
        break;
      }
    }

    if ( (startpos != mpos-1) && (endpos != mpos+1) )
    {
      String mailto;
      if (endpos == len)
      {
        mailto = s.substring(startpos+1);
      }
      else
      {
        mailto = s.substring(startpos+1, endpos);
      }
      String append = "<A HREF=\""
                      + "mail.do?"
                      + "Action" + '=' + "Compose"
                      + '&' + "To" + '=' + mailto
                      + "\">"
                      + mailto
                      + "</A>";
      String result;
      if (startpos > -1)
      {
        result = s.substring(0,startpos+1) + append;
      }
      else result = append;

      if (endpos != len)
      {
        result = result + s.substring(endpos);
      }

      found = true;
      s = result;
      // Points at the last character of the inserted anchor, so the search below starts after it
      // and skips the '@' inside the new link.
      mpos = startpos + append.length();
    }
    mpos = s.indexOf('@', mpos+1);
  }

  if (found)
  {
    return(s);
  }
  else
  {
    return(null);
  }
}

  /**
   * Returns the text with URL and mail links added and newlines as <BR>, or null when nothing was
   * linked.
   */
  private static String addLinks(String normal)
  {
    // handle http links
    int pos;
    int tlen;
    int endpos;
    boolean found=false;
    String link;

    tlen = normal.length();

    for(int i=0; i < linkPrefixes.length; i++)
    {
      String pre = linkPrefixes[i];
      pos = normal.indexOf(pre);

      while (pos != -1)
      {
        if ( (pos > 0) && !Character.isWhitespace(normal.charAt(pos-1)) && (normal.charAt(pos-1) != '>')   )
        {
          // skip it, it's weird, we'll handle it as text
          pos = normal.indexOf(pre, pos+1);
          continue;
        }

        endpos = pos + pre.length();
        // The link runs for as long as TextUtil.isUrlChar accepts the characters.
        while ((endpos < tlen) && TextUtil.isUrlChar(normal.charAt(endpos)))
        {
          endpos++;
        }

        String href;
        if (endpos == tlen)
        {
          href = normal.substring(pos);
        }
        else
        {
          href = normal.substring(pos, endpos);
        }
      // Add prot if necessary
      if (href.startsWith("www.")) href = "http://" + href;
      link = "<A HREF=\""
                       + href
                       + "\">"
                       + href
                       + "</A>";

        String result = normal.substring(0, pos)
                 + link;

        // Appends the rest of the text after the link, which is empty when the link reached the
        // end.
        if (endpos != -1) result += normal.substring(endpos);

        normal = result;
        found = true;
        // Length and search start move past the inserted anchor so the same match is not found
        // again.
        tlen = normal.length();
        pos = normal.indexOf(pre, pos+link.length());
      }
    }

    // Addresses are linked after all URL prefixes, and an '@' inside the anchors built above is
    // passed over.
    String links = createMailtos(normal);

    if (links != null)
    {
      normal = links;
      found = true;
    }

    // Text without any link keeps its newlines as they are.
    if (found)
    {
      // add <BR>'s
      normal = TextUtil.replaceAll(normal, "\n", "<BR>");
      return(normal);
    }
    else return(null);

  }

  /**
   *  Sets the text property.
   *
   *@param  v  the text to set.
   */
  public void setText(String v)
  {
    // Links are built once here, so doStartTag only prints the stored result.
    String normal = TextUtil.normalize(v);
    String alink = addLinks(normal);
    if (alink != null) normal = alink;
    text = normal;
  }

  /**
   *  Displays the text, or the default if the text is empty.
   *
   *@return                     SKIP_BODY.
   *@exception  JspException    if the text cannot be written.
   */
  public int doStartTag() throws JspException
  {
    try
    {
      String shown ;
      // If setText was never called, text is null and this throws, which is rethrown below; empty
      // text with no default prints the empty text.
      if (text.length() != 0)
      {
        shown = text;
      }
      else
      {
        shown = def;
        if (shown == null)
        {
          shown = text;
        }
      }
      super.pageContext.getOut().print(shown);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new JspException("DnHtmlTag: " + e);
    }
    return SKIP_BODY;
  }

  public void setDefault(String txt)
  {
    def =  TextUtil.normalize(txt);
  }

  //== Tag Implementation =====================================================
  public int doEndTag()
  throws JspException
  {
    // Clears both properties so a reused handler does not print the previous text or default.
    reset();
    return super.doEndTag();
  }

  private void reset()
  {
    text = null;
    def = null;
  }

}
