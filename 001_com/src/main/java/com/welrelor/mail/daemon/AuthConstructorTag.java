package com.welrelor.mail.daemon;

/**
 * A simple dummy interface used to distinguish one of the constructors of
 * the ServerAuthenticator class, which already has a constructor with
 * a single parameter (namely, of type OutboundDelivery) 
 *
 */
interface AuthConstructorTag {

}
