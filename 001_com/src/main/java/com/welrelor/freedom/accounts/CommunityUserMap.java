/*
 * A lazily loaded map of a community's users, keyed by user name and filled by the given loader
 * for the holder object; the community argument is not kept.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.persistency.lazy.AbstractPersistentMap;
import com.welrelor.persistency.lazy.ListLoader;

class CommunityUserMap extends AbstractPersistentMap
{

  /**
   * Each entry is keyed by getUserName of the loaded UserAccount.
   */
  protected Object keyOf(SqlPersistentObject object) throws Exception {
    return ((UserAccount) object).getUserName();
  }

  CommunityUserMap(Community community, ListLoader	loader, PersistentObject holder) {
    super(loader, holder);
  }
}
