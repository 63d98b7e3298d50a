/*
 * Builds a Datum tree for one user account; any failure propagates as Exception.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.user.UserAccount;

public interface TreePopulator {
	public Datum populateTree(UserAccount account) throws Exception;
}
