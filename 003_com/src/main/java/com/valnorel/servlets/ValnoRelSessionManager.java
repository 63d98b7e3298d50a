/*
 * Subclass adding no members, so it behaves exactly like SessionManager.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web.SessionManager;

public class ValnoRelSessionManager extends SessionManager {
}
