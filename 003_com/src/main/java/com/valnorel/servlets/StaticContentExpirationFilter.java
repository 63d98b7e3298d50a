/*
 * Subclass adding no members, so it behaves exactly like StaticContentFilter.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.servlet.StaticContentFilter;

public class StaticContentExpirationFilter extends StaticContentFilter {
}
