/*
 * Contract for one patch step run against the server context.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public interface Patch {

  void apply(ServerContext context) throws Exception;
}
