/*
 * Holds a comparison value and a matched flag that other tags in this package read and set. The
 * body is always included, and doEndTag clears only matched.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class SwitchTag extends TagSupport {

   private boolean matched;
   private Object  value1;

   private void reset() {
      matched = false;
   }
   public int doEndTag() throws JspException {
      reset();
      return super.doEndTag();
   }

   void setMatched() { matched = true; }
   boolean isMatched() { return matched; }
   /**
    * The value is resolved through BpathGetter.replaceBpath with this tag's pageContext, so the
    * page context must already be set when the attribute is applied.
    */
   public void setValue1(Object v1) {
      this.value1 = BpathGetter.replaceBpath(this.pageContext,v1);
   }
   Object getValue1() { return value1; }
   
   public int doStartTag() throws JspException {
      return Tag.EVAL_BODY_INCLUDE;
   }
}
