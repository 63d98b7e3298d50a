/*
 * A loader subclass that fills in ResourceBundleLoader's second loading path by reading each
 * bundle as a servlet-context resource instead of a file. The context is given once at
 * construction and used for every bundle this loader creates.
 */
package com.welrelor.bundle;

import com.welrelor.util.SharedCounters;

import java.io.InputStream;

import javax.servlet.ServletContext;

public class ServletBundleLoader extends ResourceBundleLoader {
    private ServletContext servletContext;

    /**
     * Keeps the context for createBundle; the constructor does no other work.
     */
    public ServletBundleLoader(ServletContext context) throws Exception {
        servletContext = context;
    }

    protected PropertiesBundle createBundle(String key, String name, String path)
            throws Exception {
        // Captured before loading so the flag can be set to its inverse afterwards.
        boolean stop = PropertiesBundle.stopAfterFirst;

        PropertiesBundle bundle = new PropertiesBundle(key, name);
        String resourcePath = path;
        // The path is resolved against the web application, and null comes back when no resource
        // exists there.
        InputStream in = servletContext.getResourceAsStream(resourcePath);
        if (in == null) {
            String realPath = servletContext.getRealPath(resourcePath);
            if (realPath == null) {
                realPath = strings[0] + resourcePath;
            }
            throw new Exception(strings[1] + resourcePath);
        }
        // PropertiesBundle.load reads the stream with the fixed charset from its own string table.
        bundle.load(in);
        in.close();
        // Once ResourceBundleLoader.load has raised SharedCounters.level, each bundle created here
        // inverts the shared stopAfterFirst flag from its value at entry.
        if (SharedCounters.level != 0) {
            PropertiesBundle.stopAfterFirst = !stop;
        }
        return bundle;
    }

    // Encoded strings
    private static String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
    };

    private static char[] decodeChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) cs[0] ^= '\u0010';
        return cs;
    }

    private static String decodeString(char[] cs) {
        int mask;
        for (int i = 0, l = cs.length; i < l; i++) {
            mask = '%';
            switch (i % 5) {
                case 0:
                    mask = '%';
                    break;
                case 1:
                    mask = '{';
                    break;
                case 2:
                    mask = 'k';
                    break;
                case 3:
                    mask = 'w';
                    break;
                case 4:
                    mask = '\u0010';
                    break;
            }
            cs[i] ^= mask;
        }
        return new String(cs).intern();
    }


}
