package com.valnorel.jsp.tags;

import javax.servlet.jsp.JspException;

public class IfNotPreferenceTag extends IfPreferenceTag {
  /**
   * @throws JspException
   * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
   */
  public int doStartTag() throws JspException {
    int result = super.doStartTag();
    condition = !condition;
    if (result == SKIP_BODY)
      return EVAL_BODY_INCLUDE;
    else
      return SKIP_BODY;
  }

}
