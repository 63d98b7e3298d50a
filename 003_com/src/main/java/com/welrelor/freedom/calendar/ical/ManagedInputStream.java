/*
 * Wraps an input stream and, while it is being constructed, gives the server context a task that
 * closes this wrapper when the task runs. The stream's lifetime is therefore tied to how the
 * context runs its tasks, not to the caller.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.util.Task;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/* Registers a task with the server context that closes this stream when it runs */
public class ManagedInputStream extends FilterInputStream {

	public ManagedInputStream(ServerContext serverContext, InputStream is) throws FreedomException, IOException {
		super(is);
		try {
			serverContext.resumeTask(1, new Task() {
				public void execute() throws Exception {
					// The task closes the wrapper, and FilterInputStream.close also closes the
					// wrapped stream.
					ManagedInputStream.this.close();
				}
			}, false);
		}
		catch (Exception ex) {
			// Any failure from resumeTask, checked or not, is rethrown as
			// FreedomInternalServerException, and the wrapped stream is not closed here.
			throw new FreedomInternalServerException(ex);
		}
	}
}
