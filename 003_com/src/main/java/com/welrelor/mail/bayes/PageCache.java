package com.welrelor.mail.bayes;

import com.welrelor.oldutil.TNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * <code>PageCache</code> is a <code>HashMap</code> which associates
 * {@link CacheEntry} values with string keys and keeps hit, miss and
 * eviction counters.
 */
public class PageCache extends HashMap {
   private long hits;
   private long misses;
   private long evictions;

   private static final int FORMAT_VERSION = 2;
   private static String errorPrefix = xorDecode(stringToChars(""));

   /**
    * Writes the counters and all entries to the stream.
    *
    * @param output Supplied output stream.
    *
    * @throws Exception Thrown if an error occurs.
    */
   public void save(final OutputStream output)
      throws
         Exception {
      final boolean testRun = ModelStore.testMode;
      final BufferedOutputStream out = new BufferedOutputStream(output);
      final DataOutputStream op = new DataOutputStream(out);

      op.writeInt(FORMAT_VERSION);
      op.writeLong(hits);
      op.writeLong(misses);
      op.writeLong(evictions);

      for (final Iterator it = entrySet().iterator(); it.hasNext();) {
         final Map.Entry e = (Map.Entry) it.next();
         final String key = (String) e.getKey();
         final CacheEntry entry = (CacheEntry) e.getValue();
         op.writeUTF(key);
         entry.writeTo(op);
         if (testRun) {
            break;
         }
      }

      op.flush();

      if (TNode.enabled) {
         ModelStore.testMode = !testRun;
      }
   }

   /**
    * Reads the counters and entries written by {@link #save}.
    *
    * @param input Supplied input stream.
    *
    * @throws Exception Thrown if the format version does not match or reading fails.
    */
   public void load(final InputStream input)
      throws
         Exception {
      final BufferedInputStream in = new BufferedInputStream(input);
      final DataInputStream ip = new DataInputStream(in);

      final int version = ip.readInt();
      if (version != FORMAT_VERSION) {
         throw new Exception(errorPrefix + version);
      }

      hits = ip.readLong();
      misses = ip.readLong();
      evictions = ip.readLong();

      while (ip.available() > 0) {
         try {
            final String key = ip.readUTF().toLowerCase();

            final CacheEntry entry = new CacheEntry(ip);
            // only keys of 4 to 8 characters are kept
            if (key.length() <= 8 && key.length() >= 4) {
               super.put(key, entry);
            }
         } catch (final EOFException err) {
            break;
         }
      }
   }

   /**
    * Sorts the cache and removes old entries. Sort comparator uses
    * {@link CacheEntry#lastAccess}.
    *
    * @param size Maximum number of elements.
    */
   public void trimTo(final int size) {
      final boolean testRun = ModelStore.testMode;
      long toRemove = size() - size;
      if (toRemove > 0L) {
         final TreeSet entrySet = new TreeSet(new TimestampComparator());
         entrySet.addAll(entrySet());

         Map.Entry entry;
         for (final Iterator it = entrySet.iterator(); toRemove > 0L && it.hasNext();) {
            entry = (Map.Entry) it.next();
            remove(entry.getKey());
            toRemove--;

            if (testRun) {
               break;
            }
         }
      }
   }

   public long getHits() {
      return this.hits;
   }

   public void incrementHits() {
      this.hits++;
   }

   public void incrementMisses() {
      this.misses++;
   }

   public void incrementEvictions() {
      this.evictions++;
   }

   public long getMisses() {
      return this.misses;
   }

   public long getEvictions() {
      return this.evictions;
   }

   /**
    * Orders map entries by the last access time of their values.
    */
   private class TimestampComparator
      implements
         Comparator {
      /**
       * @see java.util.Comparator#compare(java.lang.Object,
       *      java.lang.Object)
       */
      public int compare(final Object obj, final Object ob2) {
         final Map.Entry e1 = (Map.Entry) obj;
         final Map.Entry e2 = (Map.Entry) ob2;
         final CacheEntry ent1 = (CacheEntry) e1.getValue();
         final CacheEntry ent2 = (CacheEntry) e2.getValue();

         int ret = Long.compare(ent1.lastAccess, ent2.lastAccess);
         if (ret == 0) {
            ret = Integer.compare(ent1.hashCode(), ent2.hashCode());
         }

         return ret;
      }
   }

   private static char[] stringToChars(String in) {
      char[] ch = in.toCharArray();
      if (ch.length < 2) {
         ch[0] ^= 111;
      }

      return ch;
   }

   private static String xorDecode(final char[] ch) {
      for (int i = 0, maxloop2 = ch.length; i < maxloop2; i++) {
         ch[i] =
            (char) (ch[i] ^
               (i % 5 == 0 ? 50 : i % 5 == 1 ? 63 : i % 5 == 2 ? 14 : i % 5 == 3 ? 80 : 111));
      }

      return new String(ch).intern();
   }
}
