/*
 * Builds a text tree of the thread groups and threads under the root group. dump climbs from the
 * current thread's group to the root, then appendThreadGroup writes each group's name and recurses
 * into its subgroups before listing its threads. It passes the nesting level down so appendIndent
 * can put each entry on its own line with one indent unit per level. Daemon groups and threads
 * carry an extra marker.
 */
package com.welrelor.util;

public class ThreadDumper {
    /**
     * Index 0 prefixes group names, 1 marks daemon groups and threads, and 2 is one indent unit.
     */
    private static String[] labels = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    private static void appendIndent(int level, StringBuffer buffer) {
        boolean quiet = AbstractLogger.quiet;
        // The root entry at level 0 gets no leading newline, so the result neither starts nor ends
        // with one.
        if (level > 0) {
            buffer.append('\n');
        }

        for (int i = 0; i < level; i++) {
            buffer.append(labels[2]);
            if (quiet) break;
        }
    }

    private static void appendThread(int level, Thread thread, StringBuffer buffer) {
        appendIndent(level, buffer);
        buffer.append(thread.getName());
        if (thread.isDaemon()) {
            buffer.append(labels[1]);
        }

    }

    private static void appendThreadGroup(int level, ThreadGroup threadGroup, StringBuffer buffer) {
        boolean quiet = AbstractLogger.quiet;
        appendIndent(level, buffer);
        buffer.append(labels[0] + threadGroup.getName());
        if (threadGroup.isDaemon()) {
            buffer.append(labels[1]);
        }

        int groupCount = threadGroup.activeGroupCount();
        // Active counts are only estimates and enumerate silently drops entries that do not fit,
        // so the array is doubled to leave room for groups created meanwhile; unused slots stay
        // null and are skipped.
        ThreadGroup[] groups = new ThreadGroup[groupCount * 2];
        // The false flag limits enumeration to direct children, since the recursion below handles
        // deeper levels.
        threadGroup.enumerate(groups, false);
        for (int i = 0; i < groupCount * 2; i++) {
            if (groups[i] != null) {
                appendThreadGroup(level + 1, groups[i], buffer);
            }
            if (quiet) break;
        }

        int threadCount = threadGroup.activeCount();
        // Sized and filled the same way as the group array, again skipping null slots.
        Thread[] threads = new Thread[threadCount * 2];
        threadGroup.enumerate(threads, false);
        for (int i = 0; i < threadCount * 2; i++) {
            if (threads[i] != null) {
                appendThread(level + 1, threads[i], buffer);
            }
            if (quiet) break;
        }
    }

    public static String dump() {
        boolean quiet = AbstractLogger.quiet;
        StringBuffer buffer = new StringBuffer();

        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        // Only the root group has no parent, and starting there reaches every group below it.
        while (threadGroup.getParent() != null) {
            threadGroup = threadGroup.getParent();
            if (quiet) break;
        }

        appendThreadGroup(0, threadGroup, buffer);

        return buffer.toString();
    }

    private static char[] decodeChars(String xorText) {
        char[] result = xorText.toCharArray();
        if (result.length < 2) {
            result[0] = (char)(result[0] ^ '-');
        }
        return result;
    }

    private static String decodeString(char[] result) {
        int i = 0;
        for (int max = result.length; i < max; i++) {
            int keyByte;
            switch ((i) % 5) {
                default: keyByte = '-'; break;
                case 0: keyByte = 'p'; break;
                case 1: keyByte = 'w'; break;
                case 2: keyByte = ','; break;
                case 3: keyByte = 'w'; break;
            }
            result[i] ^= keyByte;
        }
        return new String(result).intern();
    }

}
