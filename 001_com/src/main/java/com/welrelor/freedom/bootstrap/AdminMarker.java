/*
 * Empty package-private marker interface that declares no methods or constants.
 */
package com.welrelor.freedom.bootstrap;

interface AdminMarker {}
