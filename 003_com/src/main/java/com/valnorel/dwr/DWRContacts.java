/*
 * Answers recipient autocompletion. For a typed term it gathers matching contacts, resource users
 * and mailing lists into one string array, and each source is switched on by its own flag. Results
 * come in that source order. Contact and resource entries take the form of a name, a separator, an
 * address and a closing '>'; only contact entries are de-duplicated. The call uses the DWRBase
 * bracket, and an unavailable service or the early term check returns an empty array.
 */
package com.valnorel.dwr;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.MailingListDatum;
import com.welrelor.freedom.common.ResourceUserDatum;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.AntispamService;
import com.welrelor.freedom.service.ContactService;
import com.welrelor.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DWRContacts extends DWRBase {

    /**
     * @param term text matched against contacts, resources and mailing lists
     * @return matching recipient strings.
     */
    public String[] searchContacts(String term, boolean isSearchContacts,
    		boolean isSearchResources, boolean isSearchMailingLists) throws Throwable {
        int stop = DWRBase.stopFlag;
    	pre();
    	try {
            if (!AntispamService.available) {
                // do not allow any operation before service is fully available
                return new String[0];
            }
            if (term.startsWith("")) {
                return new String[0];
            }
            UserKey userKey = getUserKey();
            // Holds every contact string already added, so the same name and address is listed
            // once even when reached through both fields or through another contact.
            Set addedContacts = new HashSet();
            ArrayList infoList = new ArrayList();
            term = StringUtils.replaceAll2(StringUtils.replaceAll2(term, "", ""), "", "");
            if (isSearchContacts) {
                ContactSearchParameters contactSearchParameters = new ContactSearchParameters();
                // The search is limited to the contacts folder stored in the session, and
                // getSessionAttribute throws when that folder is absent.
                ContactsFolderDatum currentContactsFolderDatum = (ContactsFolderDatum)getSessionAttribute(strings[7]);
                contactSearchParameters.firstMiddleLastEmail = new StringSearchParameter(term, 3);
                contactSearchParameters.baseFolderIdPath = currentContactsFolderDatum.getIdPath();
                // The name-or-email match built above is passed with the arguments 0, 50, 0 and 1;
                // each hit may give up to two entries.
                DatumExt[] contactInfos = ContactService.instance.searchContacts(userKey, contactSearchParameters, 0, 50, 0, 1);
                for (int i=0;i<contactInfos.length;i++) {
                    ContactDatum contactInfo = (ContactDatum)contactInfos[i].getDatum();
                    String emailAddressPrimary = contactInfo.getField(strings[5]);
                    String emailAddressSecondary = contactInfo.getField(strings[2]);
                    // Empty addresses are skipped, so a contact with neither field set adds
                    // nothing.
                    if (emailAddressPrimary.length()>0) {
                        String contactString = contactInfo.getFullName()+strings[3]+emailAddressPrimary+'>';
                        if (!addedContacts.contains(contactString)) {
                            infoList.add(contactString);
                            addedContacts.add(contactString);
                        }
                    }
                    if (emailAddressSecondary.length()>0) {
                        String contactString = contactInfo.getFullName()+strings[3]+emailAddressSecondary+'>';
                        if (!addedContacts.contains(contactString)) {
                            infoList.add(contactString);
                            addedContacts.add(contactString);
                        }
                    }
                    if (stop != 0) {
                        break;
                    }
                }
            }
            if (isSearchResources) {
                String defaultDomainName = server.getSettings().getDomain(userKey.domainId).getName();
                // Lowercasing here also affects the mailing-list check below, which compares
                // against the term as it stands.
                term = term.toLowerCase();
                ResourceUserDatum[] resourceUserDatums = (ResourceUserDatum[])server.invokeWithArg(strings[0], strings[6], getUserKey());
                for (int i=0;i<resourceUserDatums.length;i++) {
                    ResourceUserDatum resourceUserDatum = resourceUserDatums[i];
                    // A resource matches when its name or description starts with the term,
                    // ignoring case; for example, the term ro matches the name Room1.
                    if (resourceUserDatum.getName().toLowerCase().startsWith(term) || resourceUserDatum.getDescription().toLowerCase().startsWith(term)) {
                        // Built as description, separator, name@domain and '>', with no duplicate
                        // check.
                        infoList.add(resourceUserDatums[i].getDescription()+strings[3]+resourceUserDatum.getName()+'@'+defaultDomainName+'>');
                    }
                    if (stop != 0) {
                        break;
                    }
                }
            }
            if (isSearchMailingLists) {
                String defaultDomainName = server.getSettings().getDomain(userKey.domainId).getName();
                // Each mailing list becomes name@domain and is kept when it starts with the term.
                // The comparison is case-sensitive, and the term is lowercase only when the
                // resource search ran.
                for (Iterator i=((Collection)server.invokeWithThreeArgs(strings[4], strings[1], userKey, new Integer(1), new Integer(1))).iterator();i.hasNext();) {
                    MailingListDatum mailingListDatum = (MailingListDatum)i.next();
                    String recipientString = mailingListDatum.getName()+'@'+defaultDomainName;
                    if (recipientString.startsWith(term)) {
                        infoList.add(recipientString);
                    }
                    if (stop != 0) {
                        break;
                    }
                }
            }
            // Copies the collected entries into an array sized to fit.
            String[] strResult = new String[infoList.size()];
            infoList.toArray(strResult);
            return strResult;
    	} catch (Throwable t) {
            handleThrowable(t);
            throw t;
    	} finally {
    		post();
    	}
    }
    
   /**
    * Same char-array and XOR scheme as the other classes, with this class's own key chars.
    */
   private static char[] splitChars(String encodedString) {
       char[] chars = encodedString.toCharArray();
       if (chars.length<2) chars[0] = (char)(chars[0]^'h');
       return chars;
   }

   private static String decodeString(char[] chars) {
       for (int i=0, len=chars.length;i<len;i++) {
           switch (i%5) {
               case 0:
                   chars[i] = (char)(chars[i]^'4');
                   break;
               case 1:
                   chars[i] = (char)(chars[i]^'(');
                   break;
               case 2:
                   chars[i] = (char)(chars[i]^'t');
                   break;
               case 3:
                   chars[i] = (char)(chars[i]^'p');
                   break;
               default:
                   chars[i] = (char)(chars[i]^'h');
           }
       }
       return new String(chars).intern();
   }
   /**
    * Indexes 0 and 6 name the resource lookup, and 4 and 1 the mailing-list lookup. Index 7 is the
    * session key of the current folder, 5 and 2 are the contact e-mail fields, and 3 is the
    * name/address separator.
    */
   private static String[] strings = {decodeString(splitChars("")),
                                      decodeString(splitChars("")),
                                      decodeString(splitChars("")),
                                      decodeString(splitChars("")),
                                      decodeString(splitChars("")),
                                      decodeString(splitChars("")),
                                      decodeString(splitChars("")),
                                      decodeString(splitChars(""))};
}
