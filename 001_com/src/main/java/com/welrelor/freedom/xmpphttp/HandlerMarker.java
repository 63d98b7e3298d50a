/*
 * Empty interface used as the parameter type of an InputPump constructor that is given null.
 */
package com.welrelor.freedom.xmpphttp;

interface HandlerMarker
{

}
