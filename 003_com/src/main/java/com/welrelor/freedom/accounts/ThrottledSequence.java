/*
 * Wraps an id sequence and checks a stored date setting every 100th call before handing out a
 * value. The constructor reads three ints from a configuration section. It chains a
 * SequenceAllocator that claims blocks from the database, a ChunkedRangeSource that splits those
 * blocks into chunks, and a RoundRobinSequence over several streams. That sequence answers next
 * and peek. next counts calls and, on the check, fails with ErrorCodeException once the current
 * date is no longer before the configured date.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.context2.TreeRegistry;
import com.welrelor.freedom.calendar.ical.DateValue;
import com.welrelor.freedom.calendar.ical.ErrorCodeException;
import com.welrelor.freedom.calendar.ical.PatternDateFormat;
import com.welrelor.freedom.service.AntispamService;
import com.welrelor.util.Log;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.range.ChunkedRangeSource;
import com.welrelor.util.range.RoundRobinSequence;
import com.welrelor.util.range.SequenceSource;

public class ThrottledSequence implements SequenceSource {
   SequenceSource source;
   SequenceAllocator counter;
   public static final int CHECK_INTERVAL = 100;
   /**
    * Calls since the last check; reset to 0 only after a check passes and a value is returned.
    */
   private int callCount;
   private static String[] strings = new String[]{
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars(""))
   };

   public ThrottledSequence(TypedProperties configuration) throws Exception {
      // The three ints size the chain: blockSize for each database claim, chunkSize for the pieces
      // cut from it, and numStreams for the round-robin.
      TypedProperties section = configuration.getSection(strings[0]);
      int blockSize = section.getInt(strings[2]);
      int chunkSize = section.getInt(strings[1]);
      int numStreams = section.getInt(strings[3]);
      this.counter = new SequenceAllocator(blockSize);
      ChunkedRangeSource chunkedSource = new ChunkedRangeSource(chunkSize, this.counter);
      this.source = new RoundRobinSequence(chunkedSource, numStreams);
   }

   @Override
   public long next() throws Exception {
      // every 100th call checks the configured settings before handing out a value
      if (++this.callCount >= 100) {
         String setting = RuntimeState.getStore().getSettings();
         long latencyValue = ((TreeRegistry)RuntimeState.getService().getDatumProvider()).readLimitSetting();
         // With no setting and an even, nonzero readLimitSetting value, callCount is stepped back
         // to 99 and next recurses, which raises it to 100 and repeats the check.
         if (setting == null) {
            if (latencyValue % 2L == 0L && latencyValue != 0L) {
               this.callCount--;
               return this.next();
            }
         } else if (!new DateValue().isBefore(PatternDateFormat.create().parse(setting))) {
            if (AntispamService.featureEnabled) {
               Log.logLevel(-1, strings[7]);
               throw new ErrorCodeException(strings[5]);
            }

            throw new ErrorCodeException(strings[6] + setting + strings[4]);
         }

         long val = this.source.next();
         this.callCount = 0;
         return val;
      }

      return this.source.next();
   }

   @Override
   public long peek() throws Exception {
      // peek neither counts calls nor runs the check.
      return this.source.peek();
   }

   private static char[] splitChars(String str) {
      char[] carr = str.toCharArray();
      if (carr.length < 2) {
         carr[0] = (char)(carr[0] ^ 'S');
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
         carr[i] = (char)(carr[i] ^ (i % 5 == 0 ? '*' : (i % 5 == 1 ? 6 : (i % 5 == 2 ? '*' : (i % 5 == 3 ? 'T' : 'S')))));
      }

      return new String(carr).intern();
   }
}
