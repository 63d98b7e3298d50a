package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FreedomException extends Exception implements LocalizableException
{
  // Class Fields
  private boolean logged;
  private String logMsg;
  private Object[] params;
  private static String[] strings = new String[] {
      decodeString(decodeChars("")),
      decodeString(decodeChars(""))
  };

  //***********************************************************************
  //*** Constructors
  //***********************************************************************
  /**
   * Constructs a new <code>FreedomException</code> with the
   * specified message.
   *
   * @param messageKey  the exception's message
   */
  public FreedomException(String messageKey)
  {
    super(messageKey);
  }

  public FreedomException(String messageKey, Object[] parameters)
  {
    super(messageKey);
    this.params = parameters;
  }

  public Object[] getParameters()
  {
    return params;
  }

  public FreedomException()
  {
    super();
  }

  /**
   * Constructs a new <code>FreedomException</code> with the
   * specified message and throwable.
   *
   * @param messageKey the exception's message
   * @param throwable the original throwable
   */
  public FreedomException(String messageKey, Throwable throwable)
  {
    super(messageKey);
    setThrowable(throwable);
  }

  /**
   * Constructs a new <code>FreedomException</code> with
   * the message and stack trace of the given throwable.
   *
   * @param throwable the cause
   */
  public FreedomException(String messageKey, Object[] parameters, Throwable throwable)
  {
    this(messageKey, parameters);
    setThrowable(throwable);
  }

  public FreedomException(Throwable throwable)
  {
    super(throwable.getMessage());
    setThrowable(throwable);
  }

  private void setThrowable(Throwable throwable)
  {
    StringWriter logMsgWriter = new StringWriter();
    PrintWriter pw = new PrintWriter(logMsgWriter);
    pw.println(strings[0]);
    throwable.printStackTrace(pw);
    setLogMsg(logMsgWriter.toString());
  }

  /**
   * Constructs a new <code>FreedomException</code> with the
   * specified user message and logger-only message.
   *
   * @param messageKey the exception's user message
   * @param logMsg the exception's logger-only message
   */
  public FreedomException(String messageKey, String logMsg)
  {
    super(messageKey);
    setLogMsg(logMsg);
  }

  public FreedomException(String messageKey, Object[] parameters, String logMsg)
  {
    this(messageKey, parameters);
    setLogMsg(logMsg);
  }

  //***********************************************************************
  //*** Instance methods
  //***********************************************************************
  /**
    * Sets the logger-only message.
    *
    * @param logMsg the log message
    */
  public void setLogMsg(String logMsg)
  {
    this.logMsg = logMsg;
  }

  /**
   * Returns the log message, or null if none was set.
   *
   * @return      a String object
   */
  public String getLogMsg()
  {
    return logMsg;
  }

  /**
   * Marks this exception as logged.
   */
  public void setLogged ()
  {
    this.logged = true;
  }

  /**
   * Returns the logged flag for the logger.
   *
   * @return the logged flag
   */
  public boolean isLogged()
  {
    return this.logged;
  }

  public String getMessage()
  {
    return getMessage(strings[1]);
  }

  /**
   * Use this to get a message inside a language section.
   *
   * @param language
   * @return the message for the section
   */
  public String getMessage(String language)
  {
    return params == null ?
            Messages.getMessageForKey(language, super.getMessage()) :
            Messages.formatMessage(language, super.getMessage(), params);
  }

  private static char[] decodeChars(String chars)
  {
    char[] chars1 = chars.toCharArray();
    if(chars1.length < 2)
      chars1[0] ^= 0x65;
    return chars1;
  }

  private static String decodeString(char[] chars1)
  {
    int i = chars1.length;
    char[] chars2 = chars1;
    for(int j = 0; j < i; j++)
    {
      char[] chars3 = chars2;
      int l = j;
      char c = chars3[l];
      char c1;
      switch(j % 5)
      {
        case 0 :
          c1 = 'u';
          break;
        case 1 :
          c1 = '\033';
          break;
        case 2 :
          c1 = ':';
          break;
        case 3 :
          c1 = '\036';
          break;
        default :
          c1 = 'e';
          break;
      }
      chars3[l] = (char)(c ^ c1);
    }
    return new String(chars2).intern();
  }
}
