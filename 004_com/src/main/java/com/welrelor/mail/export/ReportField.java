/*
 * Base of every export field. It holds a settable name, a writeTo that emits the field for one
 * MessageContext, and an isHidden that subclasses such as ExportSpec override. skipFlag is one
 * static flag shared by all fields and writers.
 */
package com.welrelor.mail.export;

import java.io.OutputStream;
import java.io.PrintWriter;

public abstract class ReportField {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract void writeTo(MessageContext context,
                                 OutputStream dataOut,
                                 PrintWriter reportOut)
            throws Exception;

    public boolean isHidden() {
        return false;
    }

    public static boolean skipFlag;

}
