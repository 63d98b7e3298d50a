/*
 * Names a class that inherits everything from WebSessionRegistry and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web.WebSessionRegistry;

public class ValnoRelSessionManager extends WebSessionRegistry {

}
