/*
 * Builds a navigation trail from three page attributes, an owner, a share and a slash-separated
 * path info, and shows it one item per body pass. doStartTag fills the queue and publishes the
 * first item. doAfterBody writes out the rendered body and publishes the next item, until the
 * queue is empty and SKIP_BODY ends the loop. Each pass sets the item's name, the first and last
 * flags, whether it gets a link, and a relative link made of one "../" per item still queued.
 * doEndTag empties the queue and zeroes the counter so a reused handler starts clean.
 */
package com.valnorel.jsp.tags;

import app.common.VectorQueue;

import com.welrelor.util.LeveledLogger;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

public class DirectFilesPathTag extends BodyTagSupport
{
  /**
   * Number of items already published; zero means the item being published is the first.
   */
  private int count;
  /**
   * Items still to be shown, in display order with owner and share first.
   */
  private VectorQueue path = new VectorQueue();

 
  /*
  * Writes out the body and moves on to the next path item.
  *
  */
  public int doAfterBody() throws JspTagException
  {
    // write out the contents
    BodyContent body = getBodyContent();
    try
    {
	  body.writeOut(getPreviousOut());
    }
    catch(IOException e)
    {
	  throw new JspTagException("PathTag: "+e.getMessage());
    }

    // clear up so the next time the body content is empty
    body.clearBody();

    // Publishing the next item decides whether the body runs again or the loop stops.
    return outItem();
  }

  private int outItem()
  {
    if (path.isEmpty())
    {
      return SKIP_BODY;
    }
    else
    {
      Object o;
      boolean isLast;
      boolean haslink;
      o = path.poll();
      isLast = path.isEmpty();
      // The first and the last item get no link; with items A, B, C only B has haslink true.
      haslink = (count > 0) && !isLast;
      pageContext.setAttribute(DirectFilesPathTei.HASLINK, new Boolean(haslink));
      pageContext.setAttribute(DirectFilesPathTei.ISLAST, new Boolean(isLast));
      pageContext.setAttribute(DirectFilesPathTei.ISFIRST, new Boolean(count == 0));
      String s = (String)o;
      pageContext.setAttribute(DirectFilesPathTei.NAME, s);

      if (haslink)
      {
        // one "../" for each item still to come
        String link = "";
        // Counted after poll, so for owner, share, d1, d2 the share item sees two items left and
        // gets "../../".
        int remaining = path.size();
        for (int i=0 ; i<remaining ; i++ )
        {
          link += "../";
        }
        // Set only for linked items, so an unlinked item leaves the previous item's link value in
        // place.
        pageContext.setAttribute(DirectFilesPathTei.LINK_VIEW, link);
      }

      count++;
      return EVAL_BODY_AGAIN;
    }

  }


  public int doStartTag() throws JspException
  {
    try
    {
	  String pinfo = (String)pageContext.findAttribute("DirectFiles_PathInfo");
          String owner = (String)pageContext.findAttribute("DirectFiles_Owner");
	  String share = (String)pageContext.findAttribute("DirectFiles_Share");
	  path.offer(owner);
	  path.offer(share);

	  // Scanning starts at index 1 to pass a leading slash, and only segments followed by '/' are
	  // taken: "/a/b/" gives a and b, while "/a/b" stops after a because indexOf returns -1.
	  for (int pos=1 ; pos<pinfo.length() ; )
          {
            int pos2 = pinfo.indexOf('/', pos);
            if (pos2 == -1) break;
            String s = pinfo.substring(pos, pos2);
            path.offer(s);
            pos = pos2+1;
          }

          // Publishes the first item so it is in place before the body's first pass.
          return outItem();
    }
    catch(Throwable ex)
    {
        // A missing path info attribute fails at pinfo.length() with a NullPointerException, which
        // is logged and rethrown here like any other failure.
        LeveledLogger.getInstance().log(0, ex);
        throw new JspTagException("DirectFilesPathTag: "+ex.getMessage());
    }

  }

  public int doEndTag() throws JspException
  {
    reset();
    return super.doEndTag();
  }

  private void reset()
  {
    path.clear();
    count = 0;
  }

}
