/*
 * Empty marker interface, taken as an argument by the package-level ControllerServletConfig
 * constructor.
 */
package com.welrelor.freedom.web;

interface ControllerMarker {
}
