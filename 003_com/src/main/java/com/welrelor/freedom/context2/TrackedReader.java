package com.welrelor.freedom.context2;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.util.Task;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

class TrackedReader extends FilterReader {
    TrackedReader(ServerContext ctx, FileStore fn, Reader r) throws FreedomException, IOException {
        super(r);
        try {
            ctx.resumeTask(1, new Task() {
                @Override
                public void execute() throws Exception {
                    TrackedReader.this.close();
                }
            }, false);
        } catch (Exception e) {
            // A failure to register the task is rethrown as FreedomInternalServerException
            // wrapping the cause.
            throw new FreedomInternalServerException(e);
        }
    }
}
