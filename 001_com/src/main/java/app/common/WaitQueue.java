package app.common;

/**
 * A "wait queue" is a synchronized version of a queue
 * whose take operations wait until an element arrives.
 */
public class WaitQueue {

  private VectorQueue queue = new VectorQueue();

  public synchronized void clear()
  {
    queue.removeAllElements();
  }

  public synchronized Object takeWithTimeout( long timeout ) throws InterruptedException
  {
    boolean timerExpired = (timeout == 0);

    while( true ) {

      Object ret = queue.poll();

      if( ret != null ) {
        return ret;
      }

      if( timerExpired ) {
        // nothing arrived; return null
        return null;
      }

      if( timeout == -1 ) {
        wait();
      }
      else {
        wait( timeout );
        timerExpired = true;
      }

    }
  }


  public synchronized Object take() throws InterruptedException
  {
    while( true ) {
      Object ret = queue.poll();
      if( ret != null ) {
        return ret;
      }
      wait();
    }
  }

  public int size()
  {
    return queue.size();
  }

  /**
   * Not allowed to insert null objects
   */
  public synchronized void put( Object value )
  {
    // null is used as a return for timed out
    // operations, so we don't allow a null to
    // be inserted.
    if( value == null ) {
      throw new IllegalArgumentException( "null" );
    }
    queue.offer( value );
    notify();
  }

}
