/*
 * Reports the result of an e-mail account check to the tag body. When the request Action is
 * CheckEmailAccount or PostEmailAccount, it copies the message count and error state from page
 * attributes set elsewhere. Otherwise it sets only the after-check flag, as false. The body is
 * evaluated in both cases.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagSupport;

public class EmailAccountCheckResultTag extends TagSupport
{
  public int doStartTag()
  {
    // The request may carry no Action parameter, in which case this is not after a check.
    String action = pageContext.getRequest().getParameter("Action");

    boolean isAfterCheck = ("CheckEmailAccount".equals(action)) || ("PostEmailAccount".equals(action));
    pageContext.setAttribute(EmailAccountCheckResultTei.ATTRIBUTE_IS_AFTER_CHECK, new Boolean(isAfterCheck));
    if(isAfterCheck == true)
    {
      // After a check, both the count and the exception flag attributes must exist; if either is
      // missing the unboxing throws a NullPointerException, which this method does not catch.
      Integer inumFound = (Integer)pageContext.findAttribute("Mail_EmailAccountsCheckNumMessages");
      pageContext.setAttribute(EmailAccountCheckResultTei.ATTRIBUTE_IS_NEW_MESSAGES, new Boolean(inumFound.intValue() > 0));
      pageContext.setAttribute(EmailAccountCheckResultTei.ATTRIBUTE_NUM_NEW_MESSAGES, inumFound);
      Boolean hasexception = (Boolean)pageContext.findAttribute("Mail_EmailAccountsCheckHasException");
      pageContext.setAttribute(EmailAccountCheckResultTei.ATTRIBUTE_HAS_EXCEPTION, hasexception);
      if(hasexception.booleanValue())
      {
        // The message is copied only when the exception flag is true.
        pageContext.setAttribute(EmailAccountCheckResultTei.ATTRIBUTE_EXCEPTION, pageContext.findAttribute("Mail_EmailAccountsCheckExceptionMessage"));
      }
    }

    return EVAL_BODY_INCLUDE;
  }
}
