package app.rmi;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Invokes remote methods, sending a token for authorization
 * by the server.
 */
public class AuthRemoteObject extends RemoteObject {
  protected String authToken;

  /**
   * Constructor for remote objects.
   *
   * @param endpoint URL of the remote service
   */
  public AuthRemoteObject( URL endpoint, String authToken )
  {
    super( endpoint );
    this.authToken = authToken;
  }

  public AuthRemoteObject( String endpoint, String authToken ) throws MalformedURLException
  {
    super( endpoint );
    this.authToken = authToken;
  }

  protected void writeHeader( ObjectOutputStream out ) throws Exception
  {}

  public Object invoke( String methodName, Object[] params ) throws Exception
  {
    URLConnection conn = super.endpoint.openConnection();
    conn.setDoInput( true );
    conn.setDoOutput( true );
    conn.setUseCaches( false );
    conn.setRequestProperty( "Content-type", "multipart/form-data" );

    // create RMI call
    OutputStream os = conn.getOutputStream();
    try {
      ObjectOutputStream out = new ObjectOutputStream( os );

      // the header would go before any name - value
      // pairs because it can be arbitrary data

      writeHeader( out );

      out.writeUTF( authToken );
      out.writeUTF( methodName );
      out.writeObject( params );

      out.flush();
      out.close();
    } finally {
      os.close();
    }

    // get response
    InputStream is = conn.getInputStream();
    Object ret;
    try {
      ObjectInputStream in = new LoaderObjectInputStream( is );
      ret = in.readObject();
      in.close();
    } finally {
      is.close();
    }

    // if exception mode is throw-exceptions,
    // and the return value was an exception,
    // throw it
    if( getExceptionMode() != THROW_EXCEPTIONS || ! ( ret instanceof Exception ) ) {
      return ret;
    }

    // throw the exception instead of returning it
    throw (Exception)ret;
  }

}
