package com.welrelor.util;

/**
 * An instance of this interface represents an "event handler" - an object
 * that can be called back when an "event" occurs. The meaning of event is up to the
 * implementing class.
 **/
public interface EventHandler {
    public void handle(String arg1, String arg2, String arg3, String arg4, String arg5);
}
