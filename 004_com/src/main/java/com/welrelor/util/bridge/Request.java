/*
 * Holds one decoded call from the page. The target service name, method name and arguments come
 * from the encoded message. The token, callback id and callback argument are attached afterwards
 * by AppletBridge.enqueue. The dispatch thread reads these values to invoke the service and to
 * address the reply.
 */
package com.welrelor.util.bridge;

public class Request {

  private String token;
  private String callbackId;
  private String callbackArg;
  private String target;
  private String method;
  private Object[] args;
  // -----------------------------------------------------------------------
  Request(String target, String method, Object[] args) {
    this.target = target;
    this.method = method;
    this.args = args;
  }
  // -----------------------------------------------------------------------
  void setToken(String token) {
    this.token = token;
  }
  // -----------------------------------------------------------------------
  void setCallbackId(String arg1) {
    this.callbackId = arg1;
  }
  // -----------------------------------------------------------------------
  void setCallbackArg(String arg1) {
    this.callbackArg = arg1;
  }
  // -----------------------------------------------------------------------
  public String getToken() {
    return token;
  }
  // -----------------------------------------------------------------------
  public String getCallbackId() {
    return callbackId;
  }
  // -----------------------------------------------------------------------
  public String getCallbackArg() {
    return callbackArg;
  }
  // -----------------------------------------------------------------------
  public String getTarget() {
    return target;
  }
  // -----------------------------------------------------------------------
  public String getMethod() {
    return method;
  }
  // -----------------------------------------------------------------------
  public Object[] getArgs() {
    // Returns the stored array itself. A listener that changes its elements therefore changes what
    // the service is called with.
    return args;
  }
  // -----------------------------------------------------------------------
  void setArgs(Object[] args) {
    this.args = args;
  }
  // -----------------------------------------------------------------------
}
