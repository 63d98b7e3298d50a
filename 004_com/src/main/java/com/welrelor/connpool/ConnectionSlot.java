/*
 * Wraps a PersistentObject as a Persistable by forwarding persist and save to the delegate. It
 * also carries a use count and a generation number that only their setters change.
 */
package com.welrelor.connpool;

import com.welrelor.db.PersistentObject;
import com.welrelor.db.Persistable;

import java.sql.Connection;

public class ConnectionSlot implements Persistable {
  private int useCount;
  private int generation;
  private PersistentObject delegate;

  /**
   * A null delegate is accepted here but makes persist and save fail.
   */
  ConnectionSlot(PersistentObject delegate) {
      setDelegate(delegate);
  }

  public void persist(Connection connection) throws Exception {
      delegate.persist(connection);
  }

  public void save() throws Exception {
      delegate.save();
  }

  public int getUseCount() {
    return useCount;
  }

  public void setUseCount(int anUseCount) {
    useCount = anUseCount;
  }

  public int getGeneration() {
    return generation;
  }

  public void setGeneration(int aGeneration) {
    generation = aGeneration;
  }

  public PersistentObject getDelegate() {
    return delegate;
  }

  public void setDelegate(PersistentObject aDelegate) {
    delegate = aDelegate;
  }
}
