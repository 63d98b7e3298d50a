/*
 * Orders Lease objects by label with case-sensitive String.compareTo; a non-Lease argument throws
 * ClassCastException and a null label throws NullPointerException.
 */
package com.welrelor.freedom.webdav;

import com.welrelor.freedom.model.Lease;

import java.util.Comparator;

class NameComparator implements Comparator {

    public int compare(Object obj1, Object obj2) {
        Lease lease1 = (Lease)obj1;
        Lease lease2 = (Lease)obj2;
        String label1 = lease1.getLabel();
        String label2 = lease2.getLabel();
        return label1.compareTo(label2);
    }
}
