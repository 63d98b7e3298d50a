package app.common;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A "vector queue" is a Vector that supports a find method and
 * a poll method (both synchronized).
 */
public class VectorQueue extends Vector {

  public synchronized Object find( Object key )
  {
    Enumeration e = elements();
    while( e.hasMoreElements() ) {
      Object candidate = e.nextElement();
      if( key.equals( candidate ) ) {
        return candidate;
      }
    }
    return null;
  }

  public synchronized Object peek()
  {
    return size() == 0?(null):firstElement();
  }

  public synchronized Object poll()
  {
    if( size() == 0 ) {
      return null;
    }
    Object ret = firstElement();
    removeElementAt( 0 );
    return ret;
  }

  public void offer( Object o )
  {
    addElement( o );
  }

}
