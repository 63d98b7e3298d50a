/*
 * Runs calls in the same process by dispatching straight to services registered on this object,
 * with no serialization, once start has been called; before that, or after stop, invoke fails with
 * code 8.
 */
package com.welrelor.util.remote;

public class LocalConnection extends InvokerBase implements Transport {
  private boolean started;
  
  public void start()
    throws Exception
  {
    started = true;
  }
  
  public void stop()
  {
    started = false;
  }
  
  public Object invoke(String serviceName, String method, Object args[])
    throws Exception
  {
    if(!started)
      throw new RemoteException(8);
    Object result = dispatch(serviceName, method, args);
    if(result instanceof Exception)
      throw (Exception)result;
    return result;
  }

}
