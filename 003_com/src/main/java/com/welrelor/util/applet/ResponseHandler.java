/*
 * Callback the bridge runs on each decoded call before dispatch.
 */
package com.welrelor.util.applet;

public interface ResponseHandler
{
    void handle(CallInfo info) throws Exception;
}
