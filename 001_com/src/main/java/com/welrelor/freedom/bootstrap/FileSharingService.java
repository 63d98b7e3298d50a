/*
 * Lets a user link to another user's file shares, rename and remove those links, and create,
 * remove and list their own shares. Each public method first resolves the calling account through
 * getUser or the same lookup, then works on that account's vroots or on share records held by
 * ShareManager and FileStore. After a share is changed, context.reload() runs and the shares named
 * by the path are returned. init must run before any other call, since it sets every collaborator
 * and the static instance. Shared vroots have the form $owner$sharename: createLink builds them
 * and removeLink splits them.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.AuthorizationException;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.FileShareData;
import com.welrelor.freedom.datum.SharedDatum;
import com.welrelor.freedom.mail.SmtpDaemon;
import com.welrelor.freedom.model.AliasedFileFolder;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.InternalServerException;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.ShareEntry;
import com.welrelor.freedom.model.TitledValue;
import com.welrelor.freedom.model.UserEntry;

import java.util.ArrayList;
import java.util.Iterator;

public class FileSharingService
	implements  ModuleLifecycle{

/**
 * Set only by init, so getInstance returns null until init has run.
 */
private static  FileSharingService instance; //Singleton
ShareManager   vrootManager;
FileStore       shareStore;
DomainDao userResolver;
ServerContext   context;
private static ShareEntry[] EMPTY_SHARES = new ShareEntry[0];
public void destroy()
    throws Exception {}
/**
 * Deletion is refused only for a shared vroot whose owner is an administrator or the caller's
 * community manager, and whose share either authorizes the caller's community or name under type
 * 2, or has type 1 or 4 while the owner is an administrator. Any other vroot is simply removed.
 */
public void removeLink(UserEntry rhc, String vpath)
    throws Exception
  {
    UserAccount user = getUser(rhc);
    String vroot = VirtualFileMapper.extractVroot(vpath);
    if (isSharedName(vroot))
	{
      // Assumes a second '$' after the first; for "$bob$docs" linkEnd is 4, which gives "bob" and
      // "docs".
      int linkEnd = vroot.indexOf('$', 1);
      String domain = vroot.substring(1, linkEnd);
      String shareName = vroot.substring(linkEnd + 1);
      UserAccount sharedUser = userResolver.findUserByNameAndCommunity(domain, user.getDomainId());
      if (sharedUser != null) {//exists
        Community sharingCommunity = user.getCommunity();
        if (sharedUser.isAdministrator() ||
            (sharingCommunity.getManager() != null && sharingCommunity.getManager().
             equals(sharedUser)))
		{
          SharedDatum psd = sharedUser.findShare( "file", shareName,
                                                  "filefolder");
          if (psd != null)
              if (   (psd.getAuthorizationType() == 2 &&
                    (psd.listAuthorizedUsers().contains(sharingCommunity.
					getName()) ||
                    psd.listAuthorizedUsers().contains(user.getName())))
                    ||
                    (sharedUser.isAdministrator() &&
                    (psd.getAuthorizationType() == 1 ||
                    psd.getAuthorizationType() == 4))
                    )
                  throw new LocalizedException("You cannot delete this object");
		}
      }
    }

    user.removeVroot(vroot);
  }

  /**
   * extractVroot rejects empty vroots, so index 0 is always in range here.
   */
  boolean isSharedName(String vroot)
  {
    int vg = vroot.charAt(0);
    return(vg == '$');
  }
  public void renameLink(UserEntry rhc, String vpath, String title)
    throws Exception
  {
    final UserAccount user = getUser(rhc);
    String vroot = VirtualFileMapper.extractVroot(vpath);
    String oldTitle = user.getLinkTitle(vroot);
    // Only vroots that already carry a link title can be renamed.
    if (oldTitle == null)
      throw new LocalizedException("Unknown link");
    user.setLinkTitle(vroot, title);
  }
  public FileFolder2 createLink(UserEntry rhc, String vpath, TitledValue dest)
    throws Exception
  {
    // As ManageAction, Registrar and ManageFolderTag take a link: owner as key, share name as value, password as title
    String username = dest.key;
    String sharename = dest.value;
    String displayName = dest.title;
    UserAccount user = getUser(rhc);
    UserAccount link = userResolver.mergeUser(username, user);
    // mergeUser resolves the owner name against the caller's account, so a link to the caller's
    // own account is rejected here.
    if (link.equals(user))
      throw new LocalizedException("You can't link to one of your own objects");
    FileShareData psd = ServiceRegistry.getShareRegistry().findShare(link, sharename);
    if (psd == null)
      throw new LocalizedMessage("Access denied",
								 "Share info not found for user '"+rhc.username+
								 "' in trying to link to (username='"+username+
								 "', sharename='"+sharename+"')");
    if (displayName == null)
      displayName = "";
    try
    {
      // The title of dest is passed as the credential, and access level 1 is the value
      // VirtualFileMapper names ACCESS_READ.
      psd.checkAccess(user, displayName, 1);
    }
    catch (AuthorizationException e)
    {
		throw new LocalizedMessage("Access denied: "+e.getMessage(),
		  "Access denied to user '"+rhc.username+
		  "' in trying to link to (username='"+username+
		  "', sharename='"+sharename+"'), reason="+e.getMessage());
    }
    // For owner "bob" and share "docs" this gives "$bob$docs", the form isSharedName and
    // VirtualFileMapper recognise.
    final String vroot = "$"+username+"$"+sharename;
    String title = user.getZpath(vroot);
    // A zpath without a link title does not block the link; both values are overwritten below.
    if (title != null) { //user already has a link
      title = user.getLinkTitle(vroot);
      if (title != null)
        throw new LocalizedException(
            "You already have a link to that shared folder, with the name '{0}'", new Object []
                                      {title});
    }
    // The zpath of a shared vroot stores the credential and the link title stores the caller's
    // vpath, which renameLink later replaces.
    user.setZpath(vroot, displayName);
    user.setLinkTitle(vroot, vpath);
    AliasedFileFolder dispLink = new AliasedFileFolder(vpath, "/" + vroot + "/",
		System.currentTimeMillis());
    TitledValue prevAction = new TitledValue();
    prevAction.key = username;
    prevAction.value = sharename;
    dispLink.getSharing().link = prevAction;
    dispLink.alias = "Shared by " + username + " as '" + sharename +
             "'";
    dispLink.setShareRecord(psd.getSettings());
    // Tests the permission bit with value 2, the value VirtualFileMapper names ACCESS_WRITE.
    dispLink.setShared( (psd.getPermissions()&2) !=0);
    // The files tree is built from the account's vroots on each request (FolderTree.populateTree),
    // so the link stored above shows there without being added to a kept tree.
    return dispLink;
  }
