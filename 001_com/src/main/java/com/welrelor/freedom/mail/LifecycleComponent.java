package com.welrelor.freedom.mail;

/**
 * Declares no methods; it serves only as a type marker.
 */
interface LifecycleComponent{
}
