/*
 * Feeds spooled outgoing files into a queue from a background loop. Construction sets the shared
 * serverNames list from a configured host name or the local addresses, plus one fixed extra entry.
 * It then applies delivery settings, partly into static MailDeliveryTask fields, and creates the
 * queue as a Pop3Server. run first moves everything from the archive slot back to the outbox.
 * After that, once a minute it moves files from the outbox to the archive and enqueues each one,
 * up to the room left below MAX_QUEUED.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.MailQueue;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.IpAddresses;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;

class QueueDrainer extends Pop3Worker {
    private MailQueue mailStore;
    String smartHost;
    int port;
    String username;
    String password;
    String faxSuffix;
    boolean pipeOnly = true;
    String pipeCommand;
    /**
     * Static, so it is shared by every instance and replaced each time one is constructed.
     */
    static String[] serverNames;
    HashMap aliases;
    /**
     * Upper bound on queued items. Each pass only adds the difference between this and the queue's
     * pending count.
     */
    private static final int MAX_QUEUED = 2000;

    @Override
    public String threadName() {
        return strings[16];
    }

    QueueDrainer(MailServer server, TypedProperties props) throws Exception {
        super(server, props);
        String hostname = props.getStringChecked(strings[1], false);
        if (hostname == null) {
            serverNames = IpAddresses.getLocalAddresses();
            if (MailServer.breakLoops) {
                serverNames = new String[]{hostname};
            }
        } else {
            serverNames = new String[]{hostname};
        }

        // Appends one fixed entry after the resolved names, so two local addresses give an array
        // of three.
        String[] expanded = new String[serverNames.length + 1];
        System.arraycopy(serverNames, 0, expanded, 0, serverNames.length);
        expanded[expanded.length - 1] = strings[3];
        serverNames = expanded;

        applySettings(props);
        this.mailStore = new Pop3Server(strings[2], props.getInt(strings[0]));
    }

    /**
     * Writes the static MailDeliveryTask fields, so the values apply to every task, not just this
     * worker. The delay is configured in seconds and stored in milliseconds as a string, for
     * example 30 becomes "30000". Retries default to 5 and the port to 25. The password lookup's
     * second argument is true only when a username is set.
     */
    void applySettings(TypedProperties props) throws Exception {
        boolean loopFlag = MailServer.breakLoops;
        long delayMs = props.getLong(strings[5]) * 1000L;
        MailDeliveryTask.localName = Long.toString(delayMs);
        MailDeliveryTask.maxRetries = props.getIntDefault(strings[10], 5);

        this.smartHost = props.getStringChecked(strings[8], false);
        this.port = props.getIntDefault(strings[11], 25);
        this.username = props.getStringChecked(strings[9], false);
        this.password = props.getStringChecked(strings[4], this.username != null);

        // When this option is off, faxSuffix, pipeOnly and pipeCommand keep their current values,
        // and pipeOnly starts as true.
        if (props.isTrueOrDefault(strings[13], false)) {
            this.faxSuffix = props.getStringDefault(strings[15], strings[7]).toLowerCase();
            this.pipeOnly = props.isTrueOrDefault(strings[12], true);
            this.pipeCommand = props.getStringChecked(strings[14], true);
        }

        TypedProperties section = props.getSection(strings[6]);
        HashMap aliasMap = new HashMap();
        Enumeration keys = section.sortedValues();

        while (keys.hasMoreElements()) {
            // Each entry is split at its first ':' into a name and a target, so "a:b" maps a to
            // the one-element list [b]. A later entry with the same name replaces the earlier one.
            String[] parts = StringUtils.splitAtFirstIndex((String) keys.nextElement(), ':');
            Collection aliasList = new ArrayList(1);
            aliasList.add(parts[1]);
            aliasMap.put(parts[0], aliasList);
            if (loopFlag) {
                break;
            }
        }

        // The map is replaced as a whole, so calling this again discards aliases from the previous
        // settings.
        this.aliases = aliasMap;
    }

    public void run() {
        boolean loopFlag = MailServer.breakLoops;

        try {
            // Files left in the archive from an earlier pass go back to the outbox, so they are
            // picked up and enqueued again below.
            this.settings.messageStore.moveFilesTo(FileCache.DIR_ARCHIVE, FileCache.DIR_OUTBOX, -1L);
        } catch (Exception e) {
            AbstractLogger.getInstance().logErrorAt(0, e);
        }

        int capacity;
        while (true) {
            try {
                // For example, 1950 pending items leave room for 50 files this pass, and a full or
                // over-full queue skips the pass.
                capacity = MAX_QUEUED - this.mailStore.pendingCount();
                if (capacity > 0) {
                    File[] files = this.settings.messageStore.listDir(FileCache.DIR_OUTBOX, -1L);
                    int idx = 0;
                    while (idx < files.length && capacity > 0) {
                        // The file leaves the outbox before it is enqueued, so the next listing
                        // cannot return it a second time.
                        File copied = this.settings.messageStore.copyIntoDir(files[idx], FileCache.DIR_ARCHIVE);
                        ArchiveFileSource fileSource = new ArchiveFileSource(copied);
                        this.mailStore.enqueue(fileSource);
                        capacity--;
                        idx++;

                        if (loopFlag) {
                            break;
                        }
                    }
                }
            } catch (Throwable t) {
                AbstractLogger.getInstance().logErrorAt(0, t);
            }

            try {
                // Waits one minute between passes, and an interrupt only shortens the current
                // wait.
                Thread.sleep(60000L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public void flush() {
        this.mailStore.flush();
    }

    // XORs each char with a five-step repeating key
    private static String decode(char[] data) {
        int len = data.length;
        int i = 0;
        while (len > i) {
            data[i] = (char)(data[i] ^
                    ((i % 5 == 0 ? 26 :
                            (i % 5 == 1 ? 42 :
                                    (i % 5 == 2 ? 38 :
                                            (i % 5 == 3 ? 23 : 86))))));
            i++;
        }
        return new String(data).intern();
    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)(chars[0] ^ (char)86);
        }
        return chars;
    }

    private static String[] strings = new String[] {
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")),
            decode(toXorChars("")), decode(toXorChars(""))
    };
}
