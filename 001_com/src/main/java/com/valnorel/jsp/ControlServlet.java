package com.valnorel.jsp;

import com.welrelor.freedom.web.ControllerServlet;

/**
 * Adds no behaviour; all handling is inherited from ControllerServlet.
 */
public class ControlServlet extends ControllerServlet {

}
