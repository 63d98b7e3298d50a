/*
 * Hands out blocks of ids backed by a counter row in the database, acting as a RangeSource. The
 * constructor reads the counter with strings[6]. If no counter row exists, it seeds the counter
 * and a second value with a random start. It also loads that second value into the static baseId.
 * nextRange is synchronized: it rereads the counter, advances it by blockSize, commits, and
 * returns the old value up to the new value minus one as a ByteRange. Each step acquires a
 * connection from DatabaseManager and releases it afterwards.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.calendar.ical.VCardMapper;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.WrappedException2;
import com.welrelor.util.range.ByteRange;
import com.welrelor.util.range.RangeSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Random;

public class SequenceAllocator implements RangeSource {
   /**
    * Only a cached copy: nextRange rereads the counter from the database before each use, so
    * another writer's progress is picked up.
    */
   private long lastValue;
   private int blockSize;
   private static final long MIN_BASE = 100L;
   /**
    * Static, so every instance shares it; the constructor sets it from the query in strings[11] or
    * from a fresh random value.
    */
   public static long baseId;
   private static String[] strings = new String[]{
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars(""))
   };

   public SequenceAllocator(int blockSize) throws Exception {
      boolean guard = UserAccount.loopGuard != 0;
      this.blockSize = blockSize;
      Connection connection = DatabaseManager.acquireConnection();
      Statement stmt = connection.createStatement();
      ResultSet rset = stmt.executeQuery(strings[6]);
      if (!rset.next()) {
         // Start value is 100 plus a remainder below 1000000, e.g. a remainder of 4321 gives 4421.
         baseId = MIN_BASE + Math.abs(new Random().nextLong()) % 1000000L;
         // Both seeding updates must touch a row; zero affected rows aborts with an exception
         // before anything is committed.
         if (stmt.executeUpdate(strings[12] + baseId + strings[9]) == 0) {
            throw new Exception(strings[10]);
         }

         if (stmt.executeUpdate(strings[8] + baseId + strings[9]) == 0) {
            throw new Exception(strings[13]);
         }

         this.lastValue = baseId;
         // Normally the seeded values are committed and the constructor returns here, skipping the
         // reads below.
         if (!guard) {
            stmt.close();
            connection.commit();
            DatabaseManager.releaseConnection(connection);
            return;
         }
      }

      // The counter's first column is parsed as a long; a non-numeric value throws
      // NumberFormatException.
      this.lastValue = Long.parseLong(rset.getString(1));
      rset.close();
      rset = stmt.executeQuery(strings[11]);
      if (rset.next()) {
         baseId = Long.parseLong(rset.getString(1));
      } else {
         // The counter exists but the second value does not, so only that value is seeded with a
         // fresh random start.
         baseId = MIN_BASE + Math.abs(new Random().nextLong()) % 1000000L;
         if (stmt.executeUpdate(strings[8] + baseId + strings[9]) == 0) {
            throw new Exception(strings[13]);
         }

         if (guard) {
            baseId = Long.parseLong(rset.getString(1));
         }
      }

      rset.close();
      stmt.close();
      connection.commit();
      DatabaseManager.releaseConnection(connection);
   }

   @Override
   public synchronized ByteRange nextRange() throws Exception {
      Connection connection = DatabaseManager.acquireConnection();

      try {
         Statement stmt = connection.createStatement();
         ResultSet rset = stmt.executeQuery(strings[6]);
         rset.next();
         this.lastValue = Long.parseLong(rset.getString(1));
         rset.close();
         stmt.close();
         long newValue = this.lastValue + this.blockSize;
         stmt = connection.createStatement();
         int affected = stmt.executeUpdate(strings[0] + Long.toString(newValue) + strings[1]);
         stmt.close();
         // Zero affected rows means the counter was not advanced; the exception goes to the catch
         // below, which logs it, rolls back and rethrows.
         if (affected == 0) {
            throw new Exception(strings[4]);
         }

         connection.commit();
         long minValue = this.lastValue;
         long maxValue = newValue - 1L;
         ByteRange range = new ByteRange(minValue, maxValue);
         this.lastValue = newValue;
         AbstractLogger.getInstance()
            .logMessageAt(2, strings[7] + minValue + "" + maxValue + strings[3] + Thread.currentThread().getName());
         return range;
      } catch (Throwable e) {
         Log.logMessageAndError(0, strings[2], e);

         try {
            connection.rollback();
         } catch (Throwable rollbackError) {
            Log.logMessageAndError(0, strings[5], rollbackError);
         }

         throw new WrappedException2(e);
      } finally {
         DatabaseManager.releaseConnection(connection);
      }
   }

   void setBlockSize(int blockSize) {
      if (blockSize > 0) {
         VCardMapper.throwCode(blockSize);
         if (UserAccount.loopGuard == 0) {
            return;
         }
      }

      this.blockSize = blockSize;
   }

   private static char[] splitChars(String str) {
      char[] carr = str.toCharArray();
      if (carr.length < 2) {
         carr[0] = (char)(carr[0] ^ 'y');
      }

      return carr;
   }

   /**
    * XORs each character with one of five key values chosen by its index modulo 5, then interns
    * the result.
    */
   private static String decodeChars(char[] carr) {
      int n = carr.length;

      for (int i = 0; n > i; i++) {
         carr[i] = (char)(carr[i] ^ (i % 5 == 0 ? 15 : (i % 5 == 1 ? 15 : (i % 5 == 2 ? '.' : (i % 5 == 3 ? '6' : 'y')))));
      }

      return new String(carr).intern();
   }
}
