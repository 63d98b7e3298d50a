/*
 * Empty interface used as the parameter type of a constructor that is given null.
 */
package com.welrelor.freedom.xmpphttp;

interface AccessMarker
{

}
