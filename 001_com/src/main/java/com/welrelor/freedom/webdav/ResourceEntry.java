/*
 * Snapshot of one path in a JNDI DirContext. load looks the path up and sorts it into a file (a
 * Resource) or a directory (a DirContext). It then copies dates and length from the entry's
 * ResourceAttributes. reset clears every field so one instance can be reloaded for another path.
 * openStream prefers a stream given through setContent over the resource's own content.
 */
package com.welrelor.freedom.webdav;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.naming.resources.Resource;
import org.apache.naming.resources.ResourceAttributes;

public class ResourceEntry {
    public DirContext context;

    /**
     * Cleared when the lookup throws, returns neither a Resource nor a DirContext, or the
     * attribute fetch throws.
     */
    public boolean exists;

    public boolean isDirectory;

    /**
     * -1 until attributes are read, which also happens only when they are ResourceAttributes.
     */
    public long contentLength;

    public long lastModifiedMillis;

    public String lastModifiedText;

    public long creationMillis;

    public String path;

    public Attributes attributes;

    public Resource resource;

    public DirContext dirContext;

    public Object lookupResult;

    protected InputStream content;

    /**
     * Returns the stream set through setContent first, then the resource's content, and null for
     * directories or missing entries.
     */
    public InputStream openStream() throws IOException {
        if (content != null)
            return content;
        if (resource != null)
            return resource.streamContent();
        return null;
    }

    public void setContent(InputStream stream) {
        content = stream;
    }

    public String toString() {
        return path;
    }

    public boolean isPresent() {
        return exists;
    }

    /**
     * reset runs first so no field from an earlier load survives. exists starts true and is
     * cleared on each failure path.
     */
    public void load(String resourcePath, DirContext resources) {
        reset();
        path = resourcePath;
        context = resources;
        exists = true;
        try {
            lookupResult = resources.lookup(resourcePath);
            if (lookupResult instanceof Resource) {
                resource = (Resource)lookupResult;
                isDirectory = false;
            } else if (lookupResult instanceof DirContext) {
                dirContext = (DirContext)lookupResult;
                isDirectory = true;
            } else {
                exists = false;
            }
        } catch (NamingException namingException) {
            exists = false;
        }
        // Attributes are read only for entries found above, so a missing path keeps every reset
        // default.
        if (exists)
            try {
                attributes = resources.getAttributes(resourcePath);
                // Only ResourceAttributes supply dates and length; any other Attributes leave
                // creationMillis at 0 and contentLength at -1.
                if (attributes instanceof ResourceAttributes) {
                    ResourceAttributes resourceAttributes = (ResourceAttributes)attributes;
                    Date creationDate = resourceAttributes.getCreationDate();
                    if (creationDate != null)
                        creationMillis = creationDate.getTime();
                    Date lastModifiedDate = resourceAttributes.getLastModifiedDate();
                    if (lastModifiedDate != null) {
                        lastModifiedMillis = lastModifiedDate.getTime();
                        lastModifiedText = DateFormats.formats[0].format(lastModifiedDate);
                    } else {
                        // Without a last-modified date the text shows the current time, while
                        // lastModifiedMillis stays 0.
                        lastModifiedText = DateFormats.formats[0].format(new Date());
                    }
                    contentLength = resourceAttributes.getContentLength();
                }
            } catch (NamingException namingException) {
                exists = false;
            }
    }

    public void reset() {
        lookupResult = null;
        dirContext = null;
        resource = null;
        attributes = null;
        path = null;
        creationMillis = 0L;
        lastModifiedText = null;
        lastModifiedMillis = 0L;
        contentLength = -1L;
        // Directory is the default; load clears it only when the lookup yields a Resource.
        isDirectory = true;
        exists = false;
        context = null;
        content = null;
    }

    /**
     * Loads immediately, so a new entry already reflects the path's state at construction.
     */
    public ResourceEntry(DateFormats owner, String resourcePath, DirContext resources) {
        load(resourcePath, resources);
    }
}
