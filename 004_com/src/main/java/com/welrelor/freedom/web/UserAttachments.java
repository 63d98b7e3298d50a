package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.RemoteFileService;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LogFacade;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Attachments added during a user session, grouped in buckets by name.
 *
 * <p>When the session ends, the attachments still held here are deleted.
 */
public class UserAttachments extends Hashtable implements HttpSessionBindingListener {
    private static final Attachment[] EMPTY_ATTACHMENTS = new Attachment[0];

    private static String[] strings = {
        xorDecode(xorChars("")), xorDecode(xorChars(""))
    };
    private UserKey userKey;

    UserAttachments(UserKey key) {
        setUserKey(key);
    }

    public void setUserKey(UserKey key) {
        this.userKey = key;
    }

    public void valueBound(HttpSessionBindingEvent e) {
    }

    /**
     * Deletes the attachments left in the session when it ends.
     */
    public void valueUnbound(HttpSessionBindingEvent e) {
        try {
            ServerContext context = null;
            if ( (context = RuntimeContext.getContext()) != null &&
                 context.getActiveCount() == 2) {
                Enumeration en = keys();
                while (en.hasMoreElements()) {
                    final String name = (String) en.nextElement();
                    boolean shutdown = false;
                    int previousState = RuntimeContext.getContext().getState();
                    try {
                        try {
                            if (previousState == 0) {
                                RuntimeContext.getContext().setState(2);
                            }
                            removeAttachment(name);
                        } catch (Throwable t) {
                            context.reportError(t);
                        }
                    } finally {
                        // undo the state change made above
                        try {
                            if (previousState == 0) {
                                if (shutdown) {
                                    RuntimeContext.getContext().shutdown();
                                } else {
                                    RuntimeContext.getContext().restart();
                                }
                            }
                        } catch (Throwable t2) {
                            LogFacade.logError(0, t2);
                        }
                    }

                }
            }
        } catch (Throwable t) {
            LogFacade.logError(0, t);
        }
    }

    /**
     * Returns the bucket with the given name, creating it if needed.
     */
    public Hashtable getOrCreateBucket(String bucketName) throws Exception {
        Hashtable bucket = (Hashtable) get(bucketName);
        if (bucket == null) {
            bucket = new Hashtable();
            put(bucketName, bucket);
        }
        return bucket;
    }

    /**
     * Returns the attachments of the named bucket in a new array.
     */
    public Attachment[] getAttachments(String bucketName) throws Exception {
        if (bucketName == null) {
            return EMPTY_ATTACHMENTS;
        }
        Hashtable bucket = (Hashtable) get(bucketName);
        if (bucket == null) {
            return EMPTY_ATTACHMENTS;
        }

        Attachment[] ret = new Attachment[bucket.size()];
        Iterator it = bucket.values().iterator();
        int j = 0;
        while (it.hasNext()) {
            ret[j++] = (Attachment)it.next();
        }
        return ret;
    }

    /**
     * Removes the bucket and deletes its files.
     */
    public void removeAttachment(String bucketName) throws Exception {
        if (bucketName == null) {
            return;
        }
        remove(bucketName);

        String bucketPath = strings[0] + bucketName;
        RemoteFileService.instance.delete(userKey, bucketPath, true);
        AbstractLogger.getInstance().logMessage(2, strings[1] + bucketPath);
    }

    /**
     * Returns a name not yet used as a key in the bucket, made by
     * appending a counter to the base name, before the extension
     * if includeExtension is set.
     */
    public String uniqueName(Hashtable bucket, String base, boolean includeExtension) {
        int n = 2; // 1st numbered bracket possible
        String bucketName = base;
        while (bucket.containsKey(bucketName)) {
            String suffix = "" + n + ')';
            if (includeExtension) {
                String extn = CommonUtil.extractFileNameNoExtension(base);
                String pfx = CommonUtil.extractFileExtension(base);
                bucketName = extn + suffix;
                if (pfx.length() > 0) {
                    bucketName += '.' + pfx;
                }
            } else {
                bucketName = base + suffix;
            }
            n++;
        }
        return bucketName;
    }

    /**
     * Prepares a stored string for decoding; single characters get an extra XOR.
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= '"';
        }
        return chars;
    }

    /**
     * Restores a string stored in scrambled form.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, sz = chars.length; i < sz; i++) {
            int keyChar;
            switch (i % 5) {
                case 0:
                    keyChar = 53;
                    break;
                case 1:
                    keyChar = 103;
                    break;
                case 2:
                    keyChar = 44;
                    break;
                case 3:
                    keyChar = 91;
                    break;
                default:
                    keyChar = 34;
                    break;
            }
            chars[i] = (char)(chars[i] ^ keyChar);
        }
        String ret = new String(chars);
        return ret.intern();
    }

}
