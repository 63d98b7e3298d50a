/*
 * Provides a context patch whose apply is empty, so running it changes nothing.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20031013
  implements com.welrelor.freedom.patch.ContextPatch
{
  /**
   * Does nothing.
   */
  public void apply(ServerContext ccx)
    throws Exception
  {}
}
