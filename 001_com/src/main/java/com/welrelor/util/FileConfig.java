/*
 * Loads properties from one file, named directly or by the first "-cfg=" argument, and remembers
 * that file's path. loadFile stores the path and passes the stream to the inherited load, first
 * wrapping it in XorInputStream when the name ends in ".dat". openStream and loadChild resolve
 * names against the directory of the stored path. describeLocation adds that path to the current
 * line number for messages.
 */
package com.welrelor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
     Configuartion loaded from a properties file.  The file is given either
     directly by path or via the "-cfg=<filename>" argument.  Files ending in
     ".dat" are read through an XOR-decoding stream.  Included files are
     resolved relative to the properties file that includes them.
 */
public class FileConfig
        extends ExtendedProperties {
    private String path;

    public String getPath() {
        return path;
    }

    public void loadFile(String path_)
            throws IOException {
        InputStream in = new FileInputStream(path_);
        // path is stored before load runs, because resolveRelativeFile and describeLocation both
        // read it.
        path = path_;
        if (path_.endsWith(".dat")) {
            in = new XorInputStream(in);
        }
        // finally closes the stream even when load throws; when the XOR wrapper is in use, closing
        // it closes the file underneath.
        try {
            load(in);
        } finally {
            in.close();
        }
    }

    public InputStream openStream(String name_)
            throws Exception {
        File file = resolveRelativeFile(name_);
        return new FileInputStream(file);
    }

    private File resolveRelativeFile(String filename_)
            throws Exception {
        // With path "/cfg/Main.cfg" and name "Db.cfg", this resolves to "/cfg/Db.cfg".
        File self = new File(path);
        File parent = self.getParentFile();
        File file = new File(parent, filename_);
        return file;
    }

    protected ExtendedProperties loadChild(String name_, boolean require_)
            throws Exception {
        File file = resolveRelativeFile(name_);
        String fileName = file.getAbsolutePath();
        // A missing child that is not required gives an empty FileConfig, built by the private
        // constructor with no path, instead of an error.
        if (!file.exists()) {
            if (require_) {
                throw new Exception("File not found: " + fileName);
            }
            return new FileConfig();
        }
        return new FileConfig(fileName);
    }

    protected String describeLocation() {
        return " (file: " + path + " - line: " + getLineNumber() + ')';
    }

    protected ConfigProperties newEmpty() {
        return new FileConfig();
    }

    public FileConfig(String[] args_)
            throws Exception {
        int l = args_.length;
        String path = null;
        // found stops the loop at the first "-cfg=" argument, so for {"-x", "-cfg=a.cfg",
        // "-cfg=b.cfg"} only a.cfg is loaded. The local path shadows the field; loadFile sets the
        // field.
        for (int i = 0, found = 0; i < l && found == 0; i++) {
            String s = args_[i];
            if (s.startsWith("-cfg=")) {
                path = s.substring(5);
                // A bare "-cfg=" is rejected here rather than becoming an attempt to open an empty
                // file name.
                if (path.length() == 0) {
                    throw new Exception("Bad command line: filename required after '-cfg='");
                }
                found = 1;
            }
        }
        if (path == null) {
            throw new Exception("Missing parameter: -cfg<configuration file>");
        }
        loadFile(path);
    }

    private FileConfig() {
    }

    public FileConfig(String path_)
            throws Exception {
        loadFile(path_);
    }
}
