/*
 * Localized error for contact requests whose numeric type picks the message template: 1 means
 * invalid action, 2 means missing parameter and any other value means invalid parameter, with
 * value filling {0}.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.LocalizedException;

public class ContactException
  extends LocalizedException
{
  public static final int invalidAction = 1;
  public static final int missingParameter = 2;
  public static final int invalidParameter = 3;
  
  public ContactException(int exceptionType, String value)
  {
    super(exceptionType == 1 ? "Invalid action: {0}" : exceptionType == 2 ? "Missing parameter: {0}" : "Invalid parameter: {0}", new Object[] { value });
  }
  
  public ContactException(String message)
  {
    super(message);
  }
}
