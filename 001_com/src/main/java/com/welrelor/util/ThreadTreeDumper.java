package com.welrelor.util;

/**
 * Utility class for producing text dumps of thread trees.
 */
public class ThreadTreeDumper {

    /**
     * Return a string representation of the thread tree,
     * starting from the root thread group.
     * @return String of the thread tree.
     */
    public static String dumpThreads() {
        StringBuffer buf = new StringBuffer();
        ThreadGroup gs;
        gs = Thread.currentThread().getThreadGroup();
        // Climbs to the root group so the dump covers every thread group.
        while (gs.getParent() != null)
            gs = gs.getParent();
        appendGroup(0, gs, buf);
        return buf.toString();
    }

    /**
     * Append a ThreadGroup representation to a StringBuffer.
     * @param indent    Indentation level.
     * @param group     ThreadGroup to be appended.
     * @param buf       Buffer to which the ThreadGroup is appended.
     */
    private static void appendGroup(int indent, ThreadGroup group,
            StringBuffer buf) {
        appendIndent(indent, buf);
        buf.append("+ " + group.getName());
        if (group.isDaemon())
            buf.append(" [D]");
        int count = group.activeGroupCount();
        // Active counts are estimates; the doubled array leaves room for groups started in
        // between. Unused slots stay null.
        ThreadGroup[] groups = new ThreadGroup[count * 2];
        // Non-recursive enumeration; the recursion into appendGroup nests the output.
        group.enumerate(groups, false);
        for (int i = 0; i < count * 2; ++i) {
            if (groups[i] != null)
                appendGroup(indent + 1, groups[i], buf);
        }
        count = group.activeCount();
        Thread[] threads = new Thread[count * 2];
        group.enumerate(threads, false);
        for (int i = 0; i < count * 2; ++i)
            if (threads[i] != null) {
                appendThread(indent + 1, threads[i], buf);
            }
    }

    private static void appendThread(int indent, Thread t,
            StringBuffer buf) {
        appendIndent(indent, buf);
        buf.append(t.getName());
        if (t.isDaemon())
            buf.append(" [D]");
    }

    private static void appendIndent(int indent, StringBuffer buf) {
        // A line break precedes every entry except the root, so the result has no trailing
        // newline.
        if (indent > 0)
            buf.append('\n');
        for (int i = 0; i < indent; ++i) {
            buf.append("    ");
        }
    }
}
