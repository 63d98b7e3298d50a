package com.welrelor.freedom.net;

/**
 Type used only to distinguish constructor signatures.
 */
interface Marker {
}
