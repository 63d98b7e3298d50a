package com.welrelor.util;

/**
 * An exception which carries a secondary detail message besides the
 * primary one.
 */
public class DetailedException extends Exception
{
  /**
   * Creates a new instance.
   *
   * @param message The primary detail message.
   * @param detail  This is the secondary detail message.
   */
  public DetailedException (String message, String detail)
  {
    super (message);
    this.detail = detail;
  }    

  /**
   * Returns the secondary detail message. 
   */
  public String getDetail ()
  {
    return detail;
  }
    

  private String detail;
}
