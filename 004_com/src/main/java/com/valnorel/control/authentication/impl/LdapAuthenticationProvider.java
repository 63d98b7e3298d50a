/*
 * Checks a password against an LDAP directory in two steps: it searches under a base branch for
 * the user's distinguished name, then binds with that name and the password. getDN finds the
 * search parameters for a lowercased domain in domainQueries, which may hold one parameter set or
 * a list of them. When there is no entry, it builds default parameters from the domain and stores
 * them. It then tries each branch in turn until one yields a name. search reads first and last
 * names from the first match. authenticateInternal turns every failure into false.
 */
package com.valnorel.control.authentication.impl;

import com.valnorel.control.authentication.AccountInfo;
import com.welrelor.util.TextUtils;
import com.welrelor.util.SharedCounters;

import java.util.List;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Authenticates a username/password against a directory using plain LDAP queries.
 */
public class LdapAuthenticationProvider extends ActiveDirectoryAuthenticationProvider {
  /**
   * In this class the directory name appears only in log messages.
   */
  protected String getDirectoryName() {
    return strings[14];
  }

  protected AccountInfo search(String searchRdn, LdapSearchParameters params) throws Exception {
    SearchControls controls;
    String firstName=null;
    String lastName=null;
    String[] requestAttr;
    NamingEnumeration nms;
    boolean namesFound=false;
    // By default one attribute holding the full name is requested, and the search covers only the
    // branch's direct children (one level); the other settings request separate first-name and
    // last-name attributes.
    boolean namesBunchedFirst=prop.getBooleanDefault(strings[21],true);
    boolean valid = true;
    boolean searchSubtree=prop.getBooleanDefault(strings[17],false);
    String uidAttr = prop.getStringDefault(strings[11],strings[3]);
    if (namesBunchedFirst) {
      requestAttr = new String[1];
      requestAttr[0] = strings[19];
    } else {
      String firstNameKey = prop.getStringDefault(strings[16],strings[15]);
      String lastNameKey = prop.getStringDefault(strings[23],strings[20]);
      requestAttr = new String[2];
      requestAttr[0] = firstNameKey;
      requestAttr[1] = lastNameKey;
    }

    // Checking the log level first avoids building the message when level 2 is off.
    if (SharedCounters.getInstance().isLoggable(2)) {
      SharedCounters.getInstance().logMessage(2, new StringBuffer().append(strings[8]).append(getDirectoryName()).append(strings[9]).append(params.ldapBranch).append(strings[5]).append(uidAttr).append(strings[2]).append(searchRdn).append(strings[24]).append(searchSubtree).toString());
    }
    try {

      controls = new SearchControls();
      controls.setReturningAttributes(requestAttr);
      if (searchSubtree) {
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      } else {
        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
      }

      // the user name is passed as a filter argument so that it gets escaped
      nms = browseDirContext.search(params.ldapBranch,new StringBuffer().append("").append(uidAttr).append('=').append("{0}").append("").toString(),new Object[]{searchRdn},controls);
    } catch (NamingException ne) {
      SharedCounters.getInstance().logMessageException(2, new StringBuffer().append(strings[8]).append(getDirectoryName()).append(strings[4]).toString(), ne);
      // Connection loss is rethrown so the caller can react to it; any other naming error means no
      // account, returned as null.
      if (ne instanceof CommunicationException) {
        throw ne;
      } else {
        return null;
      }
    }

    // only the first search result is read
    while (!namesFound && nms.hasMore()) {
      namesFound=true;
      SearchResult sr = (SearchResult)nms.next();
      // i counts name values; in full-name mode it stays 0, so every value overwrites both names
      // and the last value wins.
      int i=0;
      Attributes answer = sr.getAttributes();
      // JNDI does not guarantee that getAll returns attributes in the order of requestAttr, so in
      // two-attribute mode the first value read becomes firstName whichever attribute it came
      // from.
      NamingEnumeration e = answer.getAll();
      while (e.hasMore()) {
        Attribute a = (Attribute)e.next();
        NamingEnumeration values = a.getAll();
        while (values.hasMore()) {
          Object value=values.next();
          if (i==0) {
            if (namesBunchedFirst) {
              String[] namesList = TextUtils.splitAtLast(value.toString(),' ');
              if (namesList.length>0) {
                firstName = namesList[0];
              }
              if (namesList.length>1) {
                lastName = namesList[namesList.length-1];
              }
              firstName = TextUtils.nullToEmpty(firstName);
              lastName = TextUtils.nullToEmpty(lastName);
            } else {
              firstName=value.toString();
              i++;
            }
          } else if (i==1) {
            // Once i is 1, every later value overwrites lastName.
            lastName=value.toString();
            namesFound=true;
          }
        }
        // valid becomes false as soon as any attribute passes isValidatingAttribute; after that
        // the && skips further checks.
        if (valid && isValidatingAttribute(a)) {
          valid = false;
        }
      }
    }
    // There are three outcomes: nothing found, or no attribute passed the check (both return
    // null), or an AccountInfo with no middle name.
    if (!namesFound) {
      SharedCounters.getInstance().logMessage(2, new StringBuffer().append(strings[6]).append(getDirectoryName()).append(strings[22]).append(params.ldapBranch).append(strings[5]).append(uidAttr).append(strings[2]).append(searchRdn).append(strings[7]).toString());
      return null;
    } else if (valid) {
      SharedCounters.getInstance().logMessage(3, strings[18]);
      return null;
    } else {
      return new AccountInfo(firstName,null,lastName);
    }
  }

