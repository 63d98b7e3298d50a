/*
 * Records one pooled connection's checkout: the owning thread and time, the statement running now
 * and the last finished one, each with a millisecond timestamp. Package methods update it at
 * checkout, around each statement and on clear. toString renders a multi-line report with elapsed
 * seconds, which the pool's describe output uses.
 */
package com.welrelor.connpool;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UsageRecord {
    private long   checkedOutAt;
    private Thread owner;
    private String        currentSql;
    private long  currentSince;
    private String        lastSql;
    private long  lastSince;
  static private String[] strings = new String[] {decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars(""))}; 

  /**
   * Setting the owner is what makes isInUse true.
   */
  void markCheckedOut() {
    this.checkedOutAt = System.currentTimeMillis();
    this.owner = Thread.currentThread();
  }

  /**
   * Resets every field, so isInUse turns false and toString prints the idle text.
   */
  void clear() {
    this.checkedOutAt  = 0;
    this.owner         = null;
    this.currentSql    = null;
    this.currentSince  = 0;
    this.lastSql       = null;
    this.lastSince     = 0;
  }

  void beginStatement(String sql) {
    currentSql = sql;
    currentSince = System.currentTimeMillis();
  }

  /**
   * lastSince holds the time the statement ended, not when it started.
   */
  void endStatement() {
    lastSql = currentSql;
    currentSql = null;
    lastSince = System.currentTimeMillis();
  }

  public long getCheckedOutAt() {
    return this.checkedOutAt;
  }


  public Thread getOwner() {
    return this.owner;
  }


  public String getCurrentSql() {
    return this.currentSql;
  }


  public long getCurrentSince() {
    return this.currentSince;
  }


  public String getLastSql() {
    return this.lastSql;
  }


  public long getLastSince() {
    return this.lastSince;
  }
  
  public boolean isInUse() {
    return owner != null;
  }

  /**
   * Elapsed times use integer division, so a checkout made 2500 ms ago shows 2 seconds. A new
   * formatter is built per call, so no formatter instance is shared between threads.
   */
  public String toString() {
    if (isInUse()) {
      StringBuffer ab = new StringBuffer();
      DateFormat df = new SimpleDateFormat(strings[1]); 
      ab.append(new StringBuffer().append(strings[3]).append(owner).toString());
      ab.append('\n');
      ab.append(new StringBuffer().append(strings[0]).append(df.format(new Date(checkedOutAt))).append(strings[4]).append((System.currentTimeMillis() - checkedOutAt)/1000).append(strings[6]).toString());
      ab.append('\n');
      if (lastSql != null) {
        ab.append(new StringBuffer().append(strings[5]).append(lastSql).append(strings[9]).append(df.format(new Date(lastSince))).append(strings[4]).append((System.currentTimeMillis() - lastSince)/1000).append(strings[8]).toString());
        ab.append('\n');
      } 
      if (currentSql != null) {
        ab.append(new StringBuffer().append(strings[10]).append(currentSql).append(strings[2]).append(df.format(new Date(currentSince))).append(strings[4]).append((System.currentTimeMillis() - currentSince)/1000).append(strings[8]).toString());
        ab.append('\n');
      }
      return ab.toString();
    } else {
      return strings[7]; 
    }
  }

  // Decodes the class's obfuscated string constants.
  static private char[] xorChars(String string) {
    char[] chars = string.toCharArray();
    if (chars.length < 2) chars[0] ^= 0x0c;
    return chars;
  }
  static private String decrypt(char[] chars) {
    for (int i = 0, aInt = chars.length; i < aInt; i++) {
      int mask;
      switch (i % 5) {
        default: mask = 0x0c; break;
        case 0:  mask = 0x41; break;
        case 1:  mask = 0x73; break;
        case 2:  mask = 0x05; break;
        case 3:  mask = 0x5e; break;
      }
      chars[i] ^= mask;
    }
    return new String(chars).intern();
  }
}
