package com.welrelor.freedom.api;

/**
 * A module that runs work of its own (threads, listeners): FreedomServlet starts it once every
 * module has been initialised.
 */
public interface StartableService extends Service {
    public void start() throws Exception;
}
