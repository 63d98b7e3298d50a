/*
 * Declares an empty package-private interface with no members, usable only as a type tag.
 */
package com.welrelor.freedom.datum;

interface Sharable{}
