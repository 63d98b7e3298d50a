package com.welrelor.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Facilitates wrapping a response such that it can be written
 * normally, with no awareness of the fact that the output is
 * being written to a <code>Writer</code> rather than a stream.
 * @see javax.servlet.http.HttpServletResponseWrapper
 */
public class WriterResponseWrapper extends HttpServletResponseWrapper {

    private PrintWriter printWriter;

    /**
     * Create the writer and assign the target of the writes.
     * @param response the original response.
     * @param writer the writer that will write the output.
     */
    public WriterResponseWrapper(HttpServletResponse response, Writer writer) {
        super(response);

        printWriter = writer instanceof PrintWriter ? (PrintWriter) writer : new PrintWriter(writer);
    }

    /**
     * Return the writer being wrapped. This
     * method is overridden to return the writer
     * that was provided in the constructor.
     * @return the writer.
     */
    public PrintWriter getWriter() throws IOException {
        return printWriter;
    }

}
