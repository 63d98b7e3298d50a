package com.welrelor.freedom.services;

/**
 * Empty marker interface.
 */
interface Marker {
}
