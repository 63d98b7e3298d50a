/*
 * Splits a text into fixed-size character windows and publishes the current window, the total
 * length and previous/next links as page attributes for the tag body. The setters receive the
 * text, the view link and the page size. doStartTag reads the BodyStart request offset, clamps it,
 * cuts the substring and builds links that carry the neighbouring offsets. doEndTag clears the
 * fields so the handler can be reused.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.ObjectGroupConstants;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class TextPagerTag extends DNTagSupport implements ObjectGroupConstants
{
  private String body, viewLink;
  private int pageSize;

  @Override
public int doStartTag() throws JspException
    {
    try
      {
      ServletUrlBuilder bld = new WapUrlBuilder(this, pageContext, viewLink);
      String pageString;
      int prev, next;
      int len = body.length();
      // Worked case: length 250, pageSize 100 and BodyStart 150 give the window 150..250, prev 50
      // and next -1, because 250 is not below 250. A BodyStart of 300 is first moved back to 150.
      if (len > pageSize)
        {
        int bodyStart = getParameterInt("BodyStart", false);
        if (bodyStart > len) bodyStart = len - pageSize;
        if (bodyStart < 0) bodyStart = 0;
        int bodyEnd = bodyStart + pageSize;
        if (bodyEnd > len) bodyEnd = len;
        pageString = body.substring(bodyStart, bodyEnd);
        prev = bodyStart - pageSize;
        // A start between 1 and pageSize-1 still gets a previous link, to offset 0. A start of 0
        // keeps prev negative, so there is no previous link.
        if (prev < 0 && bodyStart > 0) prev = 0;
        next = bodyStart + pageSize;
        if (next >= len) next = -1;
        }
      else
        {
        // Text that fits in one page is shown whole, and -1 marks both links as absent.
        pageString = body;
        prev = -1;
        next = -1;
        }
      boolean hasPrev = prev >= 0;
      boolean hasNext = next >= 0;

      pageContext.setAttribute(TextPagerTei.PAGE_STRING, pageString);
      pageContext.setAttribute(TextPagerTei.TOTAL_LENGTH, new Integer(len));
      pageContext.setAttribute(TextPagerTei.HAS_PREV, new Boolean(hasPrev));
      pageContext.setAttribute(TextPagerTei.HAS_NEXT, new Boolean(hasNext));

      if (hasPrev)
        {
        bld.setParameter("BodyStart", Integer.toString(prev));
        pageContext.setAttribute(TextPagerTei.LINK_PREV, bld.buildUrl());
        }
      if (hasNext)
        {
        bld.setParameter("BodyStart", Integer.toString(next));
        pageContext.setAttribute(TextPagerTei.LINK_NEXT, bld.buildUrl());
        }
      return EVAL_BODY_INCLUDE;
      }
    catch (Exception ex)
      {
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("TextPagerTag: "+ex.getMessage());
      }
    }

  public void setText(String s) throws Exception
    {
    body = s;
    }

  public void setViewlink(String s) throws Exception
    {
    viewLink = s;
    }

  public void setPagesize(Integer i) throws Exception
    {
    pageSize = i.intValue();
    if (pageSize <= 0)
      throw new Exception("pagesize must be > 0");

    }

  @Override
public int doEndTag() throws JspException
    {
    reset();
    return super.doEndTag();
    }

    private void reset()
      {
      viewLink = null;
      body = null;
      pageSize = 0;
      }
}
