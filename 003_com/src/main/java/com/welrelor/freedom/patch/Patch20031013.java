package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

/**
 * A patch that does nothing.
 */
public class Patch20031013
 implements Patch {
  
  /** Does nothing. */
  public void apply(ServerContext ctx) throws Exception {}
  
}
