package com.welrelor.mail;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;

/**
 * A Content-Disposition header (or, where a part has none, its content type) taken apart into
 * its value and parameters.
 */
public class ParsedHeader extends ContentDisposition {

    public ParsedHeader(String header) throws ParseException {
        super(header);
    }

    /** True if the header's value is the given one (case ignored). */
    public boolean hasDisposition(String disposition) {
        return disposition.equalsIgnoreCase(getDisposition());
    }

    public boolean hasFlag(String disposition) {
        return hasDisposition(disposition);
    }
}
