/*
 * Subclass adding no members, so it behaves exactly like InitializationFilter.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.servlet.InitializationFilter;

public class InitializationInProgressFilter extends InitializationFilter {
}
