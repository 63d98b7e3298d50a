package com.welrelor.freedom.bootstrap;

/**
 * Marker type that only selects DeleteStatus's package-visible constructor.
 */
interface StorageCallback {
}
