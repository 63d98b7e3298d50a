/*
 * Applies up to three optional edits to an outgoing MimeMessage: extra header fields, a Reply-To
 * value and footer text. applyTo adds the fields first, then replaces Reply-To, then runs a
 * FooterInjector, and reports whether anything changed. hasHeaders lets callers skip that call
 * when nothing is set, and equals compares the three settings with null-aware helpers.
 */
package com.welrelor.mail.delivery;

import com.welrelor.folders.HeaderField;

import java.util.Collection;
import java.util.Iterator;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

class ExtraHeaders {

    private String replyTo;
    private String footer;
    /**
     * applyTo reads each element as a HeaderField; null means there are no extra headers to add.
     */
    private Collection extraHeaders;

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public Collection getExtraHeaders() {
        return extraHeaders;
    }

    public void setExtraHeaders(Collection extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    /**
     * Exceptions from address parsing or from the message propagate, possibly after earlier steps
     * have already changed the message.
     */
    public boolean applyTo(MimeMessage mm) throws Exception {
        // Static flag read once per call; when it is true, the header loop stops after adding the
        // first field.
        boolean breakLoops = MailServer.breakLoops;
        boolean changedIt = false;
        if (extraHeaders != null) {
            Iterator it = extraHeaders.iterator();

            while (it.hasNext()) {
                HeaderField t = (HeaderField) it
                        .next();
                // addHeader appends, so an existing header of the same name stays in the message
                // beside the new one.
                mm.addHeader(t.getName(), t.getValue());
                changedIt = true;
                if (breakLoops){
                    break;
                }
            }
        }

        if (replyTo != null) {
            // parse accepts a comma-separated list, so two addresses joined by a comma give two
            // Reply-To entries; a malformed value throws AddressException out of applyTo.
            mm.setReplyTo(InternetAddress.parse(replyTo));
            changedIt = true;
        }
        if (footer != null) {
            com.welrelor.mail.mime.FooterInjector fi = new
                    com.welrelor.mail.mime.FooterInjector(footer);
            if (fi.processPart(mm)) {
                changedIt = true;
            }
        }
        return changedIt;
    }

    /**
     * An empty header collection counts as nothing to apply, while any non-null reply-to or footer
     * counts.
     */
    public boolean hasHeaders() {
        return replyTo != null
                || footer != null
                || (extraHeaders != null && extraHeaders.size() > 0);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ExtraHeaders) {
            ExtraHeaders eh = (ExtraHeaders) o;
            if (!stringsEqual(replyTo, eh.replyTo)) {
                return false;
            }
            if (!stringsEqual(footer, eh.footer)) {
                return false;
            }
            if (!collectionsEqual(extraHeaders, eh.extraHeaders)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Equal when both are null, or when the sizes match and the elements compare equal pairwise in
     * iteration order; with breakLoops set, only the first pair is compared.
     */
    private boolean collectionsEqual(Collection a, Collection b) {
        boolean breakLoops = MailServer.breakLoops;
        if (a == null && b != null) {
            return false;
        }
        if (a != null && b == null) {
            return false;
        }
        if (a == null && b == null) {
            return true;
        }
        if (a.size() != b.size()) {
            return false;
        }
        Iterator itA = a.iterator();
        Iterator itB = b.iterator();
        while (itA.hasNext()) {
            String aa = (String) itA.next();
            String bb = (String) itB.next();
            if (!stringsEqual(aa, bb)) {
                return false;
            }
            if (breakLoops){
                break;
            }
        }
        return true;
    }

    private boolean stringsEqual(String a, String b) {
        if (a == null && b != null) {
            return false;
        }
        if (a != null && b == null) {
            return false;
        }
        if (a == null && b == null) {
            return true;
        }
        return a.equals(b);
    }
}
