package com.welrelor.freedom.api;

/**
 * Lifecycle of a server module.
 */
public interface ModuleLifecycle {
    /**
     * Called at module initialization.
     */
    public void init(ServerContext context) throws Exception;

    /**
     * Counterpart of init, called when the module is taken down.
     */
    public void destroy() throws Exception;
}
