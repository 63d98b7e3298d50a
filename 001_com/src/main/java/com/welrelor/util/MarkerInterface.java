package com.welrelor.util;

/**
 * Parameter type that distinguishes package-private constructors.
 *
 */
interface MarkerInterface {
}
