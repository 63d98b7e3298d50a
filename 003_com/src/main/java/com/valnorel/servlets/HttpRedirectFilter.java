/*
 * Subclass adding no members, so it behaves exactly like SettingsFilter.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web2.SettingsFilter;

public class HttpRedirectFilter extends SettingsFilter {
}
