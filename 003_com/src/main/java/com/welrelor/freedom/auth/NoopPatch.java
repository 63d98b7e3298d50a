/*
 * A patch whose apply and undo do nothing, so applying or reverting it leaves the server
 * unchanged.
 */
package com.welrelor.freedom.auth;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.patch.Patch;

public class NoopPatch implements Patch {

  public static int count;

  public void apply(ServerContext server) throws Exception {
  }

  public void undo() throws Exception {
  }
}
