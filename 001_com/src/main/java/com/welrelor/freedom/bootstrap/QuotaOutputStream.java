/*
 * Output stream that writes to a temporary file and counts the bytes. On close it charges those
 * bytes to the user's quota, then moves the temp file to the final path when the two differ. The
 * constructor opens the file and registers a CloseAndDeleteTask with the context. The closed flag
 * makes close act only once.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.InternalServerException;
import com.welrelor.freedom.model.LocalizedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class QuotaOutputStream extends OutputStream {
    OutputStream stream;
    UserAccount session;
    /**
     * Counts bytes as passed to write, e.g. write(int) adds 1 and write(bytes, 2, 10) adds 10.
     */
    long bytesWritten;
    ServerContext context;
    FileStore store;
    String finalPath;
    String path;
    File tempFile;
    boolean closed;

    public void write(int i) throws IOException {
        stream.write(i);
        bytesWritten += 1;
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        stream.write(bytes, offset, length);
        bytesWritten += length;
    }

    public void write(byte[] bytes) throws IOException {
        stream.write(bytes);
        bytesWritten += bytes.length;
    }

    public void close() throws IOException {
        if (!closed) {
            // The flag is set first, so a second close, including one after an exception below,
            // does nothing.
            closed = true;
            context.handleCode(2);
            File file = null;
            // The quota is checked against the final file whenever the final path differs from the
            // temp file.
            if (!tempFile.getAbsolutePath().equals(finalPath)) {
                file = new File(finalPath);
            } else {
                file = tempFile;
            }
            try {
                // The quota is charged before the stream is closed; if it is exceeded, the temp
                // file is closed and deleted and the exception propagates.
                store.applyQuota(session, path, bytesWritten, file);
            } catch (QuotaExceededException e) {
                stream.close();
                tempFile.delete();
                throw e;
            }

            stream.close();
            if (!tempFile.getAbsolutePath().equals(finalPath)) {
                // An existing regular file at the final path is deleted before the rename; a
                // directory there causes an IOException instead.
                if (file.exists()) {
                    if (file.isDirectory()) {
                        throw new IOException("A directory with the same path already exists: '" + file.getAbsolutePath() + "'");
                    }

                    file.delete();
                }

                // When the rename fails, the temp file is deleted before the error is thrown.
                if (!tempFile.renameTo(file)) {
                    tempFile.delete();
                    throw new IOException("File.renameTo failed (src='" + tempFile.getAbsolutePath() + "'" + " dest='" + file.getAbsolutePath() + "') . Please check that background antivirus scanning is disabled for the directory \\desknowdata");
                }

                // From here on tempFile names the file at the final path.
                tempFile = file;
            }

        }
    }

    public void flush() throws IOException {
        stream.flush();
    }

    QuotaOutputStream(ServerContext context, FileStore store, File tempFile, UserAccount session, String finalPath, String path) throws LocalizedException, IOException {
        this.tempFile = tempFile;
        this.session = session;
        this.finalPath = finalPath;
        this.context = context;
        this.store = store;
        this.path = path;
        stream = new FileOutputStream(tempFile);
        bytesWritten = 0L;
        try {
            // Any failure to register the task is rethrown as InternalServerException.
            context.processAsync(1, new CloseAndDeleteTask(this), false);
        } catch (Exception e) {
            throw new InternalServerException(e);
        }
    }
}
