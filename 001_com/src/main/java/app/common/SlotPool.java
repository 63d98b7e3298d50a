/*
 * Hands out integer slot ids from a fixed-size array of in-use flags. Every method synchronizes on
 * the pool, and release notifies one thread waiting in acquire or acquireBlocking.
 */
package app.common;

public class SlotPool {

  boolean[] slots;

  public synchronized int countInUse()
  {
    int i, count = 0;
    for( i = 0; i < slots.length; i++ ) {
      if( slots[ i ] ) {
        count++;
      }
    }
    return count;
  }

  public synchronized boolean release( int id )
  {
    if( slots[ id ] ) {
      slots[ id ] = false;
      notify();
      return true;
    }
    else {
      return false;
    }
  }

  public synchronized int acquire( long timeout )
  {
    boolean timedOut = false;
    while( true ) {
      for( int i = 0; i < slots.length; i++ ) {
        if( ! slots[ i ] ) {
          slots[i] = true;
          return i;
        }
      }
      // Only one wait is made: afterwards the array is scanned once more and -1 returned if it is
      // still full, so an interrupt or early wakeup ends the attempt; a timeout of 0 waits with no
      // limit.
      if( timedOut ) {
        return -1;
      }
      try {
        wait( timeout );
      }
      catch( InterruptedException ex ) {
      }
      timedOut = true;
    }
  }

  public synchronized int acquireBlocking()
  {
    while( true ) {
      for( int i = 0; i < slots.length; i++ ) {
        if( ! slots[ i ] ) {
          slots[i] = true;
          return i;
        }
      }
      try {
        wait();
      }
      catch( InterruptedException ex ) {
        Thread.currentThread().interrupt();
        return -1;
      }
    }
  }

  public SlotPool( int size )
  {
    slots = new boolean[size];
    for( int i = 0; i < slots.length; i++ ) {
      slots[i] = false;
    }
  }

}
