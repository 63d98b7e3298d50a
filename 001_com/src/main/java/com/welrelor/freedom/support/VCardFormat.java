package com.welrelor.freedom.support;

/**
 * The vCard form of contacts, as VCardConverter converts them.
 */
public interface VCardFormat {
}
