/*
 * Persists jobs in a database table through prepared SQL statements and hands them out by group.
 * addJob inserts a row with an id, a timestamp, the group and the encoded properties, then
 * notifies the one listener registered for that group from a task scheduled on the host.
 * getNextJob rebuilds a Job from the first row its query returns for a group, and jobCompleted
 * runs a statement keyed by the job id. init must run first, since these methods use serviceHost
 * and other services reach the store through the static instance.
 */
package com.welrelor.freedom.service;

import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.Job;
import com.welrelor.freedom.common.JobListener;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.util.TaggedListCodec;
import com.welrelor.util.Task;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic persistent job queue. This stores jobs submitted to the system for future processing.
 */
public class JobQueueStore implements Service {
    static ServerContext serviceHost;
    public static JobQueueStore instance;
    public static final String queueName;
    private static final SqlStatement nextJobQuery;
    private static final NamedStatement insertJobStatement;
    private static final NamedStatement completeJobStatement;
    /**
     * Holds one listener per group, so registering again for the same group replaces the earlier
     * listener. The map is synchronized because scheduled tasks read it.
     */
    private Map listeners = Collections.synchronizedMap(new HashMap());
 
    private static String serviceName = decodeChars(encodeChars("")); //$NON-NLS-1$

    static {
        String[] strings = { decodeChars(encodeChars("")), //$NON-NLS-1$
            decodeChars(encodeChars(""))}; //$NON-NLS-1$
        queueName = strings[0];

        nextJobQuery = new SqlStatement(strings[1]);

        insertJobStatement = new NamedStatement(decodeChars(encodeChars(""))); //$NON-NLS-1$

        completeJobStatement = new NamedStatement(decodeChars(encodeChars(""))); //$NON-NLS-1$
    }

    public String getServiceName() {
        return serviceName;
    }

    public void init(ServerContext serviceHost) throws Exception {
        this.serviceHost = serviceHost;
        instance = this;
        serviceHost.registerHandler(getServiceName(), this);
    }

    public void destroy() throws Exception {
    }

    /**
     * The id is always overwritten with the host uptime. The properties are flattened into one
     * string with TaggedListCodec and inserted together with the current date.
     */
    public Job addJob(Job job) throws Exception {
        job.setId(serviceHost.getUptime());

        String properties = TaggedListCodec.putAll(null, job.getProperties());
        UpdateBinding insertJob = insertJobStatement.prepare();
        int param = 1;
        insertJob.setLong(param++, job.getId());
        insertJob.setDate(param++, new Date());
        insertJob.setString(param++, job.getGroup());
        insertJob.setString(param++, properties);
        insertJob.executeUpdate2();

        final String groupName = job.getGroup();
        // Listeners are notified in a task that is scheduled only after the insert has run, so a
        // woken worker can find the new row.
        serviceHost.scheduleTask(2, new Task() {
            public void execute() throws Exception {
                JobListener listener = (JobListener) listeners.get(groupName);
                // Groups with no registered listener are silently skipped.
                if (listener != null) {
                    listener.jobAvailable();
                }
            }
        }, false);
        return job;
    }

    /**
     * Returns null when the query yields no row for the group.
     */
    public Job getNextJob(String group) throws Exception {
        serviceHost.setState(1);
        ResultSetQuery query = nextJobQuery.prepare();
        query.setString(1, group);
        ResultSet rsJob = query.executeQuery2();
        if (rsJob.next()) {
            int column = 1;
            long id = rsJob.getLong(column++);
            // The stored date is read only to move past its column and is then discarded.
            rsJob.getDate(column++);
            // The group on the returned job comes from the row, not from the argument.
            group = rsJob.getString(column++);
            String properties = rsJob.getString(column++);

            Job result = new Job();
            result.setId(id);
            result.setGroup(group);
            result.setProperties(TaggedListCodec.toMap(properties));
            rsJob.close();
            return result;
        } else {
            return null;
        }
    }

    /**
     * Identifies the row by job id only.
     */
    public void jobCompleted(Job job) throws Exception {
        UpdateBinding complete = completeJobStatement.prepare();
        complete.setLong(1, job.getId());
        complete.executeUpdate2();
    }

    public void registerJobListener(String group, JobListener listener) {
        listeners.put(group, listener);
    }

    /**
     * Returns the string's characters unchanged, except that a single character is XORed with
     * 0x14.
     */
    private static char[] encodeChars(String string) {
        char[] cs = string.toCharArray();    
        if (cs.length < 2) {
            cs[0] = (char)(cs[0] ^ 0x14);
        }
        return cs;
    }

    /**
     * XORs each character with one of five keys picked by its index modulo 5, so index 3 uses
     * 0x48, and returns the interned result.
     */
    private static String decodeChars(char[] cs) {
        for (int i = 0, l = cs.length; i < l; i++) {
            switch (i % 5) {
            case 0: cs[i] = (char)(cs[i] ^ 0x7a);
                break;
            case 1: cs[i] = (char)(cs[i] ^ 0x74);
                break;
            case 2: cs[i] = (char)(cs[i] ^ 0x74);
                break;
            case 3: cs[i] = (char)(cs[i] ^ 0x48);
                break;
            default: cs[i] = (char)(cs[i] ^ 0x14);
            }
        }
        return new String(cs).intern();
    }
}
