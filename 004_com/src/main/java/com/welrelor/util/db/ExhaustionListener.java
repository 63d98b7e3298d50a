package com.welrelor.util.db;

/**
 * Callback invoked by ResultSetProxyHandler when the wrapped result set
 * reports that it has no more rows.
 */
public interface ExhaustionListener {
  public void onExhausted();
}
