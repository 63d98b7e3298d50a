package com.welrelor.freedom.context2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;
import com.welrelor.util.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class TempFileOutputStream extends OutputStream {
    File file;
    UserAccount session;
    String target;
    /**
     * Bytes handed to any write overload since construction. close passes this total to the quota
     * check.
     */
    long written;
    /**
     * Set by close or by the registered task. Once it is true, close returns at once.
     */
    boolean done;
    OutputStream stream;
    ServerContext guard;
    FileStore store;
    String id;

    private static String[] messages = new String[] { toText( toChars( "" ) ), toText( toChars( "" ) ), toText( toChars( "" ) ), toText( toChars( "" ) ), toText( toChars( "" ) ) };

    TempFileOutputStream(ServerContext ctx, FileStore fn, File file, UserAccount session,
                         String path, String id) throws FreedomException, IOException {
        this.file = file;
        this.session = session;
        this.target = path;
        this.guard = ctx;
        this.store = fn;
        this.id = id;
        this.stream = new FileOutputStream(file);
        this.written = 0L;
        try {
            ctx.pauseTask(1, new Task() {
                @Override
                public void execute() throws Exception {
                    // The stream is closed before the delete, so the file is no longer held open
                    // when it is removed.
                    TempFileOutputStream.this.stream.close();
                    TempFileOutputStream.this.done = true;

                    FileUtils.deleteOrThrow(TempFileOutputStream.this.file);
                }
            }, false);
        } catch (Exception e) {
            throw new FreedomInternalServerException(e);
        }
    }

    @Override
    public void flush() throws IOException {
        stream.flush();
    }

    @Override
    public void close() throws IOException {
        if (!done) {
            done = true;
            // The state is set before the quota check, so it changes even when that check throws.
            guard.setState(2);

            File f2;
            // f2 is the final destination: the target path when it differs from the temp file. A
            // nonzero interruptFlag keeps the temp file itself as the destination.
            if (!file.getAbsolutePath().equals(target)) {
                f2 = new File(target);
                if (RuntimeState.interruptFlag != 0)
                    f2 = file;
            } else
                f2 = file;
            try {
                // On PathException the temp file is closed and deleted and the exception is
                // rethrown, so nothing reaches the target.
                store.verifyDiskQuota(session, id, written, f2);
            } catch (PathException e) {
                stream.close();
                FileUtils.deleteWithRetry(file);
                throw e;
            }
            // The stream is closed before the rename, so the file being moved is no longer held
            // open for writing.
            stream.close();
            if (!file.getAbsolutePath().equals(target)) {
                // An existing regular file at the destination is deleted first. A directory there
                // aborts with IOException and leaves the temp file where it is.
                if (f2.exists()) {
                    if (f2.isDirectory()) {
                        throw new IOException(messages[4] + f2.getAbsolutePath() + "");
                    }
                    f2.delete();
                }
                // If the rename fails, the temp file is deleted too, so a failed close leaves no
                // temp file behind.
                if (!FileUtils.renameWithRetry(file, f2)) {
                    FileUtils.deleteWithRetry(file);
                    throw new IOException(messages[3] + file.getAbsolutePath() + messages[1] + f2.getAbsolutePath() + messages[2]);
                }
                // file now names the destination, so code that reads it after close sees the moved
                // location.
                file = f2;
                // Logs only when level 33 is enabled, and skips the message when the store returns
                // a null qualified name.
                if (Log.isLevelEnabled(33)) {
                    String s = store.getQualifiedName(session, id);
                    if (s != null)
                        Log.logLevel(33, messages[0] + s);
                }
            }
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        stream.write(b);
        // Adds the whole array length, since this overload writes all of b.
        written += (long) b.length;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        stream.write(b, off, len);
        written += (long) len;
    }

    @Override
    public void write(int b) throws IOException {
        stream.write(b);
        // Counts one byte for each call.
        written += 1L;
    }

    private static char[] toChars( String s ) {
        char[] c = s.toCharArray(); if (c.length < 2) { c[0] ^= 0x76; } return c;
    }

    private static String toText( char[] c ) {
        for (int i=0,l=c.length; i<l; i++) {
            switch(i%5) {
                case 0: c[i] ^= 0x22; break;
                case 1: c[i] ^= 0x34; break;
                case 2: c[i] ^= 0x04; break;
                case 3: c[i] ^= 0x1B; break;
                default: c[i] ^= 0x76; break;
            }
        }
        return new String(c).intern();
    }
}
