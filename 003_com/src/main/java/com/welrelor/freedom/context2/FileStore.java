package com.welrelor.freedom.context2;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileRead;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomFileEntry;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.calendar.ical.EncodingOutputStream;
import com.welrelor.freedom.service.ContactService;
import com.welrelor.freedom.service.UserService;
import com.welrelor.freedom.share.FolderShare;
import com.welrelor.util.Checksum;
import com.welrelor.util.FileUtils;
import com.welrelor.util.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;
import org.bouncycastle.crypto.Mac;

/**
 * The users' files (RuntimeState.getStore(), and ServerContext.getFileStore() of FreedomContext):
 * paths name a volume and a path in it ("/home/abc"), which the FileLocator (context) resolves to
 * a file of the server. Written from the members that the callers use. Writes go through a
 * TempFileOutputStream, which checks the user's disk quota when it closes; a lock is a file
 * next to the locked one that holds the name of its owner. Callers delete through setWritable.
 */
public class FileStore implements com.welrelor.freedom.api.FileStore {
    /** The volume of a user's own files, and the folder of the temporary ones in it. */
    static final String HOME = "/home";
    static final String TEMP = HOME + "/.temp/";
    static final String LOCK_SUFFIX = ".lock";

    FileLocator context;
    ServerContext server;
    private long tempCount;
    private String checksum;

    public FileStore(FileLocator locator) {
        this.context = locator;
    }

    /** Takes the server context that the store's streams report to. */
    public void flushEntries(ServerContext server) {
        this.server = server;
    }

    /** The lock of a file: who holds it, and the file that records it. */
    public static class LockInfo {
        public UserAccount owner;
        public File lockFile;
    }

    File resolve(UserAccount user, String path) throws Exception {
        return context.resolveFile(user, path, 0);
    }

    public File localizeFile(UserAccount user, String path, int mode) throws Exception {
        return context.resolveFile(user, path, mode);
    }

    private File existing(UserAccount user, String path) throws Exception {
        File f = resolve(user, path);
        if (!f.exists()) {
            throw new FileNotFoundException(path);
        }
        return f;
    }

    // ---- lookups

    public boolean exists2(UserAccount user, String path) throws Exception {
        return resolve(user, path).exists();
    }

    public boolean exists(UserAccount user, String path) throws Exception {
        return exists2(user, path);
    }

    public boolean fileExists(UserAccount user, String path) throws Exception {
        return exists2(user, path);
    }

    public boolean hasFile(UserAccount user, String path) throws Exception {
        return exists2(user, path);
    }

    public boolean isValidPath(String path) throws Exception {
        try {
            FileLocator.getVolumeName(path);
            return true;
        } catch (FreedomException e) {
            return false;
        }
    }

    public int getAttributes(UserAccount user, String path) throws Exception {
        File f = resolve(user, path);
        if (!f.exists()) {
            return FreedomFileEntry.FTYPE_INVALID;
        }
        return f.isDirectory() ? FreedomFileEntry.FTYPE_DIRECTORY : FreedomFileEntry.FTYPE_FILE;
    }

    public long getLength(UserAccount user, String path) throws Exception {
        return existing(user, path).length();
    }

    public long getSize(UserAccount user, String path) throws Exception {
        return getLength(user, path);
    }

    public long getFileSize(UserAccount user, String path) throws Exception {
        return getLength(user, path);
    }

    public long getLastModified(UserAccount user, String path) throws Exception {
        return existing(user, path).lastModified();
    }

    /** The time the path was last changed, 0 when it does not exist. */
    public long getModifiedTime(UserAccount user, String path) throws Exception {
        return resolve(user, path).lastModified();
    }

    public long computeDiskUsage(UserAccount user) throws Exception {
        return sizeOf(resolve(user, HOME));
    }

