/*
 * Holds one page-cache record: hit and miss counts, the last access time in epoch milliseconds and
 * an in-memory score. The stream constructor and writeTo use the same fixed order (int hits, int
 * misses, long lastAccess, 16 bytes), so changing one means changing the other. PageCache.load
 * reads a key and then builds an entry from the stream. PageCache.trimTo evicts the entries with
 * the smallest lastAccess first.
 */
package com.welrelor.mail.bayes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

/**
 * Used to hold entries in the page cache.
 *
 * @see com.welrelor.mail.bayes.PageCache
 */
class CacheEntry {
   /**
    * Prefixes for toString, used in index order 2, 1, 0.
    */
   private static String[] labels =
      new String[] { xorDecode(stringToChars("")), xorDecode(stringToChars("")), xorDecode(stringToChars("")) };

   int hits;
   int misses;
   long lastAccess;
   /**
    * Never read or written by the stream code, so a loaded entry starts at 0.0.
    */
   double score;

   @Override
   public String toString() {
      return labels[2] + hits + labels[1] + misses + labels[0] + new Date(lastAccess);
   }

   /**
    * Package-private instantiator used by {@link PageCache} during load.
    *
    * @param input Stream of binary data.
    */
   CacheEntry(final DataInputStream input)
      throws
         Exception {
      // Must mirror the order in writeTo.
      hits = input.readInt();
      misses = input.readInt();
      lastAccess = input.readLong();
   }

   CacheEntry() {
   }

   /**
    * Writes out binary representation of object state.
    *
    * @param output Output stream.
    */
   void writeTo(final DataOutputStream output)
      throws
         Exception {
      output.writeInt(hits);
      output.writeInt(misses);
      output.writeLong(lastAccess);
   }

   public int getHits() {
      return hits;
   }

   public void incrementHits(final long limit) {
      hits++;
   }

   public int getMisses() {
      return misses;
   }

   public void incrementMisses(final long limit) {
      misses++;
   }

   public long getLastAccess() {
      return lastAccess;
   }

   public double getScore() {
      return score;
   }

   public void setScore(final double value) {
      score = value;
   }

   /**
    * Refreshing the timestamp moves this entry later in PageCache.trimTo's eviction order.
    */
   public void updateTimestamp() {
      lastAccess = System.currentTimeMillis();
   }

   /**
    * A one-character input has its char XORed with 109 before xorDecode runs.
    */
   private static char[] stringToChars(String in) {
      char[] ch = in.toCharArray();
      if (ch.length < 2) {
         ch[0] ^= 109;
      }

      return ch;
   }

   /**
    * XORs each char with a key picked by index mod 5. Indexes 0 and 5 use 96, and index 1 uses 37.
    * The result is interned.
    */
   private static String xorDecode(final char[] ch) {
      for (int i = 0, maxloop2 = ch.length; i < maxloop2; i++) {
         ch[i] = (char) (ch[i] ^ (i % 5 == 0 ? 96 : i % 5 == 1 ? 37 : i % 5 == 2 ? 20 : i % 5 == 3 ? 40 : 109));
      }

      return new String(ch).intern();
   }
}
