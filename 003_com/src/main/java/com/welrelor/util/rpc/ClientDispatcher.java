/*
 * Lets a caller run calls through the inherited dispatcher directly, with no network in between.
 * Calls are accepted only after connect() and before disconnect().
 */
package com.welrelor.util.rpc;

public class ClientDispatcher extends RpcDispatcher
  implements Connection2
{
  private boolean active;

  public void connect()
    throws Exception
  {
    this.active = true;
  }

  public void disconnect() {
    this.active = false;
  }

  public Object invoke(String objectName, String method, Object[] parms)
    throws Exception
  {
    // Without connect() the call fails with code 8, which is the same code dispatch uses when the
    // dispatcher is disabled.
    if (!this.active)
      throw new RpcException(8);
    Object result = dispatch(objectName, method, parms);
    // dispatch hands back a target's exception as a return value, so it is rethrown here to reach
    // the caller as a real throw.
    if ((result instanceof Exception)) {
      throw ((Exception)result);
    }
    return result;
  }
}
