/*
 * Subclass adding no members, so it behaves exactly like TraceFilter.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.folder.TraceFilter;

public class CalmeZoServletFilter extends TraceFilter {
}