  private LdapSearchParameters getDefaultLdapSearchParameters(String domain) throws Exception {
    StringBuffer sf = new StringBuffer();
    // Each token of the domain is prefixed with a fixed string from the table to build the
    // expected base branch.
    for (StringTokenizer st = new StringTokenizer(domain,"",false); st.hasMoreTokens();) {
      sf.append(strings[13]).append(st.nextToken());
    }
    String expectedBranch = sf.toString();
    // The suggested community is left null, and the domain is stored lowercased.
    return new LdapSearchParameters(expectedBranch, null, domain.toLowerCase());
  }

  private String getDNInternal(String searchRdn, LdapSearchParameters params) throws Exception {
    // Case-insensitive attribute matching is used instead of a filter string; requesting no
    // attributes returns only the entry names.
    Attributes answer = new BasicAttributes(true);
    String uidAttr = prop.getStringDefault(strings[11],strings[3]);
    Attribute iatt = new BasicAttribute(uidAttr, searchRdn);
    answer.put(iatt);
    String[] requestAttr = new String[0];
    if (SharedCounters.getInstance().isLoggable(2)) {
      SharedCounters.getInstance().logMessage(2, new StringBuffer().append(strings[8]).append(getDirectoryName()).append(strings[9]).append(params.ldapBranch).append(strings[5]).append(uidAttr).append(strings[2]).append(searchRdn).append("").toString());
    }
    NamingEnumeration nms;
    try {
      nms = browseDirContext.search(params.ldapBranch,answer,requestAttr);
    } catch (NamingException ne) {
      SharedCounters.getInstance().logMessageException(2, new StringBuffer().append(strings[8]).append(getDirectoryName()).append(strings[4]).toString(), ne);
      if (ne instanceof CommunicationException) {
        //reset the directory context and try the search again
        initBrowseDirContext();
        try {
          nms = browseDirContext.search(params.ldapBranch,answer,requestAttr);
        } catch (CommunicationException ce2) {
          SharedCounters.getInstance().logMessageException(0, new StringBuffer().append(strings[10]).append(ce2.getMessage()).toString(), ce2);
        }
      }
      return null;
    }
    boolean dnFound = false;
    String dnResult = null;
    // Only the first match is used, so further entries with the same uid are ignored.
    if (nms.hasMore()) {
      SearchResult sr = (SearchResult)nms.next();
      dnResult = sr.getName();
      // The result name is relative to the search base, so the branch is appended, e.g. "cn=Ada"
      // becomes "cn=Ada,dc=example,dc=com".
      dnResult = new StringBuffer().append(dnResult).append(',').append(params.ldapBranch).toString();
      dnFound=true;
    }
    if (!dnFound) {
      SharedCounters.getInstance().logMessage(2, new StringBuffer().append(strings[6]).append(getDirectoryName()).append(strings[12]).append(params.ldapBranch).append(strings[5]).append(uidAttr).append(strings[2]).append(searchRdn).append(strings[7]).toString());
      return null;
    }
    return dnResult;
  }

  private String getDN(String searchRdn, String domain) throws Exception {
    // Lowercasing makes the cache key case-insensitive, so "Example.COM" and "example.com" share
    // one entry.
    domain = domain.toLowerCase();
    Object obj = domainQueries.get(domain);
    if (obj==null) {
      LdapSearchParameters defaultLdapSearchParameters = getDefaultLdapSearchParameters(domain);
      // The default parameters are cached even if no name is found, so later calls skip rebuilding
      // them.
      domainQueries.put(domain,defaultLdapSearchParameters);
      return getDNInternal(searchRdn,defaultLdapSearchParameters);
    }
    if (obj instanceof LdapSearchParameters) {
      LdapSearchParameters params = (LdapSearchParameters)obj;
      return getDNInternal(searchRdn,params);
    } else {
      List allParams = (List)obj;
      // The list order sets the priority: the first branch that yields a name wins.
      for (int i=0,imx=allParams.size(); i<imx; i++) {
        LdapSearchParameters params = (LdapSearchParameters)allParams.get(i);
        String temp = getDNInternal(searchRdn,params);
        if (temp != null) {
          return temp;
        }
      }
      return null;
    }
  }

  protected boolean authenticateInternal(String username, String domain, String password) throws Exception {
    String ldapName=null;
    try {
      ldapName = getDN(username,domain);
      if (ldapName==null) {
        return false;
      }

      // Binding with the found name and the password is the actual password check; any exception
      // it throws is caught below and yields false.
      initDirContextNoCatch(ldapName,password);
      return true;
     } catch (Throwable t) {
       // Every Throwable, including a CommunicationException from getDN, is logged at level 2 and
       // reported as failed authentication.
       SharedCounters.getInstance().logMessageException(2, new StringBuffer().append(strings[0]).append(getDirectoryName()).append(strings[1]).toString(), t);
    }
    return false;
  }

  protected boolean getDomainFromQuery() {
    // The answer is always false for this provider.
    return false;
  }

  /**
   * Built once during class initialization; it holds configuration keys, default attribute names
   * and log message pieces.
   */
  private static String[] strings = {decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
  decodeString(toXorChars("")),
 };

  private static char[] toXorChars(String s) {
    char[] c = s.toCharArray();
    // Only arrays shorter than two characters get their first character XORed with 116.
    if (c.length<2) {
      c[0]^=116;
    }
    return c;
  }

  private static String decodeString(char[] c) {
    // Each character is XORed with one of five keys chosen by its position modulo 5, e.g. index 9
    // uses case 4.
    for (int i=0,imx=c.length; i<imx; i++) {
      switch (i%5) {
        case 0: c[i]^=54; break;
        case 1: c[i]^=73; break;
        case 2: c[i]^=86; break;
        case 3: c[i]^=103; break;
        case 4: c[i]^=116; break;
      }
    }
    return new String(c).intern();
  }


}
