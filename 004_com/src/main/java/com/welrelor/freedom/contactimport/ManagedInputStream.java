/*
 * FilterInputStream that schedules its own close through the ServerContext as soon as it is built.
 * Any failure to schedule is rethrown as FreedomInternalServerException, so a caller never
 * receives a stream whose close was not scheduled.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.util.ThrowingRunnable;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ManagedInputStream extends FilterInputStream {

    public ManagedInputStream(ServerContext context, InputStream source)
            throws FreedomException, IOException {
        super(source);
        try {
            context.runTaskLater(1, new ThrowingRunnable() {

                public void run()
                        throws Exception {
                    // The qualified this refers to the stream, not to the anonymous runnable.
                    ManagedInputStream.this.close();
                }

            }, false);
        } catch (Exception e) {
            throw new FreedomInternalServerException(e);
        }
    }
}
