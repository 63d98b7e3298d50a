/*
 * Runs as a repeating timer job: it reads a retention period in days from the host's config store,
 * logs it, runs one update bound to the resulting cutoff time and then calls host.shutdown(). Any
 * failure leads to host.restart() and error logging instead. It reads service.host, so the owning
 * SyncMetaService must already be initialized.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.util.TimerTask;

class CleanupTask extends TimerTask {

  private final SyncMetaService service;

  private static String[] strings = new String[] {
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
      fromXorChars(toXorChars("")),
  };


  CleanupTask(SyncMetaService service) {
    this.service = service;
  }

  public void run() {
    try {
      service.host.setState(2);

      // The setting is read in days and defaults to 90 when absent.
      long ttl = service.host.getConfigStore().getLongDefault(
          strings[3],
          90l);
      service.host.getRegistry().logMessage(
          153,
          strings[2]
              + ttl
              + strings[4]);
      // Every factor is long, so 90 days becomes 90 × 86,400,000 = 7,776,000,000 ms with no int
      // overflow.
      long before = System.currentTimeMillis() - ttl * 1000l * 60l * 60l * 24l;

      SimpleUpdate su = new SimpleUpdate(strings[1]);
      RowCounter rc = su.prepare();
      rc.setLongAt(1, before);
      rc.rowCount();

      service.host.shutdown();
    } catch (Throwable e) {
      // A failed restart is logged on its own, and the original error is logged after it either
      // way.
      try {
        service.host.restart();
      } catch (Throwable e1) {
        service.host.getRegistry().logErrorAt(0, e1);
      }
      service.host.getRegistry()
          .logErrorMessageAt(0, strings[0], e);
    }
  }

  private static char[] toXorChars(String src) {
    char[] arr = src.toCharArray();
    if (arr.length < 2) {
      arr[0] ^= 0x3c;
    }
    return arr;
  }

  /**
   * Each character is XORed with a key that repeats every five positions (26, 33, 113, 49, 60),
   * and the result is interned.
   */
  private static String fromXorChars(char[] arr) {
    for (int i = 0; i < arr.length; i++) {
      char c = arr[i];
      int j = i % 5;
      switch (j) {
        case 0:
          c ^= 26;
          break;
        case 1:
          c ^= 33;
          break;
        case 2:
          c ^= 113;
          break;
        case 3:
          c ^= 49;
          break;
        default:
          c ^= 60;
      }
      arr[i] = c;
    }
    return new String(arr).intern();
  }
}
