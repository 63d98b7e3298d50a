/*
 * Names a filter that inherits everything from ForwardFilter and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web2.ForwardFilter;

public class InitializationInProgressFilter extends ForwardFilter {

}
