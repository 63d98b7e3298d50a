/*
 * Tomcat Resource whose content comes from the owning WebDavContext's ResourceStore. On
 * streamContent, the store's stream for the user and path is opened only when no in-memory binary
 * content is set, and the superclass then serves it. Any failure flags the request for rollback
 * and is rethrown as WrappedIoException.
 */
package com.welrelor.freedom.webdav;

import java.io.IOException;
import java.io.InputStream;

import com.welrelor.util.WrappedIoException;

import org.apache.naming.resources.Resource;

public class DavResource extends Resource {
    private final WebDavContext context;
    protected String path;
    protected long size;

    public InputStream streamContent() throws IOException {
        try {
            if (this.binaryContent == null) {
                this.inputStream = WebDavContext.getStorage(this.context).openInputStream(WebDavContext.getUser(this.context), this.path);
            }

            return super.streamContent();
        } catch (Exception e) {
            WebDavContext.rollback(this.context);
            throw new WrappedIoException(e);
        }
    }

    public DavResource(WebDavContext ctx, String filePath) {
        this.context = ctx;
        // -1 marks the size as not yet known.
        this.size = -1L;
        this.path = filePath;
    }
}
