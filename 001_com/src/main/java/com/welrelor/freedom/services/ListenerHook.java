/*
 * Package-private marker interface with no members.
 */
package com.welrelor.freedom.services;

interface ListenerHook {
}
