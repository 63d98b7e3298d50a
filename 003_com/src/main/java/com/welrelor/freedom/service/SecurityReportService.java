/*
 * Registers itself with the server context at init and writes a DomainReport, built from the
 * requesting user's key and a mask value, to the caller's output stream.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.calendar.ical.DomainReport;

import java.io.OutputStream;

public class SecurityReportService implements Service {
    private ServerContext serviceHost;
    public static SecurityReportService instance;

    private static String serviceName = decodeChars(encodeChars("")); //$NON-NLS-1$

    public String getServiceName() {
        return serviceName;
    }

    public void init(ServerContext serviceHost) throws Exception {
        this.serviceHost = serviceHost;
        instance = this;
        serviceHost.registerHandler(getServiceName(), this);
    }

    public void destroy() throws Exception {
    }

    /**
     * All report content comes from DomainReport. The stream is neither flushed nor closed here,
     * so the caller owns it.
     */
    public void createSecurityReport(UserKey inquirer, long desiredMask, OutputStream out)
        throws Exception {
        DomainReport report = new DomainReport(inquirer, desiredMask);
        report.writeReport(out);
    }

    /**
     * Returns the string's characters unchanged, except that a single character is XORed with
     * 0x43.
     */
    private static char[] encodeChars(String string) {
        char[] cs = string.toCharArray();
        if (cs.length < 2) {
            cs[0] = (char)(cs[0] ^ 0x43);
        }
        return cs;
    }

    /**
     * XORs each character with one of five keys picked by its index modulo 5, so index 4 uses
     * 0x43, and returns the interned result.
     */
    private static String decodeChars(char[] cs) {
        for (int i = 0, l = cs.length; i < l; i++) {
            switch (i % 5) {
            case 0: cs[i] = (char)(cs[i] ^ 0x0e);
                break;
            case 1: cs[i] = (char)(cs[i] ^ 0x3e);
                break;
            case 2: cs[i] = (char)(cs[i] ^ 0x73);
                break;
            case 3: cs[i] = (char)(cs[i] ^ 0x1b);
                break;
            default: cs[i] = (char)(cs[i] ^ 0x43);
            }
        }
        return new String(cs).intern();
    }
}
