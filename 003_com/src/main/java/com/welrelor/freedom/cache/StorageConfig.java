/*
 * Maps numbered storage slots to directories and to size and file-count limits, read from one
 * section of a typed properties tree. The constructor loads each slot through loadSlot, which
 * falls back to a base directory plus a default name when a slot has no path of its own, and then
 * reads a root path and a retention value. ensureDir creates a slot's directory on demand and is
 * called first by copyDir, clearDir and getCache, so they do not act on a missing directory.
 * getCache builds one DiskCache per slot the first time it is asked and keeps it for later calls.
 */
package com.welrelor.freedom.cache;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.DiskCache;
import com.welrelor.util.FileUtils;
import com.welrelor.util.TypedProperties;

import java.io.File;

/**
 * Disk storage configuration
 *  
 * 
 */
public class StorageConfig {

    /**
     * Indexed by slot number; the constructor sizes every per-slot array at 9, so valid slot
     * indexes run from 0 to 8.
     */
    private String[] dirs = null;

    /**
     * Filled by getCache; a null entry means no cache has been built for that slot yet.
     */
    private DiskCache[] caches = null;

    /**
     * Bytes per slot after the megabyte conversion in loadSlot, or -1 when the size is not
     * configured.
     */
    private long[] maxSizes = null;

    /**
     * Files per slot as configured, or -1 when the property is absent.
     */
    private int[] maxFiles = null;

    private String defaultRoot = null;

    private String baseDir = null;

    private int retention;

    static final public int SLOT_0 = 0;

    static final public int SLOT_1 = 1;

    static final public int SLOT_2 = 2;

    static final public int SLOT_3 = 3;

    static final public int SLOT_4 = 4;

    static final public int SLOT_5 = 5;

    static final public int SLOT_6 = 6;

    static final public int SLOT_7 = 7;

    static final public int SLOT_8 = 8;

    static final public int SLOT_9 = 9;

    public String getDir(int slot) {
        return dirs[slot];
    }
    
    public String getRoot() {
        return defaultRoot;
    }

    public int getRetention() {
        return retention;
    }

