/*
 * Orders FreedomSMIMEFullCert objects for display by one of four properties: name, issued-to name,
 * issuer name or expiry date. The property is chosen by matching the sort field string against a
 * table of constants, with name as the fallback, and the direction string can reverse the order.
 * CertificateServlet's listing builds one from the request's field and direction and hands it to a
 * TreeSet, so every pair of certificates added is ordered through compare.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.FreedomSMIMEFullCert;
import com.welrelor.util.Log;

import java.util.Comparator;

/**
 * Sorts certificates by their various properties.
 *
 */
class CertSorter implements Comparator {

    /**
     * Filled once at class load by the two helpers below; compare reads entries by index for the
     * field names, the direction value and the log message prefix.
     */
    private static String[] encodedStrings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))   };

    final CertificateServlet.CertActions certActions;

    final String sortField;

    final String sortDir;

    CertSorter(CertificateServlet.CertActions certActions, String sortField, String sortDir) {
        this.certActions = certActions;
        this.sortField = sortField;
        this.sortDir = sortDir;
    }

    /**
     * Both arguments are cast to FreedomSMIMEFullCert, so any other type raises
     * ClassCastException. A zero result makes a TreeSet keep only one of the two certificates.
     */
    public int compare(Object obj1, Object obj2) {

        int val = 0;

        FreedomSMIMEFullCert fsc1 = (FreedomSMIMEFullCert) obj1;
        FreedomSMIMEFullCert fsc2 = (FreedomSMIMEFullCert) obj2;

        if (sortField.equals(encodedStrings[4])) {
            val = fsc1.getName().compareTo(fsc2.getName());
        }

        else if (sortField.equals(encodedStrings[1])) {
            val = fsc1.getIssuedToName().compareTo(fsc2.getIssuedToName());
        }

        else if (sortField.equals(encodedStrings[5])) {
            val = fsc1.getIssuedByName().compareTo(fsc2.getIssuedByName());
        }

        else if (sortField.equals(encodedStrings[0])) {
            val = fsc1.getExpiryDate().compareTo(fsc2.getExpiryDate());
        }

        else {
            // An unknown field is logged at level 2 together with its value, then sorted by name,
            // so an unexpected request value still yields an ordered list.
            Log.logLevel(2, encodedStrings[2] + sortField);
            val = fsc1.getName().compareTo(fsc2.getName());
        }

        // Descending order?
        if (sortDir.equals(encodedStrings[3])) {
            // Negating the ascending result reverses the order: names "alice" and "bob" compare
            // negative ascending but positive here, so "bob" comes first.
            val = -val;
        }

        return val;

    }

    /**
     * Returns the string's characters; a one-character string also has its only char XORed with a
     * fixed value before decodeString runs.
     */
    private static char[] decodeChars(String s) {

        char[] chars = s.toCharArray();

        if (chars.length < 2) {
            chars[0] ^= 76;
        }
        return chars;

    }

    /**
     * XORs each char in place with a five-value key picked by index mod 5, then returns the
     * interned string.
     */
    private static String decodeString(char[] chars) {

        for (int i = 0, n = chars.length; i < n; i++) {
            chars[i] ^= new char[] { 83, 20, 92, 52, 76 }[i % 5];
        }

        return new String(chars).intern();
    }

}
