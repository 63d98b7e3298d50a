/*
 * Shares the SEPARATOR constant with the classes that implement it.
 */
package com.welrelor.util.applet;

interface ResultMarker {
 public static final String SEPARATOR = "!!!";
}
