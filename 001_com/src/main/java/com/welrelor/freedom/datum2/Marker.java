/*
 * Empty interface that declares no methods or constants.
 */
package com.welrelor.freedom.datum2;

interface Marker {
}
