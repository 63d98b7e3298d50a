/*
 * A Reader that passes calls to the reader it wraps and has its session close it later. If the
 * task cannot be scheduled, the failure is wrapped in FreedomInternalServerException.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.util.ThrowingRunnable;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

class TrackedReader extends FilterReader {
	TrackedReader(ServerContext session, Exporter tool, Reader in) throws FreedomException, IOException {
		super(in);
		
		try {
			session.runTaskLater(1, new ThrowingRunnable() {
				@Override
				public void run() throws Exception {
					TrackedReader.this.close();
				}
			}, false);
		}
		catch (Exception ex) {
			throw new FreedomInternalServerException(ex);
		}
	}
}
