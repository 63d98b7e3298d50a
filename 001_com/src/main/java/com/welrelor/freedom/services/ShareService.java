/*
 * Manages sharing of user-owned objects. Each method resolves the caller's account from the
 * UserEntry and looks up the object by its id path. Methods that change shares first check that
 * the caller owns the object, comparing by reference. init reads the static shareAction from the
 * embedded database settings and registers the service as "ShareService".
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.bootstrap.ObjectLookup;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.datum.SharedDatum;
import com.welrelor.freedom.model.ShareRecord;
import com.welrelor.freedom.datum.ShareableDatum;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.ShareEntry;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.LongEncoder;

import java.util.ArrayList;
import java.util.Iterator;

public class ShareService implements ModuleLifecycle {
  public void destroy() throws Exception {
  }

  public void init(final ServerContext ctx) throws Exception {
    context = ctx;
    shareAction = EmbeddedDatabase.getSettings().getRawString(
        LongEncoder.encodeBits(2305843009213706857L, 4, 0, 7), false);
    ctx.setOption("ShareService", this);
  }

  /**
   * Removes every share of the object. This call needs no "share_object" right, only ownership.
   */
  public void unshareAll(final UserEntry ui, final long[] objectId)
      throws Exception {
    final UserAccount ua = context.getSecurityManager().findUserByInfo(ui);
    final ShareableDatum datm = (ShareableDatum) ObjectLookup.lookupObject(
        ua, objectId);
    if (datm.getOwner() != ua)
      throw new LocalizedException("You can't share an object that belongs to someone else");
    context.handleCode(2);
    datm.unshareAll();
  }

  /**
   * Removes one share by its id, then reloads the context before returning the object's remaining
   * shares.
   */
  public ShareEntry[] removeShare(
      final UserEntry ui,
      final long[] objectId,
      final String shareId)
          throws Exception {
    final UserAccount ua = context.getSecurityManager().findUserByInfo(ui);
    final ShareableDatum datm = (ShareableDatum) ObjectLookup.lookupObject(ua, objectId);
    if (datm.getOwner() != ua)
      throw new LocalizedException("You can't share an object that belongs to someone else");
    datm.unshare(shareId);
    context.reload();
    return datm.getShares();
  }

  /**
   * Needs the "share_object" right, and passes the entry's state to the lookup. The entry's
   * address is replaced by the message for key in the user's language, or kept as it is when no
   * message exists.
   */
  public ShareEntry[] setShare(
      final UserEntry ui,
      final long[] objectId,
      final ShareEntry rgt,
      final String key)
          throws Exception {
    final UserAccount ua = context.getSecurityManager().findUserByInfo(ui);
    ua.requireRight("share_object");
    final ShareableDatum datm = (ShareableDatum) ObjectLookup.lookupObject(ua, objectId, rgt.state);
    if (datm.getOwner() != ua)
      throw new LocalizedException("You can't share an object that belongs to someone else");
    rgt.address = Messages.lookupOrFallback(Messages.getUserLanguage(ui),
        key, rgt.address);
    datm.share(rgt);
    context.reload();
    return datm.getShares();
  }

  /**
   * Replaces all shares with the given entries. The lookup receives the OR of every entry's state,
   * so states 1 and 4 give 5. An empty array gives flags 0 and leaves the object with no shares.
   */
  public void share(
      final UserEntry ui,
      final long[] objectId,
      final ShareEntry[] rgts)
          throws Exception {
    final UserAccount ua = context.getSecurityManager().findUserByInfo(ui);
    ua.requireRight("share_object");
    int rightFlags = 0;
    for (int i = 0; i < rgts.length; i++)
      rightFlags |= rgts[i].state;
    final ShareableDatum datm = (ShareableDatum) ObjectLookup.lookupObject(ua, objectId, rightFlags);
    if (datm.getOwner() != ua)
      throw new LocalizedException("You can't share an object that belongs to someone else");
    context.handleCode(2);
    datm.unshareAll();
    for (int i = 0; i < rgts.length; i++) {
      datm.share(rgts[i]);
    }
  }

  /**
   * Lists the shares of another user, found through mergeUser, that the caller may see. Asking for
   * one's own shares throws.
   */
  public ShareEntry[] getAccessibleShares(
      final UserEntry ui,
      final String uid,
      final String acxType)
          throws Exception {
    final UserAccount ua = context.getSecurityManager().findUserByInfo(ui);
    final UserAccount uaRef = context.getSecurityManager().mergeUser(uid, ua);
    if (ua.equals(uaRef))
      throw new LocalizedException("You can't link to one of your own objects");
    final ArrayList objx = new ArrayList();
    final Iterator objxx = uaRef.getShares(acxType);
    while (objxx.hasNext()) {
      final SharedDatum ae = (SharedDatum) objxx.next();
      boolean isOk;
      // Authorization type 2 admits only users the share authorizes. Types 1, 3 and 4 admit
      // anyone, and any other type is excluded.
      switch (ae.getAuthorizationType()) {
      case 2:
        isOk = ae.isAuthorizedUser(ua);
        break;
      case 1:
      case 3:
      case 4:
        isOk = true;
        break;
      default:
        isOk = false;
      }
      if (isOk)
        objx.add(ae.getSettings());
    }
    // The empty constant is used only as the array type, so toArray allocates a new array whenever
    // shares were found.
    return (ShareEntry[]) objx.toArray(EMPTY_RIGHTS);
  }

  public static String shareAction;

  private static final ShareEntry[] EMPTY_RIGHTS = new ShareEntry[0];
  ServerContext context;
}
