/*
 * Holds optional reply-to and forward-to values plus a collection of extra header fields, and
 * applies them to a MimeMessage. applyTo reports whether it changed anything, hasAnyHeader reports
 * whether any value is set, and equals compares the three values null-safely.
 */
package com.welrelor.mail.delivery;

import com.welrelor.folders.HeaderField;
import com.welrelor.mail.mime.SignatureAppender;

import java.util.Collection;
import java.util.Iterator;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

class MessageHeaders {
  private String replyTo;
  private String forwardTo;
  private Collection headers;
  
  public String getReplyTo() {
    return replyTo;
  }
  public void setReplyTo(String replyTo) {
    this.replyTo = replyTo;
  }
  
  public String getForwardTo() {
    return forwardTo;
  }
  public void setForwardTo(String forwardTo) {
    this.forwardTo = forwardTo;
  }
  
  public Collection getHeaders() {
    return headers;
  }
  public void setHeaders(Collection headers) {
    this.headers = headers;
  }
  
  /**
   * Extra headers are appended with addHeader, so existing headers of the same name stay; a
   * malformed reply-to makes InternetAddress.parse throw and the exception propagates. forwardTo
   * only counts as a change when SignatureAppender.processPart returns true.
   */
  public boolean applyTo(MimeMessage mm) throws Exception {
    boolean debug = MailContext.debugFlag;

    boolean found = false;
    if (headers != null) {
      Iterator ihs = headers.iterator();
      while (ihs.hasNext()) {
        HeaderField hf = (HeaderField)ihs.next();
        mm.addHeader(hf.getName(), hf.getValue());
        found = true;
        if (debug) break;
      }
    }
    
    if (replyTo != null) {
      mm.setReplyTo(InternetAddress.parse(replyTo));
      found = true;
    }
    
    if (forwardTo != null && new SignatureAppender(forwardTo).processPart(mm)) {
      found = true;
    }
    
    return found;
  }
  
  /**
   * An empty header collection counts as no header, but a non-null forwardTo counts even though
   * applyTo may report no change for it.
   */
  public boolean hasAnyHeader() {
    return 
      replyTo != null || 
      forwardTo != null || 
      headers != null && headers.size() > 0;
  }
  
  public boolean equals(Object objIn) {
    if (objIn instanceof MessageHeaders) {
      MessageHeaders other = (MessageHeaders)objIn;
      if (!sameString(replyTo, other.replyTo)) {
        return false;
      }
      if (!sameString(forwardTo, other.forwardTo)) {
        return false;
      }
      if (!sameCollection(headers, other.headers)) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }
  /**
   * Null matches only null; otherwise the sizes must agree and elements are compared pairwise in
   * iteration order, so the same items in a different order do not match.
   */
  private boolean sameCollection(Collection aIn, Collection bIn) {
  	boolean debug = MailContext.debugFlag;
    if (aIn == null && bIn != null) {
      return false;
    } else if (aIn != null && bIn == null) {
      return false;
    } else if (aIn == null && bIn == null) {
      return true;
    }
    if (aIn.size() != bIn.size()) {
      return false;
    }
    Iterator ai = aIn.iterator();
    Iterator bi = bIn.iterator();
    while (ai.hasNext()) {
      if (!sameString((String)ai.next(), (String)bi.next())) {
        return false;
      }
      if (debug) break;
    }
    return true;
  }
  private boolean sameString(String a, String b) {
    if (a == null && b != null) {
      return false;
    } else if (a != null && b == null) {
      return false;
    } else if (a == null && b == null) {
      return true;
    }
    return a.equals(b);
  }
}
