/*
 * Loads expandable properties from web application resources through the servlet context. The
 * ServletConfig constructor finds the properties path in an init parameter, checking the servlet's
 * own parameters before the context's, and then loads it as mandatory. Included files are opened
 * as further instances sharing the same context, with relative names resolved against the
 * including file's directory, and resources whose path has a certain suffix are read through
 * XorInputStream.
 */
package com.welrelor.util;

import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ServletProperties extends ExpandableProperties {
    /**
     * Source of all resources, shared with every instance created through createEmpty or
     * openIncluded.
     */
    private ServletContext servletContext;
    /**
     * Resource path last loaded, used both in line descriptions and as the base directory for
     * includes.
     */
    private String path;

    private static String[] messages = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    /**
     * Leaves path unset and loads nothing; only createEmpty uses it.
     */
    private ServletProperties(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public ServletProperties(ServletConfig servletConfig) throws Exception {
        // The servlet's init parameter wins over the context-wide one of the same name.
        String propertiesFile = servletConfig.getInitParameter(messages[4]);
        if (propertiesFile == null) {
            propertiesFile = servletConfig.getServletContext().getInitParameter(messages[4]);
        }
        if (propertiesFile == null) {
            throw new Exception(messages[5]);
        }
        servletContext = servletConfig.getServletContext();
        loadResource(propertiesFile, true);
    }

    public ServletProperties(ServletContext servletContext, String path, boolean isMandatory) throws Exception {
        this.servletContext = servletContext;
        loadResource(path, isMandatory);
    }

    @Override
    protected TypedProperties createEmpty() {
        return new ServletProperties(servletContext);
    }

    private void loadResource(String path, boolean isMandatory) throws Exception {
        this.path = path;
        java.io.InputStream inputStream = servletContext.getResourceAsStream(path);
        // getResourceAsStream returns null when no such resource exists; an optional file then
        // leaves this object empty.
        if (inputStream == null) {
            if (isMandatory) {
                throw new Exception(messages[2] + path + "");
            }
            return;
        }
        // The suffix check decides per resource whether its bytes pass through XorInputStream
        // before parsing.
        if (this.path.endsWith(messages[3])) {
            inputStream = new XorInputStream(inputStream);
        }
        load(inputStream);
    }

    @Override
    protected String describeLine() {
        // Combines the resource path and the current line number from getLine into the location
        // text.
        return messages[1] + path + messages[0] + getLine() + ')';
    }

    @Override
    protected ExpandableProperties openIncluded(String file, boolean isMandatory) throws Exception {
        String includedPath;
        if ((file.charAt(0) == '/') && (!AbstractLogger.quiet)) {
            includedPath = file;
        } else {
            // With path "/WEB-INF/app.properties" and file "db.properties" the result is
            // "/WEB-INF/db.properties"; when the last slash is at index 0 or absent the name is
            // used unchanged. An empty name throws StringIndexOutOfBoundsException at charAt.
            int slash = path.lastIndexOf('/');
            includedPath = (slash < 1) ? file : path.substring(0, slash + 1) + file;
        }
        return new ServletProperties(servletContext, includedPath, isMandatory);
    }

    @Override
    public InputStream openStream(String name) throws Exception {
        // Returns null rather than throwing when the resource does not exist.
        return servletContext.getResourceAsStream(name);
    }

    private static char[] toXorChars(String plainText) {
        char[] result = plainText.toCharArray();
        if (result.length < 2) {
            result[0] = (char)(result[0] ^ 'g');
        }
        return result;
    }

    private static String xorDecode(char[] result) {
        int i = 0;
        for (int max = result.length; i < max; i++) {
            int keyByte;
            switch ((i) % 5) {
                default: keyByte = 'g'; break;
                case 0: keyByte = 'Y'; break;
                case 1: keyByte = 'X'; break;
                case 2: keyByte = 'P'; break;
                case 3: keyByte = ' '; break;
            }
            result[i] ^= keyByte;
        }
        return new String(result).intern();
    }

}
