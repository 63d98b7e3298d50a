package app.common;

/**
 * An instance of OwnerLock can be locked by a single thread;
 * the thread is then said to own the lock.
 */
public class OwnerLock {
  private Thread owner;

  public OwnerLock()
  {
  }

  public boolean isOwnedByCurrentThread()
  {
    return Thread.currentThread() == owner;
  }

  /**
   * Locks OwnerLock for the current thread.
   * Further calls by the owning thread return at once;
   * a single unlock call releases the lock.
   */
  public void lock()
  {
    if( ! isOwnedByCurrentThread() ) {
      acquireOwner();
    }
  }

  /**
   * Unlocks OwnerLock if locked by the current thread.
   */
  public void unlock()
  {
    if( isOwnedByCurrentThread() ) {
      releaseOwner();
    }
  }

  private synchronized void releaseOwner()
  {
    owner = null;
    notify();
  }

  private synchronized void acquireOwner()
  {
    boolean interrupted = false;
    while( owner != null ) {
      try {
        wait();
      }
      catch( InterruptedException e ) {
        interrupted = true;
      }
    }
    owner = Thread.currentThread();
    if( interrupted ) {
      Thread.currentThread().interrupt();
    }
  }
}