    private static long sizeOf(File f) {
        if (!f.isDirectory()) {
            return f.length();
        }
        long size = 0;
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            size += sizeOf(children[i]);
        }
        return size;
    }

    public FileSystemDatum getDatum(UserAccount user, String path) throws Exception {
        File f = existing(user, path);
        if (f.isDirectory()) {
            return new FileFolderDatum(f.getName(), path, f.lastModified());
        }
        return new FileDatum(f.getName(), f.length(), f.lastModified());
    }

    private static FreedomFileEntry entryOf(File f) {
        int type = f.isDirectory() ? FreedomFileEntry.FTYPE_DIRECTORY : FreedomFileEntry.FTYPE_FILE;
        return new FreedomFileEntry(f.getName(), type, f.length(), f.lastModified());
    }

    public FreedomFileEntry getFileEntry(UserAccount user, String path) throws Exception {
        return entryOf(existing(user, path));
    }

    public FreedomFileEntry[] listEntries(UserAccount user, String path) throws Exception {
        File[] children = existing(user, path).listFiles();
        if (children == null) {
            return new FreedomFileEntry[0];
        }
        FreedomFileEntry[] entries = new FreedomFileEntry[children.length];
        for (int i = 0; i < children.length; i++) {
            entries[i] = entryOf(children[i]);
        }
        return entries;
    }

    public String getRealPath(UserAccount user, String path) throws Exception {
        return resolve(user, path).getAbsolutePath();
    }

    /** The name under which a stream of the user reports the file it wrote. */
    public String getQualifiedName(UserAccount user, String path) {
        return user.getQualifiedName() + ':' + path;
    }

    public String detectCharset(UserAccount user, String path) throws Exception {
        InputStream in = openInputStream(user, path);
        try {
            return com.welrelor.freedom.bootstrap.FileStore.detectCharset(in);
        } finally {
            in.close();
        }
    }

    // ---- the user's folders

    public String getHomePath(UserAccount user) throws Exception {
        return HOME;
    }

    public String getStoragePath(UserAccount user) throws Exception {
        return HOME;
    }

    public String getExportPath(UserAccount user) throws Exception {
        return HOME;
    }

    public String getSession(UserAccount user) throws Exception {
        return TEMP;
    }

    /** A new name in the user's temporary folder; the folder is made when missing. */
    public String newTempFile(UserAccount user) throws Exception {
        createDirectory(user, TEMP);
        synchronized (this) {
            return TEMP + Long.toHexString(System.currentTimeMillis()) + '_' + (tempCount++);
        }
    }

    public String createTempFile(UserAccount user) throws Exception {
        return newTempFile(user);
    }

    public String createUploadName(UserAccount user) throws Exception {
        return newTempFile(user);
    }

    // ---- reading

    public InputStream openInputStream(UserAccount user, String path) throws Exception {
        return new FileInputStream(existing(user, path));
    }

    public InputStream openInput(UserAccount user, String path) throws Exception {
        return openInputStream(user, path);
    }

    public InputStream openStream(UserAccount user, String path) throws Exception {
        return openInputStream(user, path);
    }

    public InputStream openFile(UserAccount user, String path) throws Exception {
        return openInputStream(user, path);
    }

    public Reader openReader(UserAccount user, String path, String encoding) throws Exception {
        Reader r = new InputStreamReader(openInputStream(user, path), encoding);
        return server == null ? r : new TrackedReader(server, this, r);
    }

    public void checkReadable(UserAccount user, String path) throws Exception {
        if (!existing(user, path).canRead()) {
            throw new PathException(path);
        }
    }

    /** The bytes of the file from offset, at most maxSize of them. */
    public FileRead readChunk(UserAccount user, String path, long offset, int maxSize, long startTime)
            throws Exception {
        File f = existing(user, path);
        FileRead read = new FileRead();
        read.lastModified = f.lastModified();
        read.totalLen = f.length();
        int len = (int) Math.max(0, Math.min(maxSize, read.totalLen - offset));
        read.data = new byte[len];
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(offset);
            raf.readFully(read.data);
        } finally {
            raf.close();
        }
        read.available = read.totalLen - offset - len;
        return read;
    }

    public int getAvailableBytes(UserAccount user, String path, long offset) throws Exception {
        return (int) Math.max(0, existing(user, path).length() - offset);
    }

    // ---- writing

    public OutputStream openOutputStream(UserAccount user, String path) throws Exception {
        File target = localizeFile(user, path, FileLocator.MODE_CREATE);
        File parent = target.getParentFile();
        File temp = File.createTempFile(target.getName(), null, parent);
        return new TempFileOutputStream(server, this, temp, user, target.getAbsolutePath(), path);
    }

    public OutputStream openOutput(UserAccount user, String path) throws Exception {
        return openOutputStream(user, path);
    }

    public OutputStream openAppendStream(UserAccount user, String path) throws Exception {
        File target = localizeFile(user, path, FileLocator.MODE_CREATE | FileLocator.MODE_APPEND);
        return new FileOutputStream(target, true);
    }

    public Writer openWriter(UserAccount user, String path) throws Exception {
        return new OutputStreamWriter(openOutputStream(user, path));
    }

    public Writer openWriter(UserAccount user, String path, String encoding) throws Exception {
        return new OutputStreamWriter(openOutputStream(user, path), encoding);
    }

    public void writeContent(UserAccount user, String content, String path) throws Exception {
        Writer w = openWriter(user, path);
        try {
            w.write(content);
        } finally {
            w.close();
        }
    }

    /** Refuses a write of the given size that takes the user past the disk quota, else counts it. */
    public void verifyDiskQuota(UserAccount user, String path, long written, File target) throws PathException {
        adjustQuota(user, path, written - (target.exists() ? target.length() : 0));
    }

    /** Counts a change of the user's disk usage by the file at path; refuses growth past the quota. */
    public void adjustQuota(UserAccount user, String path, long delta) throws PathException {
        if (delta > 0 && user.getDiskQuota() > 0 && user.getDiskUsage() + delta > user.getDiskQuota()) {
            throw new PathException(path);
        }
        user.adjustQuota(delta);
    }

    public File createFile(UserAccount user, String path, int mode) throws Exception {
        File f = localizeFile(user, path, mode | FileLocator.MODE_CREATE);
        f.createNewFile();
        return f;
    }

    /** Starts writing the file with the first bytes; gives the path written to. */
    public String writeFile(UserAccount user, String path, byte[] buf, boolean create, long size)
            throws Exception {
        File f = localizeFile(user, path, create ? FileLocator.MODE_CREATE : 0);
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(buf, 0, (int) Math.min(size, buf.length));
        } finally {
            out.close();
        }
        return path;
    }

    public void writeBytes(UserAccount user, String path, byte[] buf, long size) throws Exception {
        OutputStream out = new FileOutputStream(existing(user, path), true);
        try {
            out.write(buf, 0, (int) Math.min(size, buf.length));
        } finally {
            out.close();
        }
    }

    /** Writes the last bytes; gives the time the file was changed. */
    public long writeAndCommit(UserAccount user, String path, byte[] buf, long size) throws Exception {
        writeBytes(user, path, buf, size);
        File f = resolve(user, path);
        user.adjustQuota(f.length());
        return f.lastModified();
    }

    public void rollbackWrite(UserAccount user, String path) throws Exception {
        FileUtils.deleteWithRetry(resolve(user, path));
    }

    /** Writes the file whole while holding its lock. */
    public long writeFileLocked(UserAccount user, String path, byte[] buf, boolean create, long size)
            throws Exception {
        createLock(user, path);
        try {
            writeFile(user, path, buf, create, size);
            File f = resolve(user, path);
            user.adjustQuota(f.length());
            return f.lastModified();
        } finally {
            deleteLock(user, path);
        }
    }

    public void addToZip(UserAccount user, String path, ZipOutputStream zipOut) throws Exception {
        File f = existing(user, path);
        if (f.isDirectory()) {
            FreedomFileEntry[] entries = listEntries(user, path);
            for (int i = 0; i < entries.length; i++) {
                addToZip(user, path + '/' + entries[i].getName(), zipOut);
            }
            return;
        }
        zipOut.putNextEntry(new ZipEntry(path.startsWith("/") ? path.substring(1) : path));
        InputStream in = new FileInputStream(f);
        try {
            StreamCopier.copyStream(in, zipOut);
        } finally {
            in.close();
        }
        zipOut.closeEntry();
    }

    // ---- folders

    public void createFolder(UserAccount user, String path) throws Exception {
        File f = localizeFile(user, path, FileLocator.MODE_CREATE);
        if (!f.isDirectory() && !FileUtils.mkdirsWithRetry(f)) {
            throw new PathException(path);
        }
    }

    public void createDirectory(UserAccount user, String path) throws Exception {
        createFolder(user, path);
    }

    /** Makes the folder and gives the time it was changed. */
    public long touchFolder(UserAccount user, String path) throws Exception {
        createFolder(user, path);
        return resolve(user, path).lastModified();
    }

    public void setPermissions(UserAccount user, String path, boolean readable, boolean writable)
            throws Exception {
        File f = existing(user, path);
        f.setReadable(readable);
        f.setWritable(writable);
    }

    // ---- moving, copying, deleting

    public void copyFile(UserAccount from, String path, UserAccount to, String newPath) throws Exception {
        File target = localizeFile(to, newPath, FileLocator.MODE_CREATE);
        FileUtils.copy(existing(from, path), target);
        to.adjustQuota(sizeOf(target));
    }

    public void renameFile(UserAccount user, String path, String newPath) throws Exception {
        copyFile(user, path, user, newPath);
    }

    public void renameAll(UserAccount user, String[] paths, String[] newPaths) throws Exception {
        for (int i = 0; i < paths.length; i++) {
            renameFile(user, paths[i], newPaths[i]);
        }
    }

    public void moveFileTo(UserAccount from, String path, UserAccount to, String newPath) throws Exception {
        File source = existing(from, path);
        File target = localizeFile(to, newPath, FileLocator.MODE_CREATE);
        long size = sizeOf(source);
        FileUtils.renameOrThrow(source, target);
        from.adjustQuota(-size);
        to.adjustQuota(size);
    }

    public void moveFile(UserAccount user, String path, String newPath) throws Exception {
        moveFileTo(user, path, user, newPath);
    }

    public void moveAll(UserAccount user, String[] paths, String[] newPaths) throws Exception {
        for (int i = 0; i < paths.length; i++) {
            moveFile(user, paths[i], newPaths[i]);
        }
    }

    /** Deletes the file, or the folder with all it holds (the callers' name for deleting). */
    public void setWritable(UserAccount user, String path, boolean permanent) throws Exception {
        delete(user, path, true);
    }

    public void setWritableAll(UserAccount user, String[] paths, boolean permanent) throws Exception {
        for (int i = 0; i < paths.length; i++) {
            setWritable(user, paths[i], permanent);
        }
    }

    public void delete(UserAccount user, String path, boolean recursive) throws Exception {
        File f = existing(user, path);
        long size = sizeOf(f);
        if (recursive ? !FileUtils.deleteRecursive(f) : !FileUtils.deleteWithRetry(f)) {
            throw new PathException(path);
        }
        user.adjustQuota(-size);
    }

    public void deleteFile(UserAccount user, String path) throws Exception {
        delete(user, path, false);
    }

    public void deleteStoredFile(UserAccount user, String path) throws Exception {
        delete(user, path, false);
    }

    public void removeFile(UserAccount user, String path, boolean recursive) throws Exception {
        delete(user, path, recursive);
    }

    public void removeDirectory(UserAccount user, String path, boolean recursive) throws Exception {
        delete(user, path, recursive);
    }

    public void clearFolder(UserAccount user, String path, boolean recursive) throws Exception {
        FreedomFileEntry[] entries = listEntries(user, path);
        for (int i = 0; i < entries.length; i++) {
            delete(user, path + '/' + entries[i].getName(), recursive);
        }
    }

    public void releasePath(UserAccount user, String path, boolean recursive) throws Exception {
        delete(user, path, recursive);
    }

    public void releaseDir(UserAccount user, String path, boolean recursive) throws Exception {
        delete(user, path, recursive);
    }

    // ---- locks and shares

    private File lockFileOf(UserAccount user, String path) throws Exception {
        File f = resolve(user, path);
        return new File(f.getParentFile(), f.getName() + LOCK_SUFFIX);
    }

    /** Locks the file for the user; gives the time of the lock. */
    public long createLock(UserAccount user, String path) throws Exception {
        File lock = lockFileOf(user, path);
        LockInfo held = getLockInfo(user, path);
        if (held != null && !held.owner.getQualifiedName().equals(user.getQualifiedName())) {
            throw new PathException(path);
        }
        Writer w = new OutputStreamWriter(new FileOutputStream(lock), "UTF-8");
        try {
            w.write(user.getQualifiedName());
        } finally {
            w.close();
        }
        return lock.lastModified();
    }

    public void deleteLock(UserAccount user, String path) throws Exception {
        FileUtils.deleteWithRetry(lockFileOf(user, path));
    }

    /** The lock on the file, or null when it has none. */
    public LockInfo getLockInfo(UserAccount user, String path) throws Exception {
        File lock = lockFileOf(user, path);
        if (!lock.exists()) {
            return null;
        }
        Reader r = new InputStreamReader(new FileInputStream(lock), "UTF-8");
        StringBuffer owner = new StringBuffer();
        try {
            int c;
            while ((c = r.read()) != -1) {
                owner.append((char) c);
            }
        } finally {
            r.close();
        }
        LockInfo info = new LockInfo();
        info.owner = DatabaseManager.getHandler().getUserClassByName(owner.toString());
        info.lockFile = lock;
        return info;
    }

    /** Shares the user's folder at path as the share data says (the ShareStore keeps it). */
    public void shareFile(UserAccount user, String path, ShareData share) throws Exception {
        existing(user, path);
        RuntimeState.getSession().saveShare(new FolderShare(user, share, path, getRealPath(user, path)));
    }

    /** The expiry date of the stored state, which DatabaseManager reads (004's Exporter.storedValue). */
    public static String defaultPath;

    public String getSettings() {
        return defaultPath;
    }

    /** The instance checksum that computeChecksum made (CalendarService compares the instance id with it). */
    public String getBasePath() {
        return checksum;
    }

    /**
     * Signs the local domain and instance id with ContactService's key: the first six characters of
     * the encoded signature, upper case, and a check character of their sum.
     */
    public int computeChecksum() throws IOException {
        int intrFlg = RuntimeState.interruptFlag;
        byte[] plaintext = (com.welrelor.freedom.service.ShareService.localDomain + "" + UserService.instanceId).getBytes();
        Mac h = ContactService.hmac;
        h.update(plaintext, 0, plaintext.length);
        byte[] obuf = new byte[h.getMacSize()];
        h.doFinal(obuf, 0);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        EncodingOutputStream out = new EncodingOutputStream(bao);
        out.write(obuf);
        out.close();
        String encoded = new String(bao.toByteArray());
        String sub6 = encoded.substring(0, encoded.length() - 2).substring(0, 6).toUpperCase();
        int cs = 0;
        for (int i = 0; i < sub6.length(); i++) {
            cs += sub6.charAt(i);
            if (intrFlg != 0) break;
        }
        checksum = sub6 + Checksum.encode(cs);
        return cs;
    }
}
