/*
 * Marker type for notification payloads. It makes every implementation Serializable by type.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

public interface NotificationInfo extends Serializable
{
}
