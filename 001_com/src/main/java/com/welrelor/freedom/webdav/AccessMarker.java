/*
 * Empty package-private interface; ByteRange's package-visible constructor takes one as a
 * parameter.
 */
package com.welrelor.freedom.webdav;

interface AccessMarker {
}
