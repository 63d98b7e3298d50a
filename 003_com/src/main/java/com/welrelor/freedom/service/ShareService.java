/*
 * Lists, sets and removes shares of users' objects and finds the users linked to a shared object.
 * The caller's visible shares come from the target account's entries for one adapter, filtered by
 * isAllowed and sorted by name without regard to case. Setting or removing a share loads the
 * object, requires the caller to own it, changes its shares, calls startServices and then returns
 * the object's current shares. All state lives in static fields that init writes. The sharing flag
 * is read again whenever configuration properties change.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.share.AbstractShare;
import com.welrelor.freedom.share.SharedLink;
import com.welrelor.freedom.share.SimpleShare;
import com.welrelor.freedom.sql.TextStatement;
import com.welrelor.sql.ListQuery;
import com.welrelor.util.LongEncoder;
import com.welrelor.util.TypedProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public class ShareService implements Service {

    static ServerContext services;
    static CommunityManager resourceManager;
    /**
     * Empty typed array handed to toArray so the result has the runtime type ShareData[]. Sharing
     * it is harmless because it has no elements.
     */
    private static final ShareData[] NO_SHARES = new ShareData[0];

    private static String[] strings = {(xorDecode(xorEncode(""))),
            (xorDecode(xorEncode(""))),
            (xorDecode(xorEncode(""))),
            (xorDecode(xorEncode(""))),
            (xorDecode(xorEncode(""))),
            (xorDecode(xorEncode(""))),
            (xorDecode(xorEncode(""))),
            (xorDecode(xorEncode("")))};

    public static ShareService instance;

    /**
     * Read once in init from database settings; propertiesUpdated does not refresh it.
     */
    public static String localDomain;

    /**
     * Written by propertiesUpdated, first at the end of init and then on each configuration
     * change.
     */
    public static boolean sharingEnabled;

    public String getServiceName() {
        return strings[4];
    }

    public void init(ServerContext context) throws Exception {
        instance = this;
        services = context;
        resourceManager = context.getSettings();
        localDomain = DatabaseManager.getSettings().getStringChecked(LongEncoder.encodeBits(2305843009213706857L, 4, 0, 7), false);
        context.registerHandler(getServiceName(), this);
        // The listener's validate accepts any configuration; only propertiesUpdated acts, by
        // re-reading the sharing flag.
        ConfigService.registerPropertiesChangeListener(new ConfigValidator() {
            public void validate(TypedProperties config) throws Exception {
            }

            public void propertiesUpdated() throws Exception {
                ShareService.this.propertiesUpdated();
            }
        });
        // Initial read, so the flag is set before any change notification arrives.
        propertiesUpdated();
    }

    public void propertiesUpdated() throws Exception {
        sharingEnabled = services.getTypedProperties().isTrueChecked(strings[6], false);
    }

    public ShareData[] getAccessibleShares(UserKey currentUser, String dottedName, String adapter) throws Exception {
        UserAccount user = services.getSettings().getUserClassByKey(currentUser);
        UserAccount target = services.getSettings().getUserClassMatching(dottedName, user);
        // Asking for the shares of one's own account fails with an exception and no list is built.
        if (user.equals(target)) {
            throw new FreedomException(strings[7]);
        }
        ArrayList visibleShares = new ArrayList();
        Iterator i = target.iterateEntries(adapter);
        while (i.hasNext()) {
            SimpleShare share = (SimpleShare) i.next();
            if (share.isAllowed(user)) {
                visibleShares.add(share.toShareData());
            }
            if (MailService.flag != 0) {
                break;
            }
        }
        // sort into order
        Collections.sort(visibleShares, new Comparator() {
            public int compare(Object o1, Object o2) {
                ShareData share1 = (ShareData) o1;
                ShareData share2 = (ShareData) o2;
                // Case-insensitive order, so "alpha" sorts before "Beta" even though 'B' precedes
                // 'a' in plain comparison.
                return share1.shareName.compareToIgnoreCase(share2.shareName);
            }
        });
        return (ShareData[]) visibleShares.toArray(NO_SHARES);
    }

    /**
     * Never returns null; a missing entry raises FreedomObjectNotFoundException.
     */
    public AbstractShare getShare(UserAccount target, String adapter, String dottedName, String name) throws Exception {
        AbstractShare share = target.findEntry(dottedName, adapter, name);
        if (share == null) {
            throw new FreedomObjectNotFoundException();
        }
        return share;
    }

    /**
     * An empty chain throws ArrayIndexOutOfBoundsException, because only the element at length
     * minus one is read.
     */
    public ShareData[] setShare(UserKey currentUser, long[] chain, ShareData data, String key, int resolvedValue) throws Exception {
        // the last item of the chain is the object that is being shared
        return setShare(currentUser, chain[chain.length - 1], data, key, resolvedValue);
    }

    public ShareData[] setShare(UserKey currentUser, long id, ShareData data, String userKey, int resolvedValue) throws Exception {
        UserAccount user = services.getSettings().getUserClassByKey(currentUser);
        // The permission check runs before the object is loaded, so a caller without the
        // permission fails without touching it.
        user.requirePermission(strings[1]);
        SharedLink share = (SharedLink) DatabaseManager.getObject(id, resolvedValue);
        // Only the object's owner may change its shares.
        if (share.getOwner() != user) {
            throw new FreedomException(strings[0]);
        }
        // share the object
        data.shareName = MessageCatalog.getMessageOrDefault(MessageCatalog.getUserLocaleName(currentUser), userKey, data.shareName);
        // By this point shareName has been resolved through MessageCatalog using the caller's
        // locale and userKey.
        share.applyShare(data);
        // startServices runs after every change and before the updated share list is read back.
        services.startServices();
        return share.getShares();
    }

    public ShareData[] removeShare(UserKey currentUser, long[] chain, String shareName, int resolvedValue) throws Exception {
        // the last item of the chain is the object that is being shared
        return removeShare(currentUser, chain[chain.length - 1], shareName, resolvedValue);
    }

    public ShareData[] removeShare(UserKey currentUser, long id, String shareName, int resolvedValue) throws Exception {
        UserAccount user = services.getSettings().getUserClassByKey(currentUser);
        // Unlike setShare, the object is found through the caller's own account and no named
        // permission is checked, only ownership.
        SharedLink share = (SharedLink) DatabaseManager.findObjectForUser(user, id, resolvedValue);
        if (share.getOwner() != user) {
            throw new FreedomException(strings[0]);
        }
        // remove the share from the object
        share.removeShare(shareName);
        services.startServices();
        return share.getShares();
    }

    public void destroy() throws Exception {

    }

    /**
     * Collects the distinct non-resource users whose links point at the target. A query built from
     * the target's table name runs with the target's id as parameter, each link is resolved for
     * moduleType, and a HashSet keeps a user linked several times to one entry.
     */
    public Iterator getLinkingUsers(SharedLink target, int resolvedValue, int moduleType) throws Exception {
        HashSet visibleUsers = new HashSet();
        ListQuery query = new TextStatement(strings[2] + target.getTableName() + (strings[5])).query();
        query.setLong(1, target.getId());
        Iterator children = query.openCursor();
        while (children.hasNext()) {
            try {
                SharedLink link = (SharedLink) children.next();
                link.resolveLink(moduleType);
                UserAccount user = link.getSharingUser();
                if (!user.isResource()) {
                    // add him/her
                    visibleUsers.add(user);
                }
            } catch (Exception e) {
                // A link that fails to resolve is skipped. The loop ends early only on such a
                // failure while MailService.flag is nonzero.
                if (MailService.flag != 0) {
                    break;
                }
            }
        }
        return visibleUsers.iterator();
    }

    public SharedLink getFirstLinkFromUser(SharedLink target, UserAccount sharingUser) throws Exception {
        // The query is built from the target's table name, binding the sharing user's account id
        // and the target's link password, and only the first matching row is returned.
        ListQuery query = new TextStatement(strings[2] + target.getTableName() + (strings[3])).query();
        query.setLong(1, sharingUser.getAccountId());
        query.setString(2, target.getLinkPassword());
        return (SharedLink) query.first();
    }

    /**
     * Inputs shorter than two characters get their first char XORed with a fixed value; longer
     * inputs are returned unchanged.
     */
    private static char[] xorEncode(String plaintext) {
        char[] dat = plaintext.toCharArray();
        if (dat.length < 2)
            dat[0] ^= (char) 22;
        return dat;
    }

    /**
     * XORs each char in place with one of five key chars chosen by index mod 5, so applying it
     * twice restores the input. The result is interned.
     */
    private static String xorDecode(char[] cypher) {
        int l = cypher.length;
        for (int i = 0; i < l; i++)
            cypher[i] ^= (i % 5 == 0 ? '$' : (i % 5 == 1 ? 'e' : (i % 5 == 2 ? 'o'
                    : (i % 5 == 3 ? (char) 19 : (char) 22))));
        return new String(cypher).intern();
    }

}
