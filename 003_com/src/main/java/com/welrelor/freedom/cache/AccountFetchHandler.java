/*
 * Takes queued events as timestamped files and hands each file, with the shared StorageConfig, to
 * a FileMailSource for processing. Afterwards it logs the file name and how long ago the file was
 * timestamped, in whole seconds, at level 141. The ConsumerThread superclass binds the handler to
 * its MailQueue and calls process for each event. Every event must be a TimestampedFile, or the
 * cast in process throws.
 */
package com.welrelor.freedom.cache;

import com.welrelor.mail.ConsumerThread;
import com.welrelor.mail.Event2;
import com.welrelor.mail.MailQueue;
import com.welrelor.util.AbstractLogger;

public class AccountFetchHandler extends ConsumerThread {

    StorageConfig group;

    /**
     * Three log-message fragments, each built once at class load by passing its literal through
     * toChars and then decode. The message joins index 1, the file name, index 2, the duration and
     * index 0, in that order.
     */
    private static String[] messages = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };

    public AccountFetchHandler(MailQueue queue, StorageConfig config) {
        super(queue);
        this.group = config;
    }

    @Override
    public int getTaskType() {
        // Returns 141, the same number process uses as the level it checks and logs at.
        return 141;
    }

    @Override
    public void process(Event2 event) throws Throwable {

        TimestampedFile timedFile = (TimestampedFile) event;

        // The finally block logs the timing even when FileMailSource throws, and the exception
        // still propagates after logging.
        try {
            new FileMailSource(timedFile.getFile(), group).process();
        } finally {

            if (AbstractLogger.getInstance().isLoggable(141)) {

                long now = System.currentTimeMillis();
                // Integer division truncates, so 2999 ms since the file's timestamp is reported as
                // 2.
                long duration = (now - timedFile.getTimestamp()) / 1000;

                AbstractLogger.getInstance().logMessageAt(141, messages[1] + timedFile.getFile().getName() + messages[2] + duration + messages[0]);
            }
        }
    }

    /**
     * A one-character input has its character XORed with 'h' before decode runs, and longer input
     * is returned unchanged.
     */
    private static char[] toChars(String input) {

        char[] chars = input.toCharArray();

        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 'h');
        }

        return chars;
    }

    /**
     * Each character is XORed in place with a key chosen by its position modulo 5, so position 6
     * uses the same key as position 1. The result is interned.
     */
    private static String decode(char[] input) {

        for (int ii = 0, iL = input.length; ii < iL; ii++) {
            int key;
            switch (ii % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 104;
                    break;
            }
            input[ii] = (char) (input[ii] ^ key);
        }

        return new String(input).intern();
    }
}
