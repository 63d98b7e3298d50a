package app.rmi;

/**
 * Simple debug logging to standard output, printed only
 * when enabled.
 */
public class Log {
  public static boolean enabled = false;

  public static void log( String msg )
  {
    if( enabled ) {
      System.out.println( msg );
    }
  }
}
