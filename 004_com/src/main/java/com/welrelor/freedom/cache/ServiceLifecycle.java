package com.welrelor.freedom.cache;

/**
 * The ServiceLifecycle interface defines the init and destroy methods 
 * needed to implement an extension service.
 *
 */
public interface ServiceLifecycle
{
    public void init(ServerContext context)
        throws Exception;

    /**
     * destroy receives no context, so anything needed from init must be kept by the service
     * itself.
     */
    public void destroy()
        throws Exception;

    public String getServiceName();
}
