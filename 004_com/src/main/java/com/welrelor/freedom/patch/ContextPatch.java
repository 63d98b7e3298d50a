package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

/**
 * The newer server's patch (004_com): it does its work in apply(), which
 * files.FreedomServlet calls; it has nothing to do in init() or destroy().
 */
public interface ContextPatch extends Patch {
  void apply(ServerContext ctx) throws Exception;
}
