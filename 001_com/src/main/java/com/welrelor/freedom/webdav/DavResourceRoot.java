package com.welrelor.freedom.webdav;

import com.welrelor.util.WrappedRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.Vector;
import java.util.jar.Manifest;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.apache.catalina.Context;
import org.apache.catalina.WebResource;
import org.apache.catalina.webresources.AbstractResource;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * The resources that the container's WebdavServlet works on, over one request's WebDavContext: a
 * path is looked up as a ResourceEntry, a folder is made by createSubcontext, a file written by
 * bind (new) or rebind (existing) and removed by unbind, as the servlet did on the directory context.
 */
class DavResourceRoot extends StandardRoot {
    private final DirContext resources;

    DavResourceRoot(Context context, DirContext resources) {
        super(context);
        this.resources = resources;
    }

    public WebResource getResource(String path) {
        return new DavWebResource(this, path, new ResourceEntry(null, path, resources));
    }

    public String[] list(String path) {
        Vector names = new Vector();
        try {
            for (NamingEnumeration e = resources.list(path); e.hasMoreElements();) {
                names.addElement(((NameClassPair)e.nextElement()).getName());
            }
        } catch (NamingException e) {
            // a missing folder lists nothing
        }
        return (String[])names.toArray(new String[names.size()]);
    }

    public boolean mkdir(String path) {
        try {
            resources.createSubcontext(path, null);
            return true;
        } catch (NamingException e) {
            return false;
        }
    }

    public boolean write(String path, InputStream is, boolean overwrite) {
        boolean exists = new ResourceEntry(null, path, resources).exists;
        if (exists && !overwrite) {
            return false;
        }
        try {
            if (exists) {
                resources.rebind(path, is, null);
            } else {
                resources.bind(path, is, null);
            }
            return true;
        } catch (NamingException e) {
            return false;
        }
    }

    /**
     * One path's entry as the servlet reads it.
     */
    static class DavWebResource extends AbstractResource {
        private final ResourceEntry entry;

        DavWebResource(DavResourceRoot root, String path, ResourceEntry entry) {
            super(root, path);
            this.entry = entry;
        }

        public long getLastModified() {
            return entry.lastModifiedMillis;
        }

        public boolean exists() {
            return entry.exists;
        }

        public boolean isVirtual() {
            return false;
        }

        public boolean isDirectory() {
            // a missing entry reads as a directory in ResourceEntry
            return entry.exists && entry.isDirectory;
        }

        public boolean isFile() {
            return entry.exists && !entry.isDirectory;
        }

        public boolean delete() {
            try {
                entry.context.unbind(entry.path);
                return true;
            } catch (NamingException e) {
                return false;
            }
        }

        public String getName() {
            return entry.path.substring(entry.path.lastIndexOf('/') + 1);
        }

        public long getContentLength() {
            return entry.contentLength;
        }

        public String getCanonicalPath() {
            return null;
        }

        public boolean canRead() {
            return entry.exists;
        }

        public byte[] getContent() {
            return null;
        }

        public long getCreation() {
            return entry.creationMillis;
        }

        public URL getURL() {
            return null;
        }

        public URL getCodeBase() {
            return null;
        }

        public Certificate[] getCertificates() {
            return null;
        }

        public Manifest getManifest() {
            return null;
        }

        protected InputStream doGetInputStream() {
            try {
                return entry.openStream();
            } catch (IOException e) {
                throw new WrappedRuntimeException(e);
            }
        }

        protected Log getLog() {
            return LogFactory.getLog(DavResourceRoot.class);
        }
    }
}
