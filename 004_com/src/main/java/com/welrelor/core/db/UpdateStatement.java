package com.welrelor.core.db;

import com.welrelor.db.query.RowCounter;

/**
 * A prepared update (the name of the older callers).
 */
public interface UpdateStatement extends RowCounter
{
}
