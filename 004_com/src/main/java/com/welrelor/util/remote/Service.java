/*
 * Marker interface with no methods; InvokerBase.register accepts only objects that implement it.
 */
package com.welrelor.util.remote;

public interface Service
{
}
