package com.welrelor.freedom.api;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.Datum;

/**
 * The tree of a user's folders (context2.TreeRegistry): one node per registered TreePopulator,
 * all of them or the named ones.
 */
public interface DatumProvider {
    public Datum getDatum(UserAccount user) throws Exception;

    public Datum getDatumWithFields(UserAccount user, String[] fields) throws Exception;

    public void registerTreePopulator(String nodeName, TreePopulator pop) throws Exception;
}
