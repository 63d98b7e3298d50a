/*
 * Takes TimestampedFile events from its MailQueue and passes each file, with the shared
 * StorageConfig, to a SpoolFileMailer. If level 141 is loggable, it then logs the file name and
 * the time since the file's timestamp in fractional seconds. It follows the same flow as
 * AccountFetchHandler, differing only in the processor used, the order of the message fragments
 * and in keeping the fraction of a second.
 */
package com.welrelor.freedom.cache;

import com.welrelor.mail.ConsumerThread;
import com.welrelor.mail.Event2;
import com.welrelor.mail.MailQueue;
import com.welrelor.util.AbstractLogger;

public class AccountTimedFetchHandler extends ConsumerThread {

    private StorageConfig group;

    /**
     * Fragments built once at class load through toChars and decode. The message joins index 1,
     * the file name, index 0, the duration and index 2.
     */
    private static String[] messages = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };

    public AccountTimedFetchHandler(MailQueue queue, StorageConfig config) {
        super(queue);
        this.group = config;
    }

    @Override
    public int getTaskType() {
        return 141;
    }

    @Override
    public void process(Event2 event) throws Throwable {

        TimestampedFile timedFile = (TimestampedFile) event;

        // Logging sits in finally, so it runs even when SpoolFileMailer throws, and the exception
        // is rethrown afterwards.
        try {
            new SpoolFileMailer(timedFile.getFile(), group).process();
        } finally {

            if (AbstractLogger.getInstance().isLoggable(141)) {

                long now = System.currentTimeMillis();
                // Float division keeps the fraction: 2500 ms since the timestamp logs as 2.5.
                float duration = (float) (now - timedFile.getTimestamp()) / 1000F;

                AbstractLogger.getInstance().logMessageAt(141, messages[1] + timedFile.getFile().getName() + messages[0] + duration + messages[2]);
            }
        }
    }

    /**
     * A one-character input has its character XORed with 'v', and longer input passes through
     * unchanged.
     */
    private static char[] toChars(String input) {

        char[] chars = input.toCharArray();

        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 'v');
        }

        return chars;
    }

    /**
     * Each character is XORed in place with a key picked by its index modulo 5, so index 5 reuses
     * the key of index 0. The result is interned.
     */
    private static String decode(char[] input) {

        for (int ii = 0, iL = input.length; ii < iL; ii++) {
            int key;
            switch (ii % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 118;
                    break;
            }
            input[ii] = (char) (input[ii] ^ key);
        }

        return new String(input).intern();
    }
}
