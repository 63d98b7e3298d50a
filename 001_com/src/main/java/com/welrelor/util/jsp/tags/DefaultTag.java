package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The default case of an enclosing switch tag.
 *
 * Body contents are included ONLY if no other
 * {@link com.welrelor.util.jsp.tags.CaseTag} has matched in the enclosing switch.
 *
 * @see com.welrelor.util.jsp.tags.CaseTag
 */
public class DefaultTag extends TagSupport
{
   public int doStartTag() throws JspException
   {
      Tag parent = super.getParent();

      while (parent != null && !(parent instanceof SwitchTag))
         parent = parent.getParent();

      if (parent == null)
      {
         throw new JspException("No enclosing switch tag found");
      }

      SwitchTag sparent = (SwitchTag)parent;
      // This tag only reads the matched flag and never sets it. A case placed after the default
      // can therefore still match as well.
      if (sparent.isMatched())
         return SKIP_BODY;

      return EVAL_BODY_INCLUDE;
   }
}
