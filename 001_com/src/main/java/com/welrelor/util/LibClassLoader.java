package com.welrelor.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from the jar and zip files of a directory (the server's lib directory).
 */
public class LibClassLoader extends URLClassLoader {
    public LibClassLoader(File libDir, ClassLoader parent) throws MalformedURLException {
        super(jarsOf(libDir), parent);
    }

    private static URL[] jarsOf(File dir) throws MalformedURLException {
        File[] files = dir.listFiles();
        if (files == null) {
            return new URL[0];
        }
        java.util.Arrays.sort(files);
        java.util.List urls = new java.util.ArrayList();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName().toLowerCase();
            if (files[i].isFile() && (name.endsWith(".jar") || name.endsWith(".zip"))) {
                urls.add(files[i].toURI().toURL());
            }
        }
        return (URL[]) urls.toArray(new URL[urls.size()]);
    }
}
