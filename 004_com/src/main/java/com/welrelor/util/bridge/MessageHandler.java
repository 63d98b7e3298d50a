/*
 * Callback that AppletBridge runs before each service call; throwing skips the call.
 */
package com.welrelor.util.bridge;

public interface MessageHandler {

  public void handle(Request request) throws Exception;
  // -----------------------------------------------------------------------
}
