package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ModuleLifecycle;

/**
 * Marker type for patches: a patch does all its work in init().
 */
public interface Patch
  extends ModuleLifecycle
{
}
