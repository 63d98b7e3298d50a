/*
 * Resource attributes for one storage path, filled in lazily from the owning WebDavContext. Each
 * getter checks a "not fetched" marker, which is -1 for the numeric fields or the
 * collectionChecked flag for the folder test. On first use it asks the store or the context and
 * caches the answer in the inherited field. It then returns the cached field or lets the
 * superclass format it. Most getters flag the request for rollback and rethrow failures as
 * WrappedRuntimeException. Repeated calls cost no further storage access.
 */
package com.welrelor.freedom.webdav;

import com.welrelor.freedom.model.PathUtils;
import com.welrelor.util.WrappedRuntimeException;

import java.util.Date;

import org.apache.naming.resources.ResourceAttributes;

public class DavResourceAttributes extends ResourceAttributes {
    private final WebDavContext parent;
    protected String path;
    /**
     * Guards the inherited collection field so the entry-type query runs at most once per
     * instance.
     */
    protected boolean collectionChecked;

    public String getResourceType() {
        try {
            if (!this.collectionChecked) {
                // An entry type of 0 marks a folder; the root path always reports 0 without a
                // storage call.
                this.collection = WebDavContext.getEntryType(this.parent, this.path) == 0;
                this.collectionChecked = true;
            }

            // The superclass picks the resource-type value from the collection field set just
            // above.
            return super.getResourceType();
        } catch (Exception e) {
            WebDavContext.rollback(this.parent);
            throw new WrappedRuntimeException(e);
        }
    }

    public String getName() {
        if (this.name == null) {
            // Derived once from the path and cached; storage is never consulted for the name.
            this.name = PathUtils.getFileName(this.path);
        }

        return this.name;
    }

    public Date getLastModifiedDate() {
        try {
            // -1 means not yet fetched; any other value, including 0, is treated as already known.
            if (this.lastModified == -1L) {
                this.lastModified = this.fetchLastModified();
            }

            return super.getLastModifiedDate();
        } catch (Exception e) {
            WebDavContext.rollback(this.parent);
            throw new WrappedRuntimeException(e);
        }
    }

    public long getLastModified() {
        try {
            if (this.lastModified != -1L) {
                return this.lastModified;
            } else {
                this.lastModified = this.fetchLastModified();
                return this.lastModified;
            }
        } catch (Exception e) {
            WebDavContext.rollback(this.parent);
            throw new WrappedRuntimeException(e);
        }
    }

    private long fetchContentLength() throws Exception {
        // The root path is answered without touching storage.
        if (this.path.equals("/")) {
            return 0L;
        } else {
            // Folders (entry type 0) answer 0 without a second storage call.
            return WebDavContext.getEntryType(this.parent, this.path) == 0 ? 0L : WebDavContext.getStorage(this.parent).getLastModified(WebDavContext.getUser(this.parent), this.path);
        }
    }

    private long fetchLastModified() throws Exception {
        // The root path returns a fixed value and never reaches storage.
        if (this.path.equals("/")) {
            return 1827387392L;
        } else {
            return WebDavContext.getStorage(this.parent).getLength(WebDavContext.getUser(this.parent), this.path);
        }
    }

    public Date getCreationDate() {
        try {
            if (this.creation == -1L) {
                // Filled by the same fetch helper as the last-modified value.
                this.creation = this.fetchLastModified();
            }

            return super.getCreationDate();
        } catch (Exception e) {
            WebDavContext.rollback(this.parent);
            throw new WrappedRuntimeException(e);
        }
    }

    public long getCreation() {
        try {
            if (this.creation != -1L) {
                return this.creation;
            } else {
                this.creation = this.fetchLastModified();
                return this.creation;
            }
        } catch (Exception e) {
            WebDavContext.rollback(this.parent);
            throw new WrappedRuntimeException(e);
        }
    }

    public long getContentLength() {
        try {
            // Once a length has been fetched it is reused, even when the fetch returned 0.
            if (this.contentLength != -1L) {
                return this.contentLength;
            } else {
                this.contentLength = this.fetchContentLength();
                return this.contentLength;
            }
        } catch (Exception e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Shares the collectionChecked cache with getResourceType, so whichever runs first does the
     * lookup for both.
     */
    public boolean isCollection() {
        try {
            if (!this.collectionChecked) {
                this.collection = WebDavContext.getEntryType(this.parent, this.path) == 0;
                this.collectionChecked = true;
            }

            return super.isCollection();
        } catch (Exception e) {
            WebDavContext.rollback(this.parent);
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * The path is expected to be an already resolved storage path, as getAttributes in
     * WebDavContext passes it; nothing is fetched until a getter runs.
     */
    public DavResourceAttributes(WebDavContext ctx, String filePath) {
        this.parent = ctx;
        this.collectionChecked = false;
        this.path = filePath;
    }
}
