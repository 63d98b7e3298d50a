/*
 * Reads nine storage directory settings, a root directory and a retention count from properties,
 * then creates, empties, moves between and caches those directories by index. The constructor
 * takes the subset of properties under the given key, and configureDir fills in the path, byte
 * limit and count limit for each DIR_ index. ensureDir runs before copyFiles, clearDir and
 * getCache touch a directory, so a directory is created on first use. Caches are built lazily and
 * kept per index.
 */
package com.welrelor.freedom.mail;

import com.welrelor.util.DiskCache;
import com.welrelor.util.FileUtils;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.AbstractLogger;

import java.io.File;

public class StorageConfig
{
    /**
     * When the key has no path, the default is parentDir, a separator and the default name; for
     * example, parentDir /data with default name d gives /data/d on Unix. If parentDir is also
     * null it throws an Exception that names the key. Limits missing from the properties stay -1.
     */
    private void configureDir(TypedProperties pProps, int pIndex, String pKey,
        String pDefaultDirName)
        throws Exception
    {
        String s = pProps.getStringDefault(pKey, (String)null);

        if(s == null)
        {
            if(parentDir == null)
            {
                s = labels[26] + pKey + labels[25];
                throw new Exception(s);
            }
            s = parentDir + File.separator + pDefaultDirName;
        }
        dirPaths[pIndex] = s;

        long maxSize =
            pProps.getLongDefault(pKey + labels[27], -1L);
        int maxNumber = pProps.getIntDefault(pKey + labels[28], -1);

        // configured size is in megabytes
        if(maxSize != -1L)
        {
            // For example, a configured 5 becomes 5 × 1048576 = 5242880 bytes. A -1, returned when
            // the key is absent, is not scaled.
            maxSize *= 1048576L;
        }
        dirMaxSizes[pIndex] = maxSize;
        dirMaxCounts[pIndex] = maxNumber;
    }

    public StorageConfig(TypedProperties pProps, String pKey)
        throws Exception
    {
        // MailAccount.verbose is captured on entry; if it is true, the constructor ends by
        // incrementing AbstractLogger.counter.
        boolean controlFlag = MailAccount.verbose;

        dirPaths = new String[DIR_COUNT];
        dirCaches = new DiskCache[DIR_COUNT];
        dirMaxSizes = new long[DIR_COUNT];
        dirMaxCounts = new int[DIR_COUNT];

        // The directory settings, parentDir and retention come from this subset, but rootDir is
        // read from the full pProps.
        TypedProperties props = pProps.subset(pKey);

        // Must be read before the configureDir calls, which use it for default paths.
        parentDir = props.getString(labels[10]);

        // Each call writes only its own index, and DIR_0 to DIR_8 are each set exactly once, so
        // the order does not affect the results.
        configureDir(props, DIR_0, labels[14], labels[12]);
        configureDir(props, DIR_1, labels[15], labels[9]);
        configureDir(props, DIR_3, labels[13], labels[5]);
        configureDir(props, DIR_2, labels[8], labels[7]);
        configureDir(props, DIR_5, labels[4], labels[20]);
        configureDir(props, DIR_6, labels[11], labels[3]);
        configureDir(props, DIR_4, labels[19], labels[18]);
        configureDir(props, DIR_7, labels[6], labels[22]);
        configureDir(props, DIR_8, labels[17], labels[21]);

        rootDir = pProps.getString(labels[16]);
        retention = props.getInt(labels[2]);

        if(controlFlag)
        {
            AbstractLogger.counter++;
        }
    }

    public String getDirPath(int pIndex)
    {
        return dirPaths[pIndex];
    }

    public String getRootDir()
    {
        return rootDir;
    }

    public int getRetention()
    {
        return retention;
    }

    /**
     * If the directory does not exist, it and any missing parents are created; if mkdirs fails,
     * the method throws with the absolute path.
     */
    public File ensureDir(int pIndex)
        throws Exception
    {
        File f = new File(dirPaths[pIndex]);

        if(!f.exists())
        {
            if(!f.mkdirs())
            {
                String s = labels[0] + f.getAbsolutePath();
                throw new Exception(s);
            }
        }
        return f;
    }

