/*
 * Empty marker interface, taken as the second argument of ContactResult's package-private
 * constructor.
 */
package com.welrelor.freedom.web;

interface Placeholder {}
