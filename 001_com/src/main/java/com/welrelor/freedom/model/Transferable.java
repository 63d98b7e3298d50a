package com.welrelor.freedom.model;

import java.io.Serializable;

/**
 * Marker interface for serializable transfer objects.
 */
public interface Transferable extends Serializable {
}
