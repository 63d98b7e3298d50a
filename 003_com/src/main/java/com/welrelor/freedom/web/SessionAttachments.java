/*
 * Session attribute mapping each user path to an inner Hashtable of attachments, with the user key
 * used when stored files are deleted. getBucket creates an inner table on demand, getAttachments
 * copies its values into an array, and uniqueName picks a file name not already in a table.
 * removeAttachments drops a path's entry and deletes the matching stored files. When the session
 * unbinds this object and the service reports exactly two active, each path still held is removed,
 * and the service state is changed around each removal.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class SessionAttachments extends Hashtable implements HttpSessionBindingListener {
    /**
     * User whose stored files removeAttachments deletes and whose username the unbind log lines
     * show.
     */
    private UserKey userKey;
    private static final Attachment[] EMPTY = new Attachment[0];
    private static String[] strings = {unmask(toChars("")),
            unmask(toChars("")),
            unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")),
            unmask(toChars(""))};
    
    SessionAttachments(UserKey userKey) {
        setUserKey(userKey);
    }
    public void setUserKey(UserKey userKey) {
        this.userKey = userKey;
    }
    /**
     * Nothing to do on binding; the table is filled later through getBucket.
     */
    public void valueBound(HttpSessionBindingEvent event) {
        // after HttpSession.setAttribute(name,value)
    }
    /**
     * The servlet container calls this when the attribute is removed or the session ends; failures
     * inside the try are caught and logged so none escape to the container.
     */
    public void valueUnbound(HttpSessionBindingEvent event) {
        try {
            Log.logLevel(2,strings[2] + userKey.username);
            ServerContext c = RuntimeState.getService();
            // Cleanup runs only when a service exists and reports an active count of exactly two;
            // otherwise only the two log lines are written.
            if (c!=null && c.getActiveCount() == 2) {
	            String filepath;
	            Enumeration e = keys();
	            int rState;
	            while(e.hasMoreElements()) {
	                filepath = (String) e.nextElement();
	                boolean succeeded = false;
		            // The state is read again for each path, so each removal decides separately
		            // whether to change it.
		            rState = RuntimeState.getService().getState();
	                try {
		                // Only a state of 0 is switched to 2 before the removal, and only then
		                // does the finally block act on the services.
		                if (rState == 0)
							RuntimeState.getService().setState(2);
	                    removeAttachments(filepath);
	                } catch (Throwable err) {
	                    Log.logMessageAndError(2,strings[5],err);
	                    c.logError(err);
	                } finally {
	                    try {
	                        if (rState == 0) {
	                            if (succeeded) {
	                                RuntimeState.getService().shutdown();
	                            } else {
	                            	RuntimeState.getService().restartServices();
	                            }
	                        }
	                    } catch (Throwable err) {
	                        // Errors while resetting the services are logged here, so they don't
	                        // end the loop over paths.
	                        Log.logErrorAtLevel(0,err);
	                    }
	                }
	            }
            }
        } catch (Throwable err) {
            Log.logErrorAtLevel(0,err);
        }
        Log.logLevel(2,strings[4]+ userKey.username + strings[3]);
    }

    // Returns the attachment table for the path, creating it if absent
    public Hashtable getBucket(String userPath) throws Exception {
        // The returned table is the stored instance, so callers add attachments to it directly.
        Hashtable sessionBucket = (Hashtable) get(userPath);
        if(sessionBucket == null) {
            sessionBucket = new Hashtable();
            put(userPath,sessionBucket);
        }
        return sessionBucket;
    }
    
    public Attachment[] getAttachments(String userPath) throws Exception {
        // A null or unknown path gives the shared empty array, never null.
        if(userPath == null) return EMPTY;
        Hashtable sessionBucket = (Hashtable) get(userPath);
        if(sessionBucket == null) return EMPTY;
        // Sized from size() and filled from values(), so the order follows Hashtable iteration,
        // not the order attachments were added.
        Attachment[] attachments = new Attachment[sessionBucket.size()];
        int i = 0;
        Iterator bucketValues = sessionBucket.values().iterator();
        while(bucketValues.hasNext()) {
            attachments[i] = (Attachment) bucketValues.next();
            i = i + 1;
        }
        return attachments;
    }
    public void removeAttachments(String userPath) throws Exception {
        if(userPath != null) {
            // A null path does nothing; otherwise the in-memory entry goes first, then the stored
            // path, a fixed prefix plus userPath, is deleted through FileSystemService.
            remove(userPath); // remove in-memory files for the session
            String filepath = strings[1] + userPath;
            // remove the stored files as well
            FileSystemService.instance.delete(userKey, filepath, true);
            AbstractLogger.getInstance().logMessageAt(2,strings[0] + filepath);
        }
    }
    // detect duplicate file names
    public String uniqueName(Hashtable fileNameToFile, String fileName, boolean isBaseName) {
        // Candidates are always built from the original fileName, counting up from 2; if
        // CommonUtil splits "a.txt" into "a" and "txt", a taken name yields "a2).txt", then
        // "a3).txt", while without isBaseName it yields "a.txt2)". The chosen name is not added to
        // the table.
        String newName = fileName;
        String ext;
        String num;
        String name;
        int count = 2;
        while(fileNameToFile.containsKey(newName)) {
            num = "" + count + ')';
            if(isBaseName) { // insert number before file extension
                name = CommonUtil.extractFileNameNoExtension(fileName);
                ext = CommonUtil.extractFileExtension(fileName);
                newName = name + num;
                // An empty extension adds no trailing dot.
                if(ext.length() > 0) newName += "." + ext;
            } else {
                newName = fileName + num;
            }
            count = count + 1;
        }
        return newName;
    }
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] ^= 6;
        return chars;
    }
    /**
     * Each character is XORed with one of five keys chosen by its index modulo five, and the
     * result is interned.
     */
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 30; break;
                case 1: key = 102; break;
                case 2: key = 23; break;
                case 3: key = 28; break;
                default: key = 6; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
