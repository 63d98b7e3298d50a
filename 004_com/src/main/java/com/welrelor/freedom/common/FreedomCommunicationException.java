package com.welrelor.freedom.common;

public class FreedomCommunicationException extends FreedomException
{
  /**
   * Constructs a new <code>FreedomCommunicationException</code> with the
   * specified detail message.
   */
  public FreedomCommunicationException(String s)
  {
    super(s);
  }
}
