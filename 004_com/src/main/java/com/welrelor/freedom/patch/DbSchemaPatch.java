package com.welrelor.freedom.patch;

public interface DbSchemaPatch extends ContextPatch {
  /** The schema patches of 003_com do their work in apply(api.ServerContext) (Patch), which
   * context2.FreedomServlet calls; this form is the one of 004_com's, which write it. */
  default void apply(com.welrelor.freedom.cache.ServerContext ctx) throws Exception {
    throw new UnsupportedOperationException(getClass().getName() + " does its work in apply(api.ServerContext)");
  }
}
