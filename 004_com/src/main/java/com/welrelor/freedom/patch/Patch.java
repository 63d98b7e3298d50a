/*
 * Contract for a patch that does its work against a server context.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public interface Patch {
  void apply(ServerContext ctx) throws Exception;
}
