package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ModuleLifecycle;

/**
 * Marker type for patches: a patch does all its work in init().
 * The newer server's patches (004_com) do theirs in ContextPatch.apply(), which its
 * files.FreedomServlet calls; they have nothing to do in init() or destroy().
 */
public interface Patch
  extends ModuleLifecycle
{
    default void init(com.welrelor.freedom.api.ServerContext context) throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " does its work in apply()");
    }

    default void destroy() throws Exception {
    }

    /** The 2006 server (003_com) applies each patch through apply, which its patches write;
     * a patch of this one does its work in init. */
    default void apply(com.welrelor.freedom.api.ServerContext context) throws Exception {
        init(context);
    }
}