    /**
     * Create directory if necessary
     * @param slot subdirectory to create
     * @return directory
     * @exception Exception on errors
     */
    public File ensureDir(int slot) throws Exception {
        // mkdirs also creates missing parents; when it returns false the slot has no usable
        // directory, so an exception names the absolute path.
        File parent = new File(dirs[slot]);
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                throw new Exception(labels[29] + 
                        parent.getAbsolutePath());
            }
        }
        return parent;
    }

    /**
     * Move files from one directory to another
     * @param slot1 source slot
     * @param slot2 target slot
     * @exception Exception on errors
     */
    public void copyDir(int slot1, int slot2) throws Exception {
        int si=ExternalMailAccount.counter;
        File source = null;
        File target = null;
        source = ensureDir(slot1);
        target = ensureDir(slot2);
        
        // listFiles returns null when the path cannot be listed as a directory, which the else
        // branch turns into an exception.
        File[] children = source.listFiles();
        if (children != null) {
            for (int ii = 0; ii < children.length; ii++) {
                // Each child keeps its name under the target directory; a failed rename stops the
                // move with an exception naming both paths, and files already moved stay in the
                // target.
                File tempFile = new File(target, children[ii].getName());
                if (!FileUtils.renameWithRetry(children[ii], tempFile)) {
                    throw new Exception(labels[0] + 
                            children[ii].getAbsolutePath() + labels[1] + 
                            tempFile.getAbsolutePath());
                }
                if(si!=0)break;
            }
        } else {
            throw new Exception(source.getAbsolutePath() + labels[2]);
        }
    }

    /**
     * Clear contents of directory
     * @param dir subdirectory to clear
     * @exception Exception on errors
     */
    public void clearDir(int dir) throws Exception {
        int si=ExternalMailAccount.counter;
        File source = null;
        source = ensureDir(dir);
        
        File[] children = source.listFiles();
        if (children != null) {
            for (int ii = 0; ii < children.length; ii++) {
                // Rebuilds the same path as children[ii]; the exists check skips entries removed
                // after the listing was taken.
                File tempFile = new File(source, children[ii].getName());
                if (tempFile.exists()) {
                    // File.delete fails on a non-empty subdirectory, so such an entry raises an
                    // exception instead of being skipped.
                    if (!tempFile.delete()) {
                        throw new Exception(labels[28] + 
                                children[ii].getAbsolutePath());
                    }
                }
                if(si!=0)break;
            }
        } else {
            throw new Exception(source.getAbsolutePath() + labels[2]);
        }
    }

    /**
     * Get cache for a slot
     * @param slot slot number
     * @return cache
     * @exception Exception on errors
     */
    public DiskCache getCache(int slot) throws Exception {
        // The first call for a slot creates its directory and a DiskCache with that slot's limits;
        // later calls return the same instance.
        DiskCache cache = caches[slot];
        if (cache == null) {
            cache = new DiskCache(ensureDir(slot), maxFiles[slot], 
                    maxSizes[slot]);
            caches[slot] = cache;
        }
        return cache;
    }

    private void loadSlot(com.welrelor.util.TypedProperties parent, int slot, 
            String name, String defaultName) throws Exception {
        // An absent directory property yields null and triggers the fallback under baseDir; with
        // no baseDir either, loading stops with an exception naming the property.
        String dirData = parent.getStringDefault(name, null);
        if (dirData==null) {
            if (baseDir==null) {
                throw new Exception(labels[24] + name + 
                        labels[27]);
            }
            dirData = baseDir + File.separator + defaultName;
        }
        dirs[slot] = dirData;
        long maxSize = parent.getLongDefault(name + labels[26], -1);
        int maxFile = parent.getIntDefault(name + labels[25], -1);
        // -1 marks an absent size and is kept as is; any other value is megabytes, so 5 becomes 5
        // * 1048576 = 5242880 bytes.
        if (maxSize!=-1) {
            // configured in megabytes
            maxSize *= 1024 * 1024;
        }
        maxSizes[slot] = maxSize;
        maxFiles[slot] = maxFile;
    }

    /**
     * Create based on configuration
     * @param root top level configuration
     * @param path properties section to load
     * @exception Exception on errors
     */
    public StorageConfig(TypedProperties root, String path) 
            throws Exception {
        int si=ExternalMailAccount.counter;
        dirs = new String[9];
        caches = new DiskCache[9];
        maxSizes = new long[9];
        maxFiles = new int[9];
        
        com.welrelor.util.TypedProperties storageProps = 
            root.getSection(path);
        // baseDir has to be read before any loadSlot call, because loadSlot uses it for every slot
        // lacking its own directory.
        baseDir = storageProps.getString(labels[20]);
        loadSlot(storageProps, StorageConfig.SLOT_0, labels[5], 
                labels[18]);
        loadSlot(storageProps, StorageConfig.SLOT_1, labels[6], 
                labels[3]);
        loadSlot(storageProps, StorageConfig.SLOT_3, labels[17], 
                labels[16]);
        loadSlot(storageProps, StorageConfig.SLOT_2, labels[9], 
                labels[13]);
        loadSlot(storageProps, StorageConfig.SLOT_5, labels[15], 
                labels[22]);
        loadSlot(storageProps, StorageConfig.SLOT_6, labels[21], 
                labels[14]);
        loadSlot(storageProps, StorageConfig.SLOT_4, labels[8], 
                labels[4]);
        loadSlot(storageProps, StorageConfig.SLOT_7, labels[12], 
                labels[23]);
        loadSlot(storageProps, StorageConfig.SLOT_8, labels[10], 
                labels[7]);
        // Read from the top-level properties rather than from the storage section.
        defaultRoot = root.getString(labels[19]);
        
        retention = storageProps.getInt(labels[11]);
        if (TNode.enabled) ExternalMailAccount.counter=si+1;
    }
    private static String[] labels;
    static {
        // Every message and property name used above is built here, once, at class load.
        String[] labelData= { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };
        labels=labelData;
    }

    private static char[] toChars(String s) {
        char[] ac=s.toCharArray();
        char[] ac1=ac;
        if (ac1.length<2)ac1[0]=(char)(ac1[0]^121);
        return ac1;
    }
    /**
     * XORs each char in place with a key picked by its index mod 5, so index 3 uses key 36 and
     * index 8 uses key 36 as well; the result is interned.
     */
    private static String decode(char[] ac){
        char[] ac1=ac;
        int i = 0;
        for (int j = ac1.length; j>i; i++) {
            char ac2[]=ac1;
            int k = i;
            char c=ac1[i];
            int l;
            switch(i%5){
                case 0:
                    l=93;
                    break;
                case 1:
                    l=26;
                    break;
                case 2:
                    l=78;
                    break;
                case 3:
                    l=36;
                    break;
                default:
                    l=121;
            }
            ac2[k]=(char)(c^l);
        }
        return new String(ac1).intern();
    }
}