private UserAccount getUser(UserEntry rhc)
	throws Exception
  {
    // Code 2 is used for all changes made through getUser; getAccessibleShares uses code 1
    // instead.
    context.handleCode(2);
    return userResolver.findUserByInfo(rhc);
  }

  public ShareEntry[] removeShare(UserEntry rhc, String vpath)
    throws Exception
  {
    UserAccount user = getUser(rhc);
    FileShareData po = (FileShareData)user.findShare("file", vpath, "filefolder");
    // The physical path must be resolved before removePath, while the share record still exists;
    // the returned list is then built for that physical path.
    String physical = po.resolveVpath(user, null, 1);
    vrootManager.removePath(user, vpath);
    context.reload();
    return toShareArray(user, physical);
  }

  public ShareEntry[] setShare( UserEntry rhc, String vpath, ShareEntry newPerm)
	throws Exception {
	  UserAccount user = getUser(rhc);
	  user.requireRight("share_object");
    // The share name is normalised through NameChecker before FileStore stores it.
    newPerm.address = NameChecker.validateName(NameChecker.contextFor(rhc), "filefolder",
									newPerm.address);
    shareStore.shareFile(user, vpath, newPerm);
    context.reload();
    return toShareArray(user, vpath);
  }
  private ShareEntry[] toShareArray(UserAccount user, String vpath)
    throws Exception
  {
    FileShareData[] psds = vrootManager.getSharesNamed(user,
        vpath);
    // If no shares are named by the path, the result is an empty array.
    ShareEntry[] shares = new ShareEntry[psds.length];
    for(int i = 0; i < psds.length;i++)shares[i] = psds[i].getSettings();
    return shares;
  }
  /**
   * Lists the file shares of the user named psdName that the caller can see: types 1, 3 and 4
   * always, and type 2 only when the caller is an authorized user. Any other type throws.
   */
  public ShareEntry[] getAccessibleShares(UserEntry rhc, String psdName)
    throws Exception
  {
    context.handleCode(1);
    UserAccount user = userResolver.findUserByInfo(rhc);
    UserAccount otherUser = userResolver.mergeUser(psdName, user);
    if (user.equals(otherUser))
      throw new LocalizedException("You can't link to one of your own objects");
    ArrayList output = new ArrayList();
    for( Iterator result = otherUser.getShares("file");
        result.hasNext(); )
    {
      SharedDatum props = (FileShareData)result.next();
      boolean add = false;
      switch (props.getAuthorizationType())
      {
        case 1:
        case 4:
        add = true;
        break;
        case 2:
        add = props.isAuthorizedUser(user);
        break;
        case 3:
        add = true;
        break;
        default:
        throw new InternalServerException(
            "Unknown authorization type:"+props.getAuthorizationType()+
            " returned by FileShareDataPSE");
      }
      if(add)
      {ShareEntry s = new ShareEntry();
       s.address = props.getShareName();
       s.state = props.getPermissions();
       s.rights = props.getAuthorizationType();
       output.add(s);
      }
    }
    // EMPTY_SHARES only fixes the array type; toArray returns a new array whenever output is not
    // empty.
    return( (ShareEntry[])output.toArray(EMPTY_SHARES));
  }
  static FileSharingService getInstance() { return instance;}
  /**
   * Must run before any service call, because every other method uses these fields.
   */
  public void init(ServerContext context) throws Exception {
    this.context = context;
    this.userResolver = context.getSecurityManager();
	  this.shareStore = ServiceRegistry.getFileService();
	  vrootManager = ServiceRegistry.getShareRegistry();
	  // Also registers this instance under the option name "FileSharingService", so it can be
	  // found through the context as well as through getInstance.
	  context.setOption("FileSharingService", this);
          SmtpDaemon.LICENSEaddKey("filelink");
    instance = this;
  }

}
