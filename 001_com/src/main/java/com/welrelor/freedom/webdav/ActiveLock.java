/*
 * Describes one WebDAV lock and writes it as an "activelock" element through Tomcat's XMLWriter,
 * where mode 0 opens an element, 1 closes it and 2 writes an empty one. The timeout element and
 * isExpired both measure expiryMillis against the current clock at call time. writeXml always
 * hides the real tokens behind one placeholder. The full form lists every stored token.
 */
package com.welrelor.freedom.webdav;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.util.XMLWriter;

class ActiveLock {
    String type;
    String scope;
    /**
     * Only the value 3 is written as "Infinity"; every other depth, including 1, is written as
     * "0".
     */
    int depth;
    String owner;
    Vector tokens;
    /**
     * Absolute expiry time in epoch milliseconds, not a duration.
     */
    long expiryMillis;
    Date creationDate;
    String separator;
    
    /**
     * With full set, one href is written per stored token, and none at all when the vector is
     * empty; otherwise a single placeholder href is written whatever the tokens are.
     */
    public void writeActiveLock(XMLWriter writer, boolean full) {
        writer.writeElement(null, "activelock", 0);
        writer.writeElement(null, "locktype", 0);
        writer.writeElement(null, type, 2);
        writer.writeElement(null, "locktype", 1);
        writer.writeElement(null, "lockscope", 0);
        writer.writeElement(null, scope, 2);
        writer.writeElement(null, "lockscope", 1);
        writer.writeElement(null, "depth", 0);
        if (depth == 3) {
            writer.writeText("Infinity");
        } else {
            writer.writeText("0");
        }
        writer.writeElement(null, "depth", 1);
        writer.writeElement(null, "owner", 0);
        writer.writeText(owner);
        writer.writeElement(null, "owner", 1);
        writer.writeElement(null, "timeout", 0);
        // Integer division drops the fraction, so 90,500 ms left is reported as "Second-90".
        long secondsLeft = (this.expiryMillis - System.currentTimeMillis()) / 1000L;
        writer.writeText("Second-" + secondsLeft);
        writer.writeElement(null, "timeout", 1);
        writer.writeElement(null, "locktoken", 0);
        if (full) {
            // The loop's update clause closes each href after its token text is written.
            for(Enumeration tokenEnum = this.tokens.elements(); tokenEnum.hasMoreElements(); writer.writeElement(null, "href", 1)) {
                writer.writeElement(null, "href", 0);
                writer.writeText("opaquelocktoken:" + tokenEnum.nextElement());
            }
        } else {
            writer.writeElement(null, "href", 0);
            writer.writeText("opaquelocktoken:" + "dummytoken");
            writer.writeElement(null, "href", 1);
        }

        writer.writeElement(null, "locktoken", 1);
        writer.writeElement(null, "activelock", 1);
    }
    
    public void writeXml(XMLWriter writer) {
        this.writeActiveLock(writer, false);
    }
    
    public boolean isExclusive() {
        // Case-sensitive match, so only the exact lowercase "exclusive" counts.
        return this.scope.equals("exclusive");
    }
    
    public boolean isExpired() {
        long currentTime = System.currentTimeMillis();
        return currentTime > this.expiryMillis;
    }
    
    public String toString() {
        String text = "Type:" + this.type + "\n";
        text = text + "Scope:" + this.scope + "\n";
        text = text + "Depth:" + this.depth + "\n";
        text = text + "Owner:" + this.owner + "\n";
        text = text + "Expiration:" + DateFormats.formats[0].format(new Date(this.expiryMillis)) + "\n";

        // The loop body is empty; the update clause appends one "Token:" line per token.
        for(Enumeration tokenEnum = this.tokens.elements(); tokenEnum.hasMoreElements(); text = text + "Token:" + tokenEnum.nextElement() + "\n") {
        }

        return text;
    }
    
    /**
     * Defaults are an exclusive write lock at depth 0 with an empty owner and no tokens; expiry 0
     * makes isExpired true until a later time is set.
     */
    public ActiveLock(WebdavServlet servlet) {
        this.separator = "/";
        this.type = "write";
        this.scope = "exclusive";
        this.depth = 0;
        this.owner = "";
        this.tokens = new Vector();
        this.expiryMillis = 0L;
        this.creationDate = new Date();
    }
}
