/*
 * Serves remote calls posted over HTTP. doPost reads a header, target name, method name and
 * argument array through a filtered LoaderObjectInputStream; handleCall routes them to dispatch,
 * and the result or exception object is serialized back as the response body. dispatch forwards
 * RemoteObject services and calls plain objects by reflection. logger is never assigned here, so a
 * subclass must set it before services change or calls arrive.
 */
package app.rmi;

import com.welrelor.util.LeveledLogger;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

abstract public class ServiceServlet extends HttpServlet {

  // callers pass any of the program's own objects and java.lang/java.util/java.math values; no other class is read
  private static final ObjectInputFilter CALL_FILTER = ObjectInputFilter.Config.createFilter( "com.welrelor.**;com.valnorel.**;app.**;java.lang.*;java.util.*;java.math.*;!*" );

  private String serviceName;
  /**
   * Keys are the names matched against the request's target; values are either plain objects
   * called by reflection or RemoteObject instances that calls are forwarded to.
   */
  private HashMap services = new HashMap();
  protected LeveledLogger logger;

  public Object getService( String name )
  {
    return services.get( name );
  }

  public void removeService( String name )
  {
    logger.log( 1, "Retract an object " + name );
    services.remove( name );
  }

  public void removeRemoteObject( AuthRemoteObject obj )
  {
    removeService( obj.getPath() );
  }

  protected void setName( String name )
  {
    this.serviceName = name;
  }

  public void addService( String name, Object service )
  {
    logger.log( 2, "Export an object " + name );
    services.put( name, service );
  }

  protected void onResult( Object ret ) throws Exception
  {}

  protected void beforeInvoke( String service, String method, Object[] params ) throws Exception
  {}

  public Object dispatch( String target, String method, Object[] params ) throws Exception
  {
    Object serviceObject = getService( target );
    if( serviceObject == null ) {
      throw new Exception( "Service " + target + " is unknown" );
    }

    if( serviceObject instanceof RemoteObject ) {
      logger.log( 2, "forward to remote object" );
      return ((RemoteObject)serviceObject).invoke( method, params );
    }

    Method[] methods = serviceObject.getClass().getMethods();
    // beforeInvoke runs once, before any method is tried, and only for local services, never for
    // forwarded ones.
    beforeInvoke( target, method, params );

    for( int i = 0; i < methods.length; i++ ) {
      try {
        // Same-named overloads are tried in getMethods order: a count or type mismatch makes
        // Method.invoke throw IllegalArgumentException, which moves on to the next one, while an
        // exception from the method itself arrives wrapped in InvocationTargetException and leaves
        // dispatch.
        if( method.equals( methods[i].getName() ) ) {
          Object ret = methods[i].invoke( serviceObject, params );
          onResult( ret );
          return ret;
        }
      }
      catch( IllegalArgumentException ex ) {}
    }

    throw new Exception( "Method not found: service=" + target + ", method=" + method + " (check parameters as well)" );
  }


  public Object handleCall( String target, String method, Object[] params )
  {
    Object ret = null;
    // dispatch method
    try {
      ret = dispatch( target, method, params );
    }
    catch( Throwable ex ) {
      // The wrapper is removed so the client receives what the service method threw; every branch
      // returns the exception as the result instead of throwing it.
      if( ex instanceof InvocationTargetException ) {
        try {
          ret = reportFatal( ((InvocationTargetException)ex).getTargetException() );
        }
        catch( Throwable neverHappens ) {
          logger.log( 0, neverHappens );
        }
      }
      else if( ex instanceof IllegalArgumentException ) {
        ret = reportFatal( new Exception( "Method not found! Service=" + target + " Method=" + method + " (check arguments as well...)" ) );
      }
      else {
        ret = reportFatal( ex );
      }
    }
    return ret;
  }

  /**
   * Report expected exception in handling call (action)
   */
  protected Object reportException( Throwable ex )
  {
    logger.log( 2, ex );
    return ex;
  }

  /**
   * Report unexpected exception in handling a call (action)
   * @return the exception
   */
  protected Object reportFatal( Throwable ex )
  {
    logger.log( 0, ex );
    return ex;
  }

  protected void afterSuccess() throws Exception
  {}

  protected void readHeader( ObjectInputStream in ) throws Exception
  {}

  protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
  {
    // Read serialized request

    String method = null, target = null;
    Object ret = null, error = null;
    Object[] params = null;
    ObjectInputStream in = null;

    try {
      // turn off caching
      response.setHeader( "Cache-Control", "no-cache, no-store" );
      response.setHeader( "Pragma", "no-cache" );
      response.setHeader( "Expires", "0" );
      // tell client we will send binary data
      response.setContentType( "application/octet-stream" );

      in = new LoaderObjectInputStream( request.getInputStream() );
      // The filter has to be installed before the first read, because ObjectInputStream rejects a
      // filter change once reading has begun; it then covers every object read afterwards,
      // including any read by readHeader.
      in.setObjectInputFilter( CALL_FILTER );
      readHeader( in );
      target = in.readUTF();
      method = in.readUTF();
      params = (Object[])in.readObject();
    }
    catch( Exception ex ) {
      // reportException returns the exception itself, so ret is non-null, the call below is
      // skipped and the client receives the read error.
      ret = reportException( ex );
    }

    if( ret == null ) {
      try {
        ret = handleCall( target, method, params );
        // A void method yields null, which also counts as success here.
        if( ! ( ret instanceof Throwable ) ) {
          afterSuccess();
        }
      }
      catch( Exception ex ) {
        ret = reportFatal( ex );
      }
    }

    try {
      ObjectOutputStream out = new ObjectOutputStream( response.getOutputStream() );
      out.writeObject( ret );
      out.flush();
      out.close();
      // in is closed only after the response is written, and any failure while writing or closing
      // is just logged.
      in.close();
    }
    catch( Throwable ex ) {
      logger.log( 0, ex );
    }
  }

}
