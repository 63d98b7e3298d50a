package com.welrelor.freedom.datum;

/**
 * Parameter type of the package-private AttachmentList constructor.
 */
interface Marker {}
