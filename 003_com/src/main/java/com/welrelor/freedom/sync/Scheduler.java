/*
 * Defers per-message database updates: getOrCreateTask looks up a pending Task by message id and,
 * when none is found, creates one and hands it to DatabaseManager.executeTask. When a Task runs,
 * it writes its mode and retry count for that message through the shared prepared statement and
 * then resumes the database queue. Text for the statement, the log prefix and the messages is
 * decoded once during class initialisation.
 */
package com.welrelor.freedom.sync;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.WrappedException2;

import java.util.HashMap;

public class Scheduler
{
    /**
     * The singleton is constructed before dbHelper and logPrefix are assigned, which works because
     * construction only builds the pending map.
     */
    private static Scheduler instance = new Scheduler();
    private static NamedStatement dbHelper = new NamedStatement(xorDecode(xorChars("")));
    private HashMap pending = new HashMap();
    private static String logPrefix = xorDecode(xorChars(""));
    
    /**
     * Synchronized so concurrent callers see a consistent pending map; any failure, including one
     * from executeTask, is rethrown wrapped in WrappedException2.
     */
    private synchronized Task getOrCreateTask(long id) {
        try {
            Long key = new Long(id);
            Task task = (Task) pending.get(key);
            
            if (task == null) {
                Log.logLevel(4, logPrefix + id);
                task = new Task(id);
                
                DatabaseManager.executeTask(2, task, false);
            }
            
            return task;
        } catch (Exception e) {
            throw new WrappedException2(e);
        }
    }
    
    private class Task implements Runnable
    {
        private long messageId;
        private int mode;
        private int retries;
        
        Task(long id) throws Exception 
        {
            this.messageId = id;
        }
        
        public void run()
        {
            try {
                // A task with both counters at zero writes nothing and leaves the queue untouched.
                if (mode != 0 || retries != 0) {
                    Log.logLevel(4, strings[3] + messageId + 
                    strings[2] + mode + strings[1] + retries);
                    // Parameters are bound by position, 1 mode, 2 retries and 3 message id, so the
                    // statement text must use that order.
                    UpdateBinding binding = dbHelper.prepare();
                    binding.setInt(1, mode);
                    binding.setInt(2, retries);
                    binding.setLong(3, messageId);
                    binding.executeUpdate2();
                    
                    DatabaseManager.resumeQueue();
                }
            }
            catch (Throwable t) {
                // Any Throwable is logged with the message id and swallowed, so a failed update
                // never propagates out of run.
                AbstractLogger.getInstance().logErrorMessageAt(0, strings[0] + messageId, t);
            }
        }
        
        private static char[] xorChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) chars[0] ^= 0x2e;
            return chars;
        }
        
        /**
         * Each character is XORed with a key picked by its index mod 5, so index 7 uses the key
         * for remainder 2, and the result is interned.
         */
        private static String xorDecode(char[] chars) {
            for (int i = 0, len = chars.length; i < len; i++) {
                int mod = 0;
                switch (i % 5) {
                    case 0: mod = 0x4d; break;
                    case 1: mod = 0x3a; break;
                    case 2: mod = 0x72; break;
                    case 3: mod = 0x51; break;
                    default: mod = 0x2e; break;
                }
                chars[i] ^= mod;
            }
            return (new String(chars)).intern();
        }
        
        private static String[] strings = {
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars(""))
        };
    }
    
    /* string constants are kept XOR-encoded and decoded when the class loads */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x2d;
        return chars;
    }
    
    /**
     * Uses the same scheme as the Task copy but with its own five keys; for example, index 6 takes
     * remainder 1 and key 0x5a.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            int mod = 0;
            switch (i % 5) {
                case 0: mod = 0x33; break;
                case 1: mod = 0x5a; break;
                case 2: mod = 0x03; break;
                case 3: mod = 0x46; break;
                default: mod = 0x2d; break;
            }
            chars[i] ^= mod;
        }
        return (new String(chars)).intern();
    }
}
