package com.welrelor.persistency.query;

/**
 * Marker type of the package-private UpdateCallback constructor.
 */
interface Tag2 {
}
