package com.welrelor.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that discards everything written to it.
 */
public class NullOutputStream
    extends
      OutputStream
{

  public void write(
      int b)
      throws IOException
  { }

}
