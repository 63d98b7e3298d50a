/*
 * Calls a method on a remote service over HTTP: invoke serializes the method name and an argument
 * array to the endpoint's connection, skips one line of the reply, then deserializes the result
 * with LoaderObjectInputStream. The fixed-arity invoke overloads only pack their arguments into an
 * array for the array form. Whether a returned Exception is thrown or handed back depends on the
 * per-instance exception mode.
 */
package app.rmi;

import java.io.DataInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class RemoteObject implements Serializable {
  protected URL endpoint;

  /**
   * Static and read by LoaderObjectInputStream, which creates the named loader only on its first
   * fallback and keeps it, so a change made after that has no effect.
   */
  private static String classLoaderName = "galbetia.jrb.NetClassLoader";

  /**
   * Defaults to throwing; any value other than THROW_EXCEPTIONS, not only RETURN_EXCEPTIONS, makes
   * invoke return a received Exception as its result.
   */
  private int exceptionMode = THROW_EXCEPTIONS;

  public static final int RETURN_EXCEPTIONS = 1;
  public static final int THROW_EXCEPTIONS = 0;

  public Object invoke( String methodName, Object[] params ) throws Exception
  {
    URLConnection conn = endpoint.openConnection();
    conn.setDoInput( true );
    conn.setDoOutput( true );
    conn.setUseCaches( false );

    // create RMI call
    ObjectOutputStream out = new ObjectOutputStream( conn.getOutputStream() );
    Object ret;
    try {
      out.writeUTF( methodName );
      out.writeObject( params );

      // Flushing sends the whole request before the response stream is opened; the output stream
      // stays open until the reply has been read and is closed only in the outer finally.
      out.flush();

      // skip the first line of the response
      new DataInputStream( conn.getInputStream() ).readLine();

      // get response
      ObjectInputStream in = new LoaderObjectInputStream( conn.getInputStream() );
      try {
        ret = in.readObject();
      } finally {
        in.close();
      }
    } finally {
      out.close();
    }

    // if exception mode is throw-exceptions,
    // and the return value was an exception,
    // throw it
    if( exceptionMode == THROW_EXCEPTIONS && ret instanceof Exception ) {
      // Only Exception subclasses are thrown; a returned Error or other Throwable comes back as an
      // ordinary result.
      throw (Exception)ret;
    }

    return ret;
  }

  public Object invoke( String methodName, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8 ) throws Exception
  {
    Object[] params = new Object[8];
    params[0] = p1;
    params[1] = p2;
    params[2] = p3;
    params[3] = p4;
    params[4] = p5;
    params[5] = p6;
    params[6] = p7;
    params[7] = p8;
    return invoke( methodName, params );
  }

  public Object invoke( String methodName, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7 ) throws Exception
  {
    Object[] params = new Object[7];
    params[0] = p1;
    params[1] = p2;
    params[2] = p3;
    params[3] = p4;
    params[4] = p5;
    params[5] = p6;
    params[6] = p7;
    return invoke( methodName, params );
  }

  public Object invoke( String methodName, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6 ) throws Exception
  {
    Object[] params = new Object[6];
    params[0] = p1;
    params[1] = p2;
    params[2] = p3;
    params[3] = p4;
    params[4] = p5;
    params[5] = p6;
    return invoke( methodName, params );
  }

  public Object invoke( String methodName, Object p1, Object p2, Object p3, Object p4, Object p5 ) throws Exception
  {
    Object[] params = new Object[5];
    params[0] = p1;
    params[1] = p2;
    params[2] = p3;
    params[3] = p4;
    params[4] = p5;
    return invoke( methodName, params );
  }

  public Object invoke( String methodName, Object p1, Object p2, Object p3, Object p4 ) throws Exception
  {
    Object[] params = new Object[4];
    params[0] = p1;
    params[1] = p2;
    params[2] = p3;
    params[3] = p4;
    return invoke( methodName, params );
  }

  public Object invoke( String methodName, Object p1, Object p2, Object p3 ) throws Exception
  {
    Object[] params = new Object[3];
    params[0] = p1;
    params[1] = p2;
    params[2] = p3;
    return invoke( methodName, params );
  }

  public Object invoke( String methodName, Object p1, Object p2 ) throws Exception
  {
    Object[] params = new Object[2];
    params[0] = p1;
    params[1] = p2;
    return invoke( methodName, params );
  }

  public Object invoke( String methodName, Object p1 ) throws Exception
  {
    Object[] params = new Object[1];
    params[0] = p1;
    return invoke( methodName, params );
  }

  public Object invoke( String methodName ) throws Exception
  {
    // An empty array rather than null is sent, so a zero-argument call still writes an array.
    Object[] params = new Object[0];
    return invoke( methodName, params );
  }

  public String getPath()
  {
    String file = endpoint.getFile();
    return file.startsWith( "/" ) ? file.substring(1) : file;
  }

  public int getPort()
  {
    return endpoint.getPort();
  }

  public String getHost()
  {
    return endpoint.getHost();
  }

  public String toString()
  {
    return endpoint.toString();
  }
  /**
   * Constructor for remote objects.
   *
   * @param endpoint URL of the remote service; "http://" is prepended
   *                 when no http or https scheme is given
   */
  public RemoteObject( String endpoint ) throws MalformedURLException
  {
    if( !endpoint.startsWith( "http://" ) && !endpoint.startsWith( "https://" ) ) {
      endpoint = "http://" + endpoint;
    }
    this.endpoint = new URL( endpoint );
  }

  public RemoteObject( URL endpoint )
  {
    this.endpoint = endpoint;
  }

  public static void setClassLoaderName( String name )
  {
    classLoaderName = name;
  }

  public static String getClassLoaderName()
  {
    return classLoaderName;
  }

  public int getExceptionMode()
  {
    return exceptionMode;
  }

  public void setExceptionMode( int mode )
  {
    exceptionMode = mode;
  }

}
