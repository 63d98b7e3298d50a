/*
 * Module lifecycle that adds a start step to init and destroy.
 */
package com.welrelor.freedom.api;

public interface StartableModule extends ModuleLifecycle {
    public void start() throws Exception;
}
