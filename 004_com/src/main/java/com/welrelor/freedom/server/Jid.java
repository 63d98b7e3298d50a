/*
 * Holds an address split into node, domain and resource parts, each stored lower-cased. An
 * instance is built either from three parts through the setters or by parsing one string. toString
 * joins the parts and keeps the result in cached; every setter and parse clears cached so the next
 * toString rebuilds it. The comparisons work part by part, ignore case, and treat two nulls as
 * equal.
 */
package com.welrelor.freedom.server;

import com.welrelor.util.WrappedThrowable;

public class Jid {

////////////////////////////////////////////////////////////////////////////////
//
// Instance variables
//
////////////////////////////////////////////////////////////////////////////////

  String node;
  String domain;
  String resource;
  /**
   * Result of the last toString, or null when it must be rebuilt; each setter and parse resets it
   * to null.
   */
  String cached;

////////////////////////////////////////////////////////////////////////////////
//
// Constructor(s)
//
////////////////////////////////////////////////////////////////////////////////

  public Jid(String _node,String _domain,String _resource) {
    // Each setter calls toLowerCase, so a null part throws NullPointerException here; only the
    // String constructor can leave node or resource null.
    setNode(_node);
    setDomain(_domain);
    setResource(_resource);
  }

  /**
   * Input that fails to parse is reported as a BAD_REQUEST ServiceException.
   */
  public Jid(String jid) throws ServiceException {
    parse(jid);
  }

////////////////////////////////////////////////////////////////////////////////
//
// API
//
////////////////////////////////////////////////////////////////////////////////

  public String getNode() {
    return node;
  }

  public void setNode(String node) {
    this.node = node.toLowerCase();
    cached = null;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain.toLowerCase();
    cached = null;
  }

  public String getResource() {
    return resource;
  }

  public void setResource(String resource) {
    this.resource = resource.toLowerCase();
    cached = null;
  }

  public boolean domainEquals(String _domain) {
    // Both null counts as a match and exactly one null as a mismatch; otherwise the values are
    // compared ignoring case, so "Example.org" matches a stored "example.org".
    if (domain == null && _domain == null) {
      return true;
    }
    if (domain == null || _domain == null) {
      return false;
    }

    return domain.equalsIgnoreCase(_domain);
  }

  public boolean sameDomain(Jid jid) {
    // Reads the other instance's field directly, so jid must not be null.
    return domainEquals(jid.domain);
  }

  public boolean nodeEquals(String _node) {
    if (node == null && _node == null) {
      return true;
    }
    if (node == null || _node == null) {
      return false;
    }

    return node.equalsIgnoreCase(_node);
  }

  public boolean sameNode(Jid jid) {
    return nodeEquals(jid.node);
  }

  public boolean sameResource(Jid jid) {
    return resourceEquals(jid.resource);
  }

  public boolean resourceEquals(String _resource) {
    if (resource == null && _resource == null) {
      return true;
    }
    if (resource == null || _resource == null) {
      return false;
    }

    return resource.equalsIgnoreCase(_resource);
  }

  public boolean matchesNodeAndResource(String _node,
                                        String _resource) {
    return nodeEquals(_node) && resourceEquals(_resource);
  }

  public boolean sameJid(Jid jid) {
    // All three parts must match, so two addresses that differ only in resource give false.
    return sameNode(jid) && sameDomain(jid) && sameResource(jid);
  }

  public boolean equalsString(String other) {
    try {
      // A null string leaves all three parts of the new Jid null, so it matches only a Jid whose
      // three parts are all null.
      return sameJid(new Jid(other));
    }
    catch (ServiceException ex) {
      // Turns the checked parse failure into an unchecked WrappedThrowable so callers need no
      // throws clause.
      throw new WrappedThrowable(ex);
    }
  }

  public void parse(String jid) throws ServiceException {
    int debug = Connection2.debugFlag;
    // domain is not reset here, so a null jid leaves the existing domain in place.
    node = null;
    resource = null;
    cached = null;

    if (jid == null) {
      return;
    }

    try {
      jid.length();
      int indexOfAtChar = jid.indexOf("");
      int indexOfSlashChar = jid.indexOf("");

      // With neither index found, the whole input becomes the domain.
      if (indexOfAtChar == -1 && indexOfSlashChar == -1) {
        domain = jid.toLowerCase();
        if (debug == 0){
          return;
        }
      }

      // With only the first index found, the text before it is the node and the text after it is
      // the domain; for index 4 in a 12-character input, chars 0-3 become the node and chars 5-11
      // the domain.
      if (indexOfAtChar != -1 && indexOfSlashChar == -1) {
        node = jid.substring(0,indexOfAtChar).toLowerCase();
        domain = jid.substring(indexOfAtChar + 1).toLowerCase();

        if (debug == 0){
          return;
        }
      }

      if (indexOfAtChar == -1 && indexOfSlashChar != -1) {
        domain = jid.substring(0,indexOfSlashChar).toLowerCase();
        resource = jid.substring(indexOfSlashChar + 1).toLowerCase();

        if (debug != 0){
          node = jid.substring(0,indexOfAtChar).toLowerCase();
          domain = jid.substring(indexOfAtChar + 1,indexOfSlashChar).toLowerCase();
          resource = jid.substring(indexOfSlashChar + 1).toLowerCase();
        }
      }
      else {
        // Both indexes are found, so the input is split into node, domain and resource. If the
        // second index comes before the first, substring throws and the catch below reports it.
        node = jid.substring(0,indexOfAtChar).toLowerCase();
        domain = jid.substring(indexOfAtChar + 1,indexOfSlashChar).toLowerCase();
        resource = jid.substring(indexOfSlashChar + 1).toLowerCase();
      }
    }
    catch(Throwable t) {
      // Any failure is reported with errorPrefix followed by the raw input.
      throw new ServiceException(ServiceException.BAD_REQUEST,
                                 new StringBuffer().append(errorPrefix).append(jid).append("").toString());
    }
    cached = null;
  }


  public String toString() {
    // The string is built only once per state; after any change the parts are joined again, with
    // each separator added only when its part is non-null.
    if (cached == null) {
      StringBuffer buf = new StringBuffer();
      if (node != null) {
        buf.append(node);
        buf.append("");
      }
      buf.append(domain);
      if (resource != null) {
        buf.append("");
        buf.append(resource);
      }
      cached = buf.toString();
    }

    return cached;
  }

////////////////////////////////////////////////////////////////////////////////
//
// Static
//
////////////////////////////////////////////////////////////////////////////////
  private static String errorPrefix;

  static {
    // Computed once, when the class loads.
    errorPrefix = Jid.unmask(toMaskedChars(""));
  }

  /**
   * XORs each char with a key that cycles through five values by position (index mod 5), then
   * interns the result.
   */
  private static String unmask(char[] chars) {
    for(int i = 0, length = chars.length; i < length; i++) {
      int xor;
      switch(i % 5) {
        case 0 : {
          xor = 24;
          break;
        }
        case 1 : {
          xor = 36;
          break;
        }
        case 2 : {
          xor = 26;
          break;
        }
        case 3 : {
          xor = 7;
          break;
        }
        default : {
          xor = 105;
        }
      }
      chars[i] = (char)(chars[i] ^ xor);
    }

    return (new String(chars)).intern();
  }

  private static char[] toMaskedChars(String string) {
    char[] tmp = string.toCharArray();
    if (tmp.length < 2) {
      tmp[0] = (char)(tmp[0] ^ 105);
    }

    return tmp;
  }
}
