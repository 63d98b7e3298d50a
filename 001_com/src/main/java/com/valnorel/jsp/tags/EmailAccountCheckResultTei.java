/*
 * Declares the five NESTED scripting variables EmailAccountCheckResultTag can set, returned
 * unchanged for every tag use. Only the after-check flag is set on every pass. The new-message
 * flag, the count and the exception flag are set only after a check, and the message only when an
 * exception was flagged. The flags therefore tell the page which of the other variables hold
 * values for this request.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailAccountCheckResultTei extends TagExtraInfo implements TeiClasses
{
  /**
   * The message variable is declared String, so the attribute copied into it must be a String.
   */
  private static VariableInfo[] vinfo =
  {
    new VariableInfo(EmailAccountCheckResultTei.ATTRIBUTE_IS_AFTER_CHECK, "java.lang.Boolean", true, VariableInfo.NESTED), // this is set if we have just checked
    new VariableInfo(EmailAccountCheckResultTei.ATTRIBUTE_IS_NEW_MESSAGES, "java.lang.Boolean", true, VariableInfo.NESTED),
    new VariableInfo(EmailAccountCheckResultTei.ATTRIBUTE_HAS_EXCEPTION, "java.lang.Boolean", true, VariableInfo.NESTED),
    new VariableInfo(EmailAccountCheckResultTei.ATTRIBUTE_EXCEPTION, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(EmailAccountCheckResultTei.ATTRIBUTE_NUM_NEW_MESSAGES, "java.lang.Integer", true, VariableInfo.NESTED)
  };

  static final String ATTRIBUTE_EXCEPTION = "emailaccountcheckresult_exceptionmessage";
  static final String ATTRIBUTE_HAS_EXCEPTION = "emailaccountcheckresult_hasexception";
  static final String ATTRIBUTE_NUM_NEW_MESSAGES = "emailaccountcheckresult_numnewmessages";
  static final String ATTRIBUTE_IS_NEW_MESSAGES = "emailaccountcheckresult_isnewmessages";
  static final String ATTRIBUTE_IS_AFTER_CHECK = "emailaccountcheckresult_isaftercheck";

  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
  }
}
