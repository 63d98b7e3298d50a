/*
 * Reads a named file from /WEB-INF/templates/ in the web application into a string, throwing an
 * exception that names the path if the resource does not exist.
 */
package com.welrelor.freedom.servlet;

import java.io.InputStream;

import javax.servlet.ServletContext;

public class TemplateLoader {
    static String loadTemplate(ServletContext context, String fileName) throws Exception {
        String path = "/WEB-INF/templates/" + fileName;
        InputStream stream = context.getResourceAsStream(path);
        if (stream == null)
            throw new Exception("Resource not found: " + path);
        byte[] data = new byte[stream.available()];
        stream.read(data);
        // Bytes are decoded with the platform default charset.
        return new String(data);
    }

}
