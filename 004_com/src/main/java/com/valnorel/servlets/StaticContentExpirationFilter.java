/*
 * Names a filter that inherits everything from ExpiresHeaderFilter and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web2.ExpiresHeaderFilter;

public class StaticContentExpirationFilter extends ExpiresHeaderFilter {

}