    /**
     * Each entry of the source directory is renamed, not copied, into the target under the same
     * name. The first rename that fails throws an exception naming both paths, and entries moved
     * before it stay moved. When MailAccount.verbose is true on entry, the loop stops after the
     * first entry.
     */
    public void copyFiles(int pFromIndex, int pToIndex)
        throws Exception
    {
        boolean controlFlag = MailAccount.verbose;
        int i = 0;
        File fromDir = ensureDir(pFromIndex);
        File toDir = ensureDir(pToIndex);
        File[] subdirs = fromDir.listFiles();
        File f;

        for(i = 0; i < subdirs.length; i++)
        {
            f = new File(toDir, subdirs[i].getName());
            if(!FileUtils.renameWithRetry(subdirs[i], f))
            {
                String s = labels[23] +
                    subdirs[i].getAbsolutePath()
                    + labels[24] + f.getAbsolutePath();
                throw new Exception(s);
            }
            if(controlFlag)
            {
                break;
            }
        }
    }

    /**
     * Deletes each direct entry of the directory. File.delete removes only files and empty
     * directories, so a non-empty subdirectory makes this throw with its path. When
     * MailAccount.verbose is true, only the first entry is handled.
     */
    public void clearDir(int pIndex)
        throws Exception
    {
        boolean controlFlag = MailAccount.verbose;
        int i = 0;
        File dir = ensureDir(pIndex);
        File[] subdirs = dir.listFiles();
        File f;

        for(i = 0; i < subdirs.length; i++)
        {
            f = new File(dir, subdirs[i].getName());
            if(f.exists())
            {
                if(!f.delete())
                {
                    String s = labels[1]+ subdirs[i].getAbsolutePath();
                    throw new Exception(s);
                }
            }
            if(controlFlag)
            {
                break;
            }
        }
    }

    /**
     * The first call for an index builds a DiskCache over the ensured directory with that index's
     * count and byte limits and stores it. Later calls return the same object.
     */
    public DiskCache getCache(int pIndex)
        throws Exception
    {
        DiskCache cache = dirCaches[pIndex];

        if(cache == null)
        {
            cache = new DiskCache(ensureDir(pIndex),
                dirMaxCounts[pIndex], dirMaxSizes[pIndex]);
            dirCaches[pIndex] = cache;
        }
        return cache;
    }

    /**
     * A one-character input has its character XORed with a fixed key, while longer input passes
     * through.
     */
    private static char[] unmask(String s)
    {
        char[] chars = s.toCharArray();

        if(chars.length < 2)
        {
            chars[0] ^= 7;
        }
        return chars;
    }

    /**
     * XORs each character with one of five keys picked by index modulo 5 and returns the interned
     * string.
     */
    private static String decode(char[] chars)
    {
        for(int i = 0; i < chars.length; i++)
        {
            int key;

            switch(i % 5)
            {
                case 0:
                    key = 66;
                    break;

                case 1:
                    key = 7;
                    break;

                case 2:
                    key = 117;
                    break;

                case 3:
                    key = 38;
                    break;

                default:
                    key = 7;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * All four per-directory arrays are sized DIR_COUNT and indexed by the DIR_ constants.
     */
    private String[] dirPaths;

    /**
     * Each entry stays null until getCache first builds it.
     */
    private DiskCache[] dirCaches;

    /**
     * Limits in bytes, or -1 when not configured.
     */
    private long[] dirMaxSizes;

    private int[] dirMaxCounts;

    private String rootDir;

    private String parentDir;

    private int retention;

    public static final int DIR_0 = 0;

    public static final int DIR_1 = 1;

    public static final int DIR_2 = 2;

    public static final int DIR_3 = 3;

    public static final int DIR_4 = 4;

    public static final int DIR_5 = 5;

    public static final int DIR_6 = 6;

    public static final int DIR_7 = 7;

    public static final int DIR_8 = 8;

    /**
     * One more than the highest DIR_ index, and the size of each per-directory array.
     */
    public static final int DIR_COUNT = 9;

    /**
     * Entries have meaning only through their uses; for example, 27 and 28 are suffixes appended
     * to a directory key to form its size and count keys.
     */
    private static String[] labels = {
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask("")),
        decode(unmask(""))
    };
}
