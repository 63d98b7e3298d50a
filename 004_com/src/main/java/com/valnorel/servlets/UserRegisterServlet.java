/*
 * Names a servlet that inherits everything from UserRegistrationServlet and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web2.UserRegistrationServlet;

public class UserRegisterServlet extends UserRegistrationServlet {

}
