/*
 * Empty interface used as an ignored extra constructor parameter.
 */
package com.welrelor.freedom.services;

interface ReminderTag {
}
