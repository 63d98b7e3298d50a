/*
 * Supplies a Transport to code that needs one without constructing it.
 */
package com.welrelor.util.remote;

public abstract interface TransportProvider
{

    public abstract Transport getTransport();
}
