/*
 * Stores per-user preferences as named values inside named groups, and keeps three copies in step:
 * a database table, an in-memory tree of group and preference datums, and entries in the server
 * context's cache. Reads try the cache first. On a miss they fall back to the cached group map
 * (built by preLoadAllPreferences) or to a direct select, and an absent value is cached as the
 * NO_VALUE marker so the next miss skips the database. Writes go through setUserPreference, which
 * updates or inserts a row and then calls storePreferenceDatum to patch the tree, refresh the
 * cache and tell the registered listeners. Set-valued preferences are one string read and edited
 * through TaggedListCodec. init must run first, because every path reads the static services
 * context that it assigns.
 */
package com.welrelor.freedom.service;

import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.freedom.api.ExpiryListener;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.UserNotifier;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.certretrieval.listing.CertListings;
import com.welrelor.freedom.certretrieval.listing.KeyEntry;
import com.welrelor.sql.ListQuery;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.freedom.sql.TextStatement;
import com.welrelor.freedom.sync.UserPreferenceRecord;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.Task;
import com.welrelor.util.TaggedFailure;
import com.welrelor.util.TaggedListCodec;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserPreferenceService implements Service
{
    /**
     * Registered by init through invokeWithArg. On expiry it writes one of two values into a fixed
     * group and name for the user, at most once per account.
     */
    private class SessionPreferenceListener
        implements ExpiryListener
    {
        public void onExpiry(long userId)
            throws Exception
        {
            UserAccount ua = UserPreferenceService.services.getSettings().getUserAccount(userId);
            UserKey key = ua.getUserKey();
            // Flag 0x10 is set only after the write succeeds. If the write throws, the flag stays
            // clear and a later expiry tries again.
            if(ua.hasFlag(0x10L)) {
                return;
            }
            // Passing true skips the cache and reads the row straight from the database, so the
            // choice below is based on the stored value.
            String current = getUserPreferenceValue(key, encodedStrings[4], encodedStrings[1], true);
            // A missing value is treated the same as a value that matches entry 0, ignoring case;
            // any other value leads to entry 2.
            if(current == null || current.equalsIgnoreCase(encodedStrings[0])) {
                current = encodedStrings[3];
            } else {
                current = encodedStrings[2];
            }
            setUserPreference(key, encodedStrings[4], encodedStrings[1], current);
            ua.setFlag(0x10L);
        }

        /**
         * Turns the literal into a char array for decodeXor, first adjusting the single character
         * of a one-character literal.
         */
        private static char[] xorCharsOf(String s)
        {
            char c[] = s.toCharArray();
            if(c.length < 2)
                c[0] ^= 0x54;
            return c;
        }

        /**
         * Combines each character by XOR with one of five keys picked by its position mod 5, then
         * interns the result. Interning makes equal decoded strings share one instance.
         */
        private static String decodeXor(char a[])
        {
            int i = a.length;
            for(int j = 0; i > j; j++) {
                char c = a[j];
                int k;
                switch(j % 5) {
                default:
                    k = 84;
                    break;

                case 1: // '\001'
                    k = 93;
                    break;

                case 2: // '\002'
                    k = 42;
                    break;

                case 0: // '\0'
                    k = 2;
                    break;

                case 3: // '\003'
                    k = 109;
                    break;

                case 4: // '\004'
                    k = 84;
                    break;
                }
                a[j] = (char)(c ^ k);
            }

            return (new String(a)).intern();
        }

        /**
         * The listener's own table, filled once when the class initialises. Inside the listener it
         * hides the outer encodedStrings, so the indexes above refer to this array.
         */
        private static String encodedStrings[] = {
            decodeXor(xorCharsOf("")), decodeXor(xorCharsOf("")), decodeXor(xorCharsOf("")), decodeXor(xorCharsOf("")), decodeXor(xorCharsOf(""))
        };


        SessionPreferenceListener()
        {
        }
    }


    /**
     * UserNotifier objects in registration order; both notify methods call them in that order.
     */
    private List listeners;
    /**
     * Assigned as the last step of init, so it stays null until init has finished.
     */
    public static UserPreferenceService instance;
    /**
     * The select and statements below are built once per instance from the decoded table. Each
     * caller binds its own parameters in the order its statement expects.
     */
    SqlStatement selectStatement;
    TextStatement groupQuery;
    private NamedStatement updateStatement;
    private NamedStatement deleteStatement;
    private NamedStatement deleteGroupStatement;
    // cached marker for a preference that is known to be absent
    public static final String NO_VALUE;

    /**
     * The static initializer has already run at this point, so encodedStrings is filled before
     * these statements are built.
     */
    public UserPreferenceService()
    {
        listeners = new ArrayList();
        selectStatement = new SqlStatement(encodedStrings[7]);
        groupQuery = new TextStatement(encodedStrings[8]);
        updateStatement = new NamedStatement(encodedStrings[5]);
        deleteStatement = new NamedStatement(encodedStrings[6]);
        deleteGroupStatement = new NamedStatement(encodedStrings[4]);
    }

    public String getServiceName()
    {
        return SERVICE_NAME;
    }

    public void init(ServerContext iface)
        throws Exception
    {
        // Must come first: the listener and every static helper read services.
        services = iface;
        iface.registerHandler(SERVICE_NAME, this);
        services.invokeWithArg(encodedStrings[11], encodedStrings[10], new SessionPreferenceListener());
        instance = this;
    }

    public void setPreferenceDatum(UserKey key, String group, UserPreferenceDatum pd)
        throws Exception
    {
        // Logs at level 2 with the datum id appended to a fixed prefix.
        AbstractLogger.getInstance().logMessageAt(2, (new StringBuilder(encodedStrings[14])).append(pd.getId()).toString());
        services.getSettings().getUserAccount(key);
        // An id of 0 means the datum has no stored record, so it is written by name instead.
        if(pd.getId() == 0L) {
            setUserPreference(key, group, pd.getName(), pd.getValue());
            return;
        }
        // If no record is found for the id, this falls back to the same write by name. The type
        // code 15 is passed through unchanged.
        UserPreferenceRecord up = (UserPreferenceRecord)DatabaseManager.findObject(pd.getId(), 15);
        if(up == null) {
            setUserPreference(key, group, pd.getName(), pd.getValue());
            return;
        } else {
            up.setName(pd.getName());
            up.setValue(pd.getValue());
            up.setExtra(group);
            // The record's version is passed as the datum id, so storePreferenceDatum looks up the
            // tree child by that id instead of by name.
            storePreferenceDatum(key, group, up.getVersion(), up.getName(), up.getValue());
            return;
        }
    }

    /**
     * Shared final step of every write. It finds or creates the datum in the cached group tree,
     * refreshes the per-name cache entry, and then notifies listeners.
     */
    private void storePreferenceDatum(UserKey key, String group, long id, String name, String value)
        throws Exception
    {
        UserPreferenceGroupDatum pg = getGroup(key, group);
        UserPreferenceDatum pd = null;
        // Callers that do not know the id pass -1, which switches the lookup to the name. A datum
        // created on that path keeps -1 as its id.
        if(id == -1L) {
            pd = (UserPreferenceDatum)pg.getChildByName(name);
        } else {
            pd = (UserPreferenceDatum)pg.getChildByID(id);
        }
        if(pd == null) {
            pd = new UserPreferenceDatum(name, value);
            pd.setId(id);
            pg.insert(pd);
        } else {
            pd.setName(name);
            pd.setValue(value);
            // If a record for this datum is still waiting in the database queue, it gets the new
            // name and value too, so the pending write does not store the old ones.
            UserPreferenceRecord myUpdate = (UserPreferenceRecord)DatabaseManager.getQueue().findRecord(pd.getId());
            if(myUpdate != null) {
                myUpdate.setName(name);
                myUpdate.setValue(value);
            }
        }
        String cacheKey = buildCacheKey(key, group, name);
        services.recordMetric(CACHE_NAME, cacheKey, value, 1L, -1L, 0x493e0L);
        // Listeners run only after the tree and cache are updated. If one throws, the row and
        // cache have already changed.
        notifyPreferenceSet(key, group, name, value);
    }

    /**
     * Unlike getGroup, this never creates a group. A missing group or name raises not-found, with
     * the group and name passed as message arguments.
     */
    public UserPreferenceDatum getPreferenceDatum(UserKey key, String group, String name)
        throws Exception
    {
        HashMap groups = getGroupMap(key);
        UserPreferenceGroupDatum pg = (UserPreferenceGroupDatum)groups.get(group);
        if(pg == null) {
            throw new FreedomObjectNotFoundException(encodedStrings[12]);
        }
        UserPreferenceDatum pd = (UserPreferenceDatum)pg.getChildByName(name);
        if(pd == null) {
            throw new FreedomObjectNotFoundException(encodedStrings[16], new Object[] {
                group, name
            });
        } else {
            return pd;
        }
    }

    /**
     * Same lookup as the by-name version, but keyed by child id. The missing id is attached to
     * either exception.
     */
    public UserPreferenceDatum getPreferenceDatum(UserKey key, String group, long id)
        throws Exception
    {
        HashMap groups = getGroupMap(key);
        UserPreferenceGroupDatum pg = (UserPreferenceGroupDatum)groups.get(group);
        if(pg == null) {
            throw new FreedomObjectNotFoundException(id, encodedStrings[12]);
        }
        UserPreferenceDatum pd = (UserPreferenceDatum)pg.getChildByID(id);
        if(pd == null) {
            throw new FreedomObjectNotFoundException(id, encodedStrings[13]);
        } else {
            return pd;
        }
    }

    /**
     * Returns true only when the stored value equals entry 1, ignoring case. A null value returns
     * defValue, and any other value returns false.
     */
    public boolean getUserPreferenceBoolean(UserKey key, String group, String name, boolean defValue)
        throws Exception
    {
        String value = getUserPreference(key, group, name);
        if(value == null) {
            return defValue;
        } else {
            return value.equalsIgnoreCase(encodedStrings[1]);
        }
    }

    public String getUserPreference(UserKey key, String group, String name)
        throws Exception
    {
        // Groups whose name starts with entry 3 are read under the user's domain account key, so
        // every user in a domain sees the same value.
        if(group.startsWith(encodedStrings[3])) {
            UserAccount ua = services.getSettings().getUserAccount(key);
            key = services.getSettings().getDomainAccount(ua.getDomainId()).getUserKey();
        }
        String cacheKey = buildCacheKey(key, group, name);
        String value = (String)services.getCachedValue(CACHE_NAME, cacheKey);
        // Example of an absent preference: on the first call the cache is empty, the group has no
        // such child, and NO_VALUE is cached below before null is returned. On the second call the
        // cache returns NO_VALUE, both null checks are skipped, and the identity check turns it
        // back into null.
        if(value == null) {
            // getGroup may load the user's whole preference set from the database when no group
            // map is cached.
            UserPreferenceGroupDatum pg = getGroup(key, group);
            if(pg != null) {
                UserPreferenceDatum pd = (UserPreferenceDatum)pg.getChildByName(name);
                if(pd != null) {
                    value = pd.getValue();
                    services.recordMetric(CACHE_NAME, cacheKey, value, 1L, -1L, 0x493e0L);
                }
            }
        }
        if(value == null) {
            services.recordMetric(CACHE_NAME, cacheKey, NO_VALUE, 1L, -1L, 0x493e0L);
        }
        // Identity comparison works because the cache hands back the same interned instance that
        // was stored.
        if(value == NO_VALUE) {
            value = null;
        }
        return value;
    }

    /**
     * Unlike getUserPreference, a miss runs one direct select instead of building the user's group
     * tree.
     */
    public String getUserPreferenceLight(UserKey key, String group, String name)
        throws Exception
    {
        return getUserPreferenceValue(key, group, name, false);
    }

    /**
     * Returns the raw cache entry, which may be the NO_VALUE marker rather than null. It also
     * skips the domain-group key redirection, so domain groups are looked up under the given
     * user's key.
     */
    public static String getCachedUserPreference(UserKey key, String group, String name)
    {
        String cacheKey = buildCacheKey(key, group, name);
        String value = (String)services.getCachedValue(CACHE_NAME, cacheKey);
        return value;
    }

    // when busy is set the cached value is bypassed and the preference is read from the database
    private String getUserPreferenceValue(UserKey key, String group, String name, boolean busy)
        throws Exception
    {
        if(group.startsWith(encodedStrings[3])) {
            UserAccount ua = services.getSettings().getUserAccount(key);
            key = services.getSettings().getDomainAccount(ua.getDomainId()).getUserKey();
        }
        String cacheKey = buildCacheKey(key, group, name);
        String value = null;
        if(!busy) {
            value = (String)services.getCachedValue(CACHE_NAME, cacheKey);
        }
        if(value == null) {
            // A cached group map means preLoadAllPreferences cached every stored name for this
            // user. A per-name miss therefore means the preference does not exist, and no query is
            // needed.
            if(!busy && services.getCachedValue(CACHE_NAME, buildGroupCacheKey(key)) != null) {
                services.recordMetric(CACHE_NAME, cacheKey, NO_VALUE, 1L, -1L, 0x493e0L);
                return null;
            }
            services.setState(2);
            ResultSetQuery binding = selectStatement.prepare();
            // The select binds the user id, group and name in that order and reads its first
            // column.
            int i = 1;
            binding.setLong(i++, key.userID);
            binding.setString(i++, group);
            binding.setString(i++, name);
            ResultSet result = binding.executeQuery2();
            String cached;
            if(result.next()) {
                value = cached = result.getString(1);
            } else {
                cached = NO_VALUE;
            }
            // The row value or NO_VALUE is cached even when busy is set, so a forced read also
            // refreshes the cache for later non-busy reads.
            services.recordMetric(CACHE_NAME, cacheKey, cached, 1L, -1L, 0x493e0L);
            return value;
        }
        if(value == NO_VALUE)
            value = null;
        return value;
    }

    private HashMap getGroupMap(UserKey key)
        throws Exception
    {
        // The returned map is the cached instance itself, so changes made through getGroup or a
        // group's insert are visible to later cached reads.
        HashMap groups = (HashMap)services.getCachedValue(CACHE_NAME, buildGroupCacheKey(key));
        if(groups == null) {
            groups = preLoadAllPreferences(key);
        }
        return groups;
    }

    /**
     * Always queries, even if a map is already cached, and replaces both the group-map entry and
     * each per-name entry. The query is bound with the account id, and each record's extra field
     * supplies its group name.
     */
    public HashMap preLoadAllPreferences(UserKey key)
        throws Exception
    {
        UserAccount ua = services.getSettings().getUserAccount(key);
        ListQuery binding = groupQuery.query();
        binding.setLong(1, ua.getId());
        HashMap groups = new HashMap();
        for(Iterator it = binding.list().iterator(); it.hasNext();) {
            UserPreferenceRecord up = (UserPreferenceRecord)it.next();
            String group = up.getExtra();
            UserPreferenceGroupDatum pg = (UserPreferenceGroupDatum)groups.get(group);
            if(pg == null) {
                pg = new UserPreferenceGroupDatum(group);
                groups.put(group, pg);
            }
            UserPreferenceDatum pd = (UserPreferenceDatum)up.createDatum(ua, services);
            pg.insert(pd);
            services.recordMetric(CACHE_NAME, buildCacheKey(key, group, pd.getName()), pd.getValue(), 1L, -1L, 0x493e0L);
        }

        services.recordMetric(CACHE_NAME, buildGroupCacheKey(key), groups, 1L, -1L, 0x493e0L);
        return groups;
    }

    /**
     * Flattens every group into one map whose keys are the group name, an underscore and the
     * preference name. For example, group "ui" with name "lang" becomes the key "ui_lang". The
     * data is always reloaded from the database first.
     */
    public Map getAllPreferences(UserKey key)
        throws Exception
    {
        HashMap groups = preLoadAllPreferences(key);
        HashMap flat = new HashMap();
        for(Iterator it = groups.values().iterator(); it.hasNext();) {
            UserPreferenceGroupDatum ug = (UserPreferenceGroupDatum)it.next();
            String prefix = (new StringBuilder()).append(ug.getName()).append('_').toString();
            Enumeration pds = ug.children();
            while(pds.hasMoreElements())  {
                UserPreferenceDatum pd = (UserPreferenceDatum)pds.nextElement();
                flat.put((new StringBuilder()).append(prefix).append(pd.getName()).toString(), pd.getValue());
            }
        }

        return flat;
    }

    /**
     * Lookup order is the stored preference, then the typed property extraName with defValue as
     * its default, then defValue. A blank value is never stored, because setUserPreference deletes
     * it instead.
     */
    public String getUserPreferenceOrConfiguration(UserKey key, String group, String name, String extraName, String defValue)
        throws Exception
    {
        String value = getUserPreferenceLight(key, group, name);
        if(value == null) {
            if(extraName != null) {
                value = services.getTypedProperties().getProperty(extraName, defValue);
            } else {
                value = defValue;
            }
        }
        return value;
    }

    // the user id is offset numerically by the code of '!' before the group is appended
    private static String buildCacheKey(UserKey key, String group, String name)
    {
        // Example: userID 5, group "g" and name "n" give 5 + 33 = 38, so the key is "38g!n".
        return (new StringBuilder()).append(key.userID + 33L).append(group).append('!').append(name).toString();
    }

    /**
     * Uses the raw user id after a fixed prefix, without the offset applied in buildCacheKey.
     */
    private String buildGroupCacheKey(UserKey userID)
    {
        return (new StringBuilder()).append(encodedStrings[9]).append(userID.userID).toString();
    }

    public void setUserPreference(UserKey key, String group, String name, String value)
        throws Exception
    {
        // A null or blank value is never stored; it deletes the preference instead.
        if(value == null || value.trim().length() == 0) {
            deleteUserPreference(key, group, name);
            return;
        }
        UserAccount ua = services.getSettings().getUserAccount(key);
        if(group.length() == 0) {
            throw new FreedomException(encodedStrings[15]);
        }
        if(name.length() == 0) {
            throw new FreedomException(encodedStrings[15]);
        }
        // The current value comes from the cache or one direct select. When it equals the new
        // value, nothing is written or notified, but the task below is still scheduled.
        String curval = getUserPreferenceLight(key, group, name);
        if(curval != null) {
            if(!curval.equals(value)) {
                // Parameters are bound as value, name, group and account id. The tree is then
                // updated by name, since the row's id is not known here.
                UpdateBinding binding = updateStatement.prepare();
                int i = 1;
                binding.setString(i++, value);
                binding.setString(i++, name);
                binding.setString(i++, group);
                binding.setLong(i++, ua.getId());
                binding.executeUpdate2();
                storePreferenceDatum(key, group, -1L, name, value);
            }
        } else {
            UserPreferenceDatum pd = new UserPreferenceDatum(name, value);
            // A new row is saved first, and its version becomes the new datum's id in the tree.
            UserPreferenceRecord up = new UserPreferenceRecord(ua, pd);
            up.setExtra(group);
            up.save();
            storePreferenceDatum(key, group, up.getVersion(), name, value);
        }
        // The anonymous task can capture only final locals, so the arguments are copied.
        final UserKey fkey = key;
        final String fgroup = group;
        final String fname = name;
        services.pauseTask(0, new Task()
        {

            public void execute()
                throws Exception
            {
                // Issues for this name and for the user's group map the same two-argument cache
                // call that deleteUserPreference makes right after deleting a row. The first
                // argument comes from the task's own table.
                String cacheKey = UserPreferenceService.buildCacheKey(fkey, fgroup, fname);
                services.putCachedValue(encodedStrings[0], cacheKey);
                services.putCachedValue(encodedStrings[0], buildGroupCacheKey(fkey));
            }

            // Same scheme as the outer helper but with its own keys. It fills only the task's
            // one-entry table.
            private static char[] xorCharsOf(String s)
            {
                char c[] = s.toCharArray();
                if(c.length < 2)
                    c[0] ^= 0x39;
                return c;
            }

            private static String decodeXor(char a[])
            {
                int i = a.length;
                for(int j = 0; i > j; j++) {
                    char c = a[j];
                    int k;
                    switch(j % 5) {
                    default:
                        k = 57;
                        break;

                    case 1: // '\001'
                        k = 94;
                        break;

                    case 2: // '\002'
                        k = 108;
                        break;

                    case 0: // '\0'
                        k = 124;
                        break;

                    case 3: // '\003'
                        k = 82;
                        break;

                    case 4: // '\004'
                        k = 57;
                        break;
                    }
                    a[j] = (char)(c ^ k);
                }

                return (new String(a)).intern();
            }

            // Hides the outer encodedStrings inside the task, so entry 0 here is the task's own
            // string.
            private static String encodedStrings[] = {
                decodeXor(xorCharsOf(""))
            };
        }, false);
    }

    /**
     * The delete runs even when no row exists, and listeners are notified either way. Parameters
     * are bound as name, group and account id.
     */
    public void deleteUserPreference(UserKey key, String group, String name)
        throws Exception
    {
        UserAccount ua = services.getSettings().getUserAccount(key);
        UpdateBinding binding = deleteStatement.prepare();
        binding.setString(1, name);
        binding.setString(2, group);
        binding.setLong(3, ua.getId());
        binding.executeUpdate2();
        String cacheKey = buildCacheKey(key, group, name);
        services.putCachedValue(CACHE_NAME, cacheKey);
        // getGroup may create an empty group or load the full preference set before the child is
        // removed.
        UserPreferenceGroupDatum pg = getGroup(key, group);
        UserPreferenceDatum pd = (UserPreferenceDatum)pg.getChildByName(name);
        if(pd != null)
            pg.remove(pd);
        notifyPreferenceDeleted(key, group, name);
    }

    /**
     * Each preference is deleted one by one first, so listeners hear about each name. The
     * group-wide statement then runs with the group and key.userID.
     */
    public void deleteUserPreferenceGroup(UserKey key, String group)
        throws Exception
    {
        UserPreferenceGroupDatum pg = getGroup(key, group);
        for(Enumeration pds = pg.children(); pds.hasMoreElements();) {
            UserPreferenceDatum pd = (UserPreferenceDatum)pds.nextElement();
            deleteUserPreference(key, group, pd.getName());
        }

        UpdateBinding binding = deleteGroupStatement.prepare();
        binding.setString(1, group);
        binding.setLong(2, key.userID);
        binding.executeUpdate2();
    }

    /**
     * Never returns null. A missing group is created empty and put into the cached map, so a later
     * insert into it is visible to cached readers.
     */
    public UserPreferenceGroupDatum getGroup(UserKey key, String group)
        throws Exception
    {
        HashMap groups = getGroupMap(key);
        UserPreferenceGroupDatum pg = (UserPreferenceGroupDatum)groups.get(group);
        if(pg == null) {
            pg = new UserPreferenceGroupDatum(group);
            groups.put(group, pg);
        }
        return pg;
    }

    /**
     * Here name is the group and vsName is the preference name. The stored string is handed to the
     * codec unchanged, even when it is null.
     */
    public int getPreferenceSetSize(UserKey key, String name, String vsName)
        throws Exception
    {
        String valset = getUserPreference(key, name, vsName);
        return TaggedListCodec.count(valset);
    }

    /**
     * Adds the names one at a time, so a rejected duplicate throws partway through. An empty
     * result is replaced by the codec's empty form.
     */
    public static String addUserPreferenceValues(String vs, List ns, boolean duplicatesAllowed)
        throws Exception
    {
        for(Iterator it = ns.iterator(); it.hasNext();) {
            String name = (String)it.next();
            vs = addUserPreferenceValue(vs, name, duplicatesAllowed);
        }

        if(vs.length() == 0) {
            vs = TaggedListCodec.empty();
        }
        return vs;
    }

    public static String addUserPreferenceValue(String vs, String name, boolean duplicatesAllowed)
        throws Exception
    {
        vs = TaggedListCodec.add(vs, name, duplicatesAllowed);
        // With duplicates disallowed, a null result from the codec is reported as a rejected
        // duplicate, with the name as the message argument. With duplicates allowed, a null result
        // is returned as is.
        if(!duplicatesAllowed && vs == null) {
            throw new FreedomException(encodedStrings[2], new Object[] {
                name
            });
        } else {
            return vs;
        }
    }

    public Iterator getUserPreferenceSetIterator(UserKey key, String name, String vsName)
        throws Exception
    {
        String valset = getUserPreference(key, name, vsName);
        return TaggedListCodec.entries(valset);
    }

    public void updatePreferenceAddElement(UserKey key, String group, String name, String value)
        throws Exception
    {
        // In clustered mode the read skips this node's cache and uses the database row, so the
        // edit starts from the stored value.
        String content = getUserPreferenceValue(key, group, name, services.isClustered());
        content = addUserPreferenceValue(content, value, false);
        setUserPreference(key, group, name, content);
        services.startServices();
    }

    /**
     * Fails if any value already exists under the name; otherwise it stores the codec's empty
     * form.
     */
    public void updatePreferenceCreateSet(UserKey key, String group, String name)
        throws Exception
    {
        String content = getUserPreferenceValue(key, group, name, services.isClustered());
        if(content != null) {
            throw new FreedomException(encodedStrings[0], name);
        } else {
            setUserPreference(key, group, name, TaggedListCodec.empty());
            return;
        }
    }

    public void updatePreferenceDeleteElement(UserKey key, String group, String name, String value)
        throws Exception
    {
        String content = getUserPreferenceValue(key, group, name, services.isClustered());
        // If the codec signals a failure, the content is left unchanged and written back.
        // setUserPreference then finds it equal to the current value and skips the update.
        try {
            content = TaggedListCodec.remove(content, value);
        }
        catch(TaggedFailure f) { }
        setUserPreference(key, group, name, content);
    }

    public void updatePreferenceDeleteElements(UserKey key, String group, String name, String values[])
        throws Exception
    {
        String content = getUserPreferenceValue(key, group, name, services.isClustered());
        // The codec takes a List, so the array is copied into one in order.
        List valueList = new ArrayList();
        for(int i = 0; i < values.length; i++)
            valueList.add(values[i]);

        try {
            content = TaggedListCodec.removeAll(content, valueList);
        }
        catch(TaggedFailure f) { }
        setUserPreference(key, group, name, content);
    }

    public boolean getUserPreferenceSetContainsElement(UserKey key, String name, String vsName, String value)
        throws Exception
    {
        String valset = getUserPreference(key, name, vsName);
        // A missing preference counts as not containing the value; the codec is not called.
        if(valset != null)
            return TaggedListCodec.contains(valset, value);
        else
            return false;
    }

    public String[] getUserPreferenceSet(UserKey key, String name, String vsName)
        throws Exception
    {
        String valset = getUserPreference(key, name, vsName);
        if(valset == null)
            return CollectionUtils.EMPTY_STRINGS;
        int count = TaggedListCodec.count(valset);
        if(count == 0)
            return CollectionUtils.EMPTY_STRINGS;
        // Copies at most count entries. If the iterator yields fewer, the trailing slots stay
        // null.
        String values[] = new String[count];
        int i = 0;
        for(Iterator it = TaggedListCodec.entries(valset); i < count && it.hasNext(); values[i++] = (String)it.next());
        return values;
    }

    /**
     * Unlike getUserPreferenceSetContainsElement, this passes a null stored value straight to the
     * codec.
     */
    public boolean isElementInPreferenceSet(UserKey key, String name, String vsName, String value)
        throws Exception
    {
        String valset = getUserPreference(key, name, vsName);
        return TaggedListCodec.contains(valset, value);
    }

    public boolean isElementInPreferenceSetIgnoreCase(UserKey key, String name, String vsName, String value)
        throws Exception
    {
        String valset = getUserPreference(key, name, vsName);
        return TaggedListCodec.containsIgnoreCase(valset, value);
    }

    public void setPreferenceSet(UserKey key, String setName, String preferenceName, List names)
        throws Exception
    {
        // Builds the value from null with duplicates allowed, then replaces the stored preference
        // in one write.
        String value = TaggedListCodec.addAll(null, names, true);
        setUserPreference(key, setName, preferenceName, value);
    }

    /**
     * No cleanup is done; the statements, listeners and cache entries are left as they are.
     */
    public void destroy()
        throws Exception
    {
    }

    /**
     * Listeners are only ever added. They are called synchronously by the two notify methods
     * below.
     */
    public void registerPreferenceChangeListener(UserNotifier notifier)
    {
        listeners.add(notifier);
    }

    /**
     * Runs on the caller's thread after the database delete. An exception from one notifier stops
     * the rest and reaches the caller.
     */
    private void notifyPreferenceDeleted(UserKey key, String group, String name)
    {
        for(Iterator it = listeners.iterator(); it.hasNext();) {
            UserNotifier notifier = (UserNotifier)it.next();
            notifier.notifyUser(key, group, name);
        }

    }

    /**
     * Called from storePreferenceDatum after the tree and cache change. Each notifier also
     * receives the new value.
     */
    private void notifyPreferenceSet(UserKey key, String group, String name, String value)
    {
        for(Iterator it = listeners.iterator(); it.hasNext();) {
            UserNotifier notifier = (UserNotifier)it.next();
            notifier.notifyUserWithDetail(key, group, name, value);
        }

    }

    /**
     * overwrite only decides whether a missing old name is tolerated. When it is true and the name
     * is absent, null is returned and nothing changes.
     */
    public UserPreferenceDatum renamePreference(UserKey key, String group, String oldName, String newName, boolean overwrite)
        throws Exception
    {
        UserPreferenceDatum pd = null;
        try {
            pd = getPreferenceDatum(key, group, oldName);
        }
        catch(FreedomObjectNotFoundException fonfe) {
            if(!overwrite)
                throw fonfe;
        }
        if(pd != null) {
            // The datum is the instance held in the cached tree, so its name changes there before
            // it is written through setPreferenceDatum.
            pd.setName(newName);
            setPreferenceDatum(key, group, pd);
        }
        return pd;
    }

    public void setPreferenceForDomain(UserKey key, long domainId, String group, String name, String value)
        throws Exception
    {
        UserAccount ua = services.getSettings().getUserAccount(key);
        // Non-administrators may set values only for their own domain; others get a security
        // exception naming them.
        if(!ua.isAdministrator() && ua.getDomainId() != domainId) {
            throw new FreedomSecurityException(encodedStrings[17], encodedStrings[18] + ua.getDisplayName() + encodedStrings[19]);
        }
        // Writes the value once for each key listed for the domain. If one write fails, the keys
        // already processed keep the new value.
        for(Iterator it = CertListings.listKeysFor(domainId).iterator(); it.hasNext();) {
            KeyEntry ke = (KeyEntry)it.next();
            setUserPreference(ke.getKey(), group, name, value);
            services.restartServices();
            services.setState(2);
        }

    }

    /**
     * Prepares a literal for decodeXor in the same way as the listener's helper, but with the
     * outer class's own adjustment.
     */
    private static char[] xorCharsOf(String s)
    {
        char c[] = s.toCharArray();
        if(c.length < 2)
            c[0] ^= 0x2a;
        return c;
    }

    /**
     * Same position-mod-5 XOR scheme as the nested helpers, with the outer class's keys. It is
     * used only by the static initializer.
     */
    private static String decodeXor(char a[])
    {
        int i = a.length;
        for(int j = 0; i > j; j++) {
            char c = a[j];
            int k;
            switch(j % 5) {
            default:
                k = 42;
                break;

            case 1: // '\001'
                k = 17;
                break;

            case 2: // '\002'
                k = 33;
                break;

            case 0: // '\0'
                k = 64;
                break;

            case 3: // '\003'
                k = 124;
                break;

            case 4: // '\004'
                k = 42;
                break;
            }
            a[j] = (char)(c ^ k);
        }

        return (new String(a)).intern();
    }

    /**
     * Static and shared by every instance and nested class. It is null until init assigns it.
     */
    private static ServerContext services;
    private static final String SERVICE_NAME;
    private static final String CACHE_NAME;
    private static String encodedStrings[];

    /**
     * Runs before any constructor, so the statements built there read a filled table. Interning
     * the decoded values keeps the NO_VALUE identity checks reliable.
     */
    static 
    {
        String as[] = new String[20];
        SERVICE_NAME = decodeXor(xorCharsOf(""));
        NO_VALUE = decodeXor(xorCharsOf(""));
        CACHE_NAME = decodeXor(xorCharsOf(""));
        as[0] = decodeXor(xorCharsOf(""));
        as[1] = decodeXor(xorCharsOf(""));
        as[2] = decodeXor(xorCharsOf(""));
        as[3] = decodeXor(xorCharsOf(""));
        as[4] = decodeXor(xorCharsOf(""));
        as[5] = decodeXor(xorCharsOf(""));
        as[6] = decodeXor(xorCharsOf(""));
        as[7] = decodeXor(xorCharsOf(""));
        as[8] = decodeXor(xorCharsOf(""));
        as[9] = decodeXor(xorCharsOf(""));
        as[10] = decodeXor(xorCharsOf(""));
        as[11] = decodeXor(xorCharsOf(""));
        as[12] = decodeXor(xorCharsOf(""));
        as[13] = decodeXor(xorCharsOf(""));
        as[14] = decodeXor(xorCharsOf(""));
        as[15] = decodeXor(xorCharsOf(""));
        as[16] = decodeXor(xorCharsOf(""));
        as[17] = decodeXor(xorCharsOf(""));
        as[18] = decodeXor(xorCharsOf(""));
        as[19] = decodeXor(xorCharsOf(""));
        encodedStrings = as;
    }
}
