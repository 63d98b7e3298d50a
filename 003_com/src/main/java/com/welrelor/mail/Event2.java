/*
 * Empty marker type with no members, which Listener.handle accepts as its event argument.
 */
package com.welrelor.mail;

public interface Event2
{
}
