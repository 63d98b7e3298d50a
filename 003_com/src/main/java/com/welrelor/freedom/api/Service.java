package com.welrelor.freedom.api;

/**
 * A server module: made by name from NewUserSetup.getFeatureNames() (FreedomServlet.createHandler),
 * given the server context once, and destroyed in reverse order when the server stops.
 */
public interface Service {
    public void init(ServerContext context) throws Exception;

    public void destroy() throws Exception;

    public String getServiceName();
}
