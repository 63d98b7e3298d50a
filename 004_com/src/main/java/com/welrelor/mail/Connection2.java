package com.welrelor.mail;

/**
 * An item of work for the workers of an AbstractStore: the work item type that the older
 * version calls Event2.
 */
public interface Connection2 extends Event2 {
}
