/*
 * Runs the administration pages for domains, communities, users and user classes, and bulk-imports
 * users from uploaded delimited files. The servlet creates an AdminRequestHandler for each
 * request, and its dispatch method works out domainId and communityId from request parameters or
 * the current account, puts the loaded domain and community into request attributes, then runs the
 * action that matches the action code. Actions that change data write through UserService, call
 * serverContext.startup(), add a message and redraw a list by forwarding to a page. List helpers
 * cache their pager under the strings[64] key, and the form views later reuse that pager to find
 * items by id.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomNamedObjectNotFoundException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.files.RemoteFileService;
import com.welrelor.freedom.mail2.ContactService;
import com.welrelor.freedom.mail2.SyncMetaService;
import com.welrelor.freedom.mail2.UserService;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.CodedException;
import com.welrelor.util.LogFacade;

import java.io.InputStream;
import java.util.Collection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds no per-request state itself; each request gets its own AdminRequestHandler from
 * createHandler, and the static fields are shared by every request.
 */
public class UserAdminServlet extends BaseServlet
{
	/**
	 * Computed once at class initialisation by passing the literal through decodeChars and then
	 * decode, like all the constantNN fields below.
	 */
	static final String constant01 = decode(decodeChars(""));
	/**
	 * Taken from UserService.instance when the class loads; most actions call the service through
	 * this field, while moveUsers and saveDomain read UserService.instance directly.
	 */
	private static final UserService adminService = UserService.instance;
	
	/**
	 * Written by configure; because the field is static, the last servlet instance to be
	 * configured sets the value seen by all of them.
	 */
	public static String servletName;
		
	/**
	 * Carries the ids and objects that dispatch resolves for a single request, so the action
	 * methods read them from fields instead of parameters.
	 */
	class AdminRequestHandler extends BaseHandler
	{
		
		/**
		 * Zero means a new community in showCommunityForm and saveCommunity; dispatch fills it in
		 * from the current account for every other action.
		 */
		private long communityId;
		/**
		 * Zero means a new domain in showDomainForm and saveDomain; dispatch fills it in from the
		 * current account for every other action.
		 */
		private long domainId;
		/**
		 * Loaded by dispatch only when communityId is non-zero; user listing and loadUser read its
		 * id to choose the pager and its cache slot.
		 */
		private CommunityManagerDatum community;
		/**
		 * Set at the start of dispatch from currentKey(), before any action runs; every service
		 * call in this handler passes it as the caller's key.
		 */
		private UserKey userKey;
		/**
		 * Read by dispatch from the strings[25] parameter, but only after the user-class actions
		 * have been checked; updateCommunityManager overwrites it with the selected id.
		 */
		private long userId;
		/**
		 * Lookup table of 116 entries, indices 0 to 115, used for parameter names, attribute
		 * names, page paths, action codes and message keys; the same index can serve several
		 * roles, for example strings[31] is both the user-list action code and the view name that
		 * showUserList stores.
		 */
		private static String strings[] = new String[]
			{decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
			 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray(""))};
		
		/**
		 * Lists the current community's users with an empty filter key; loadUser uses it when it
		 * needs a fresh pager.
		 */
		private UserBlockPager getUserHandler() throws Exception
		{
			return getUserHandlerFor("");
		}
		
		/**
		 * Builds the pager for the current community and caches it under strings[64] keyed by the
		 * community id, which is the slot loadUser checks later. The caller's sort, filter, start
		 * offset and page size parameters pass straight to listUsers.
		 */
		private UserBlockPager getUserHandlerFor(String key) throws Exception
		{
			UserBlockPager handler = new UserBlockPager(this, serverContext, userKey, community.getId(), key);

			String handlerKey = strings[64];
			putCached(handlerKey, community.getId(), handler);

			String sortField = getStringWithFlag(strings[60], false);
			// When the request gives no sort field, the default sort is published as the
			// strings[65] attribute with strings[115], so the page can mark the active column;
			// domains and communities use strings[61] instead.
			if(sortField == null)
				request.setAttribute(strings[65], strings[115]);
			handler.listUsers(getStringWithFlag(strings[62], false), sortField, getStartOffset(), getIntWithFlag(strings[59], false));
			return handler;
		}
			
		/**
		 * Always throws, so dispatch's return after it is never reached.
		 */
		private void throwUnsupported() throws Exception
		{
			throw new Exception(strings[22]);
		}
				
		/**
		 * The filter comes from strings[55] and is trimmed, and an absent parameter becomes an
		 * empty filter. The view attribute strings[57] is set to the user-list action code, so the
		 * page can rebuild a link back to this list.
		 */
		private void showUserList() throws Exception
		{
			UserBlockPager handler = getUserHandlerFor(getStringOr(strings[55], "").trim());
				
			Datum users[] = handler.getItems();

			request.setAttribute(strings[58], users);
			request.setAttribute(strings[57], strings[31]);
			forward(strings[56]);
		}

		/**
		 * When all is true a ManagerCommunityPager over the caller's communities is chosen, and it
		 * is replaced by a UserCommunityPager when controlFlag is non-zero; when all is false a
		 * UserCommunityPager over domainId is chosen. The choice runs before caching, so the cache
		 * holds whichever pager survives.
		 */
		private PagedQuery getCommunityHandler(boolean all) throws Exception
		{
			PagedQuery handler;
			if(all)
			{
				handler = new ManagerCommunityPager(this, serverContext, userKey);
				if(controlFlag != 0)
					handler = new UserCommunityPager(this, serverContext, userKey, domainId);
			}
			else
				handler = new UserCommunityPager(this, serverContext, userKey, domainId);

			// The cache sub-key is strings[71] followed by the domain id, so each domain gets its
			// own slot; for domain 7 the key ends in "7". showCommunityForm builds the same key to
			// find this pager again.
			String handlerKey = new StringBuffer().append(strings[71]).append(domainId).toString();
			putCached(strings[64], handlerKey, handler);

			String sortField = getStringWithFlag(strings[60], false);
			if(sortField == null)
				request.setAttribute(strings[65], strings[61]);
			handler.fetchPage(getStringWithFlag(strings[62], false), sortField, getStartOffset(), getIntWithFlag(strings[59], false));
			return handler;
		}

		/**
		 * There is one domain list per caller, so it is cached under the fixed sub-key
		 * strings[63], which showDomainForm reads back.
		 */
		private DomainList getDomainHandler() throws Exception
		{
			DomainList handler = new DomainList(this, serverContext, userKey);
				
			String handlerKey = strings[64];
			putCached(handlerKey, strings[63], handler);

			String sortField = getStringWithFlag(strings[60], false);
			if(sortField == null)
				request.setAttribute(strings[65], strings[61]);
			handler.listDomains(getStringWithFlag(strings[62], false), sortField, getStartOffset(), getIntWithFlag(strings[59], false));
			return handler;
		}

		/**
		 * Sets the strings[100] attribute to an empty string before forwarding, alongside the item
		 * array and the domain-list view code strings[23].
		 */
		private void showDomainList() throws Exception
		{
			DomainList handler = getDomainHandler();
			Datum domains[] = handler.getItems();

			request.setAttribute(strings[58], domains);
			request.setAttribute(strings[57], strings[23]);
			request.setAttribute(strings[100], "");
			forward(strings[99]);
		}
		
		/**
		 * Users who are not system users see the page of communities they manage; when controlFlag
		 * is zero they get only that page. System users see every community of domainId.
		 */
		private void showCommunityList() throws Exception
		{
			if(!currentUser().isSystemUser())
			{
				showCommunityPage();
				if(controlFlag == 0)
					return;
			}

			PagedQuery handler = getCommunityHandler(false);
			Datum communities[] = handler.getItems();

			request.setAttribute(strings[58], communities);
			request.setAttribute(strings[57], strings[47]);
			forward(strings[74]);
		}

		/**
		 * Shares the item and view attributes with showCommunityList but forwards to the manager
		 * page strings[75] instead of strings[74].
		 */
		private void showCommunityPage() throws Exception
		{
			PagedQuery handler = getCommunityHandler(true);
			Datum communities[] = handler.getItems();

			request.setAttribute(strings[58], communities);
			request.setAttribute(strings[57], strings[47]);
			forward(strings[75]);
		}
		
		/**
		 * The ids come from the indexed request parameters, and the message reports how many were
		 * sent, not how many the service deleted. The startup call runs before the list is
		 * rebuilt, so the new listing reflects the deletion.
		 */
		private void deleteUsers() throws Exception
		{
			long[] ids = getIndexedLongsAll();
			adminService.deleteUsers(userKey, ids);
			serverContext.startup();
			addMessage(strings[72], ids.length);
			this.showUserList();
		}

		/**
		 * Same sequence as deleteUsers, for communities: delete, reload, count message, then the
		 * community list.
		 */
		private void deleteCommunities() throws Exception
		{
			long[] ids = getIndexedLongsAll();
			adminService.deleteCommunities(userKey, ids);
			serverContext.startup();
			addMessage(strings[2], ids.length);
			this.showCommunityList();
		}

		/**
		 * Moves the selected users, passing the user names from parameters strings[67] and
		 * strings[69] to the service together with the selected ids.
		 */
		private void moveUsers() throws Exception
		{
			long[] ids = getIndexedLongsAll();
			String newUser = getString(strings[69]);
			String oldUser = getString(strings[67]);

			UserService.instance.moveUsers(userKey, ids, oldUser, newUser);
			serverContext.startup();
			addMessage(strings[68], ids.length);
			this.showUserList();
		}

		private String nullToEmpty(String str)
		{
			if(str == null)
				return "";
			else
				return str;
		}
		
		/**
		 * Looks up userId in three steps. It reuses the cached pager for the current community
		 * when it is a UserBlockPager and controlFlag is zero; otherwise it builds a fresh pager
		 * and asks it to load the block holding the id. If that load throws not-found, the user is
		 * fetched directly from the service. A pager miss triggers one more ensureLoaded and
		 * lookup, and if both fail the result is null.
		 */
		private UserDatum loadUser() throws Exception
		{
			UserDatum user = null;
			
			PagedDatumList cached = (PagedDatumList)getCached(strings[64], community.getId());
			UserBlockPager handler;
			if(!(cached instanceof UserBlockPager) || controlFlag != 0)
			{
				handler = this.getUserHandler();
				try
				{
					handler.ensureLoaded(userId);
				} 
				catch (FreedomObjectNotFoundException ex)
				{
					user = adminService.getUser(userKey, userId);				
				}
			}
			else
				handler = (UserBlockPager)cached;

			if(user == null)
			{
				user = (UserDatum)handler.getById(userId);
				if(user == null)
				{
					handler.ensureLoaded(userId);
					user = (UserDatum)handler.getById(userId);
				}				
			}
			return user;
		}
		
		/**
		 * A userId of zero shows an empty form for a new user in domainId, carrying the domain's
		 * name from ConnectionManager. Otherwise the pager copy is replaced by the datum from the
		 * server account, and the account's personal contact is added under strings[5]. Both paths
		 * load the user-class list for the class selector.
		 */
		private void showUserForm() throws Exception
		{
			UserDatum user;
			if(userId == 0)
			{
				user = new UserDatum(0, "", "", "", 0, -1, domainId, 89, ConnectionManager.getHandler().getDomainInfo(domainId).getName());
			}	
			else
			{
				user = loadUser();
				UserAccount account = serverContext.getServerConfig().fetchById(user.getId());
				user = account.toUserDatum();
				// This local shadows the userKey field, so the contact fetched next is the edited
				// user's own, not the administrator's.
				UserKey userKey = account.getUserKey();
				ContactDatum contact = ContactService.instance.getPersonalContact(userKey);
				request.setAttribute(strings[5], contact);
			}				

			request.setAttribute(strings[4], user);
			loadUserClasses();
			forward(strings[3]);
		}
		
		/**
		 * Exactly one selected id is accepted, and any other count throws before anything changes.
		 * The selected user becomes the community's manager by name, and the service's returned
		 * community replaces the field.
		 */
		private void updateCommunityManager() throws Exception
		{
			long ids[] = getIndexedLongsAll();
			if(ids.length != 1)
				throw new FreedomException(strings[77]);

			userId = ids[0];
			UserDatum manager = loadUser();

			community.setUserManager(manager.getName());
			community = adminService.updateCommunity(userKey, community);
			addMessage(strings[76], manager.getName());
			showUserList();
		}

		/**
		 * The account is fetched only for its display name in the message; the clear itself runs
		 * under the caller's own key.
		 */
		private void clearSyncData() throws Exception
		{
			UserAccount account = serverContext.getServerConfig().fetchById(userId);
			SyncMetaService.instance.clearSyncDataForUser(currentKey(), userId);
			addMessage(strings[66], account.getDisplayName());
			showUserList();
		}
				
		/**
		 * The password and its confirmation must match before any write; if they differ,
		 * FreedomException is thrown and nothing is saved. With userId zero the user is added to
		 * communityId, and otherwise the existing user is updated with the same datum.
		 */
		private void saveUser() throws Exception
		{
			int flag = controlFlag;
			
			UserDatum user = new UserDatum();
			String password = getString(strings[95]);
			if(!password.equals(getString(strings[93])))
				throw new FreedomException(strings[94]);		
			user.setPassword(password);
			user.setDiskQuota(getLong(strings[109]));
			user.setId(userId);
			user.setIDDomain(domainId);
			user.setUserClass(getLong(strings[111]));
			user.setStatus(getInt(strings[81]));
			user.trialExpiration = getIntWithFlag(strings[110], false);
			user.trialDeletion = getIntWithFlag(strings[108], false);
			user.setName(getStringWithFlag(strings[103], false));
				
			if(userId == 0)
			{
				user = adminService.addUser(userKey, user, communityId);
				if(flag != 0)
					user = adminService.updateUser(userKey, user);
			}
			else
			{
				user = adminService.updateUser(userKey, user);					
			}

			// Reloads the server state before the account is looked up by id, which for a new user
			// is the id returned by addUser.
			serverContext.startup();

			UserAccount account = serverContext.getServerConfig().fetchById(user.getId());
			UserKey key = account.getUserKey();
			ContactDatum contact = ContactService.instance.getPersonalContact(key);

			{
				// Each of the contact fields strings[104], strings[102] and strings[107] is copied
				// only when its parameter is present, so an absent field keeps the value already
				// stored on the contact.
				String tmp = getStringWithFlag(strings[104], false);
				if(tmp != null)
					contact.setField(strings[104], tmp);
			}
			{
				String tmp = getStringWithFlag(strings[102], false);
				if(tmp != null)
					contact.setField(strings[102], tmp);
			}
			{
				String tmp = getStringWithFlag(strings[107], false);
				if(tmp != null)
					contact.setField(strings[107], tmp);
			}

			ContactService.instance.savePersonalContact(key, contact);
			
			// A new user gets the strings[106] message, and the strings[105] update message as
			// well when controlFlag is non-zero; an edit always gets strings[105].
			if(userId == 0)
			{
				addMessage(strings[106]);
				if(flag != 0)
					addMessage(strings[105]);
			}	
			else
			{
				addMessage(strings[105]);
			}
				
			this.showUserList();
		}

		/**
		 * Deletes the single user in userId through the same bulk service call, wrapped in a
		 * one-element array.
		 */
		private void deleteUser() throws Exception
		{
			long ids[] = new long[1];
			ids[0] = this.userId;
			adminService.deleteUsers(userKey, ids);
			serverContext.startup();
			addMessage(strings[112]);
			this.showUserList();
		}
		
		/**
		 * With domainId zero an empty domain goes into the strings[43] attribute, and the form is
		 * shown at once when controlFlag is zero. Otherwise the domain is looked up in the cached
		 * DomainList, or in a rebuilt one, by the same steps as loadUser.
		 */
		private void showDomainForm() throws Exception
		{
			int flag = controlFlag;
			UserDomainDatum item;
			
			if(domainId == 0)
			{
				item = new UserDomainDatum();
				request.setAttribute(strings[43], item);
				
				if(flag == 0)
				{
					this.forward(strings[73]);
					return;
				}
			}

			
			PagedDatumList cached = (PagedDatumList)getCached(strings[64], (Object)strings[63]);
			DomainList handler;

			if(!(cached instanceof DomainList) || flag != 0)
			{
				handler = getDomainHandler();
				try
				{
					handler.ensureLoaded(domainId);
				} catch (FreedomObjectNotFoundException ex)
				{
					UserDomainDatum domain = adminService.getDomain(userKey, domainId);				
				}
			}
			else
				handler = (DomainList)cached;
			item = (UserDomainDatum)handler.getById(domainId);
			if(item == null)
			{
				handler.ensureLoaded(domainId);
				item = (UserDomainDatum)handler.getById(domainId);
			}
			this.forward(strings[73]);
		}

		/**
		 * Works like showDomainForm but for communities; the cached pager is reused only when it
		 * is a UserCommunityPager, because the manager pager may share the same slot.
		 */
		private void showCommunityForm() throws Exception
		{
			int flag = controlFlag;
			CommunityManagerDatum item;
			
			if(communityId == 0)
			{
				item = new CommunityManagerDatum();
				request.setAttribute(strings[43], item);
				
				if(flag == 0)
				{
					this.forward(strings[88]);
					return;
				}
			}

			
			// Rebuilds the same strings[71] plus domainId key that getCommunityHandler used when
			// caching.
			PagedDatumList cached = (PagedDatumList)getCached(strings[64], (Object)new StringBuffer().append(strings[71]).append(domainId).toString());
			PagedQuery handler;

			if(!(cached instanceof UserCommunityPager) || flag != 0)
			{
				handler = getCommunityHandler(false);
				try
				{
					handler.ensureLoaded(communityId);
				} catch (FreedomObjectNotFoundException ex)
				{
					CommunityManagerDatum domain = adminService.getCommunity(userKey, communityId);				
				}
			}
			else
				handler = (UserCommunityPager)cached;

			item = (CommunityManagerDatum)handler.getById(communityId);
			if(item == null)
			{
				handler.ensureLoaded(communityId);
				item = (CommunityManagerDatum)handler.getById(communityId);
			}
			this.forward(strings[88]);
		}

		/**
		 * Builds the community from request parameters. A new community is added first, and its
		 * manager is set by a second update only when controlFlag is non-zero; an existing
		 * community gets its manager set in the same update. The manager comes from parameter
		 * strings[80] as a name, or from strings[79] as an account id.
		 */
		private void saveCommunity() throws Exception
		{
			int flag = controlFlag;
			CommunityManagerDatum item = new CommunityManagerDatum();
				
			item.setDiskQuota(getLong(strings[78]));
			item.setId(communityId);
			item.setIDDomain(domainId);
			item.setCommunityDescription(getStringRaw(strings[85]));
			item.setName(getString(strings[83]));
			item.setStatus(getInt(strings[81]));
				
			if(communityId == 0)
			{
				item = adminService.addCommunity(userKey, item);

				if(flag != 0)
				{
					String manager;
					UserAccount account;
					// When strings[79] is present it must parse as a long, or
					// NumberFormatException is thrown after the community has already been added.
					// An id of 0 picks the account found by findByRef(userKey.domainId), and an id
					// such as 42 picks fetchById(42); the manager is that account's login name.
					String temp = getStringWithFlag(strings[79], false);
					if(temp == null)
					{
						manager = getString(strings[80]);
					}
					else
					{
						long managerid = Long.parseLong(temp);
						if(managerid == 0)
						{
							account = serverContext.getServerConfig().findByRef(userKey.domainId);
							if(flag != 0)
								account = serverContext.getServerConfig().fetchById(managerid);
						} else
							account = serverContext.getServerConfig().fetchById(managerid);
						manager = account.getLoginName();
					}				

					item.setUserManager(manager);
					item = adminService.updateCommunity(userKey, item);
				}
			} else
			{
				String manager;
				UserAccount account;
				// Same manager resolution as for a new community; here it runs every time, so the
				// update always carries a manager.
				String temp = getStringWithFlag(strings[79], false);
				if(temp == null)
				{
					manager = getString(strings[80]);
				}
				else
				{
					long managerid = Long.parseLong(temp);
					if(managerid == 0)
					{
						account = serverContext.getServerConfig().findByRef(userKey.domainId);
						if(flag != 0)
							account = serverContext.getServerConfig().fetchById(managerid);
					} else
						account = serverContext.getServerConfig().fetchById(managerid);
					manager = account.getLoginName();
				}				

				item.setUserManager(manager);
				item = adminService.updateCommunity(userKey, item);
			}

			serverContext.startup();
				
			// After a creation the handler adopts the new community's id and datum, and puts it in
			// strings[43], so the following user list shows the new, empty community. When
			// controlFlag is zero that list is the only page sent.
			if(communityId == 0)
			{
				addMessage(strings[84]);
				this.communityId = item.getId();
				this.community = item;
				request.setAttribute(strings[43], community);
				showUserList();
				if(flag == 0)
					return;
			}
			addMessage(strings[82]);
			this.showCommunityList();
		}

		/**
		 * Only a new domain needs the password pair, which is checked before addDomain and then
		 * passed to it. Adding then switches the handler to the new domain and shows its community
		 * list. An update removes the strings[46] domain attribute and shows all domains.
		 */
		private void saveDomain() throws Exception
		{
			int flag = controlFlag;
			UserDomainDatum item = new UserDomainDatum();
				
			item.setDiskQuota(getLong(strings[92]));
			item.setId(domainId);
			item.setDescription(getStringRaw(strings[97]));
			item.setName(getString(strings[98]));
			item.setMaxusers(getInt(strings[96]));
			item.setMaxSyncMLUsers(getInt(strings[91]));
			item.setStatus(getInt(strings[81]));
				
			if(domainId == 0)
			{
				String password = getString(strings[95]);
				if(!password.equals(getString(strings[93])))
					throw new FreedomException(strings[94]);				

				item =  UserService.instance.addDomain(userKey, item, password);

				if(flag != 0)
					item = UserService.instance.updateDomain(userKey, item);
			}
			else
			{
				item = UserService.instance.updateDomain(userKey, item);
			}

			serverContext.startup();
				
			if(domainId == 0)
			{
				addMessage(strings[90]);
				this.domainId = item.getId();
				request.setAttribute(strings[46], item);
				showCommunityList();
				if(flag == 0)
					return;
			}
			addMessage(strings[89]);
			request.removeAttribute(strings[46]);
			showDomainList();				
		}
						
		/**
		 * Deletes the single community in communityId, reloads the server state and returns to the
		 * community list.
		 */
		private void deleteCommunity() throws Exception
		{
			long ids[] = new long[1];
			ids[0] = this.communityId;
			adminService.deleteCommunities(userKey, ids);
			serverContext.startup();
			addMessage(strings[0]);
			this.showCommunityList();
		}

		/**
		 * Removes the strings[46] attribute after deleting, so the domain list that follows shows
		 * no deleted domain as current.
		 */
		private void deleteDomain() throws Exception
		{
			long ids[] = new long[1];
			ids[0] = domainId;
			adminService.deleteDomains(userKey, ids);
			serverContext.startup();
			addMessage(strings[101]);
			request.removeAttribute(strings[46]);
			showDomainList();
		}
				
		// Reads the uploaded files; every row has a fixed number of fields separated by ',', ';' or a line break.
		private void importUsers() throws Exception
		{
			// The uploads are stored in a folder named strings[17] plus the current milliseconds
			// and read one character at a time. A row is handled once its eighth delimiter is
			// read, so the last row needs a trailing separator or line break. A row whose login,
			// params[1], already exists in domainId is skipped and counted as reused; otherwise
			// its community, params[0], is found or created and CsvRowImporter creates the
			// account.
			int flag = controlFlag;
			long timestamp = System.currentTimeMillis();
					
			String outfolder = new StringBuffer().append(strings[17]).append(timestamp).toString();
			RemoteFileService.instance.mkdirs(userKey, outfolder);
			String[] files = this.saveUploadedFiles(outfolder);

			UserAccount account = this.currentUser();

			int total = 0;
			int nreused = 0;
			InputStream istream = null;
			int n, max;
			char c;
			StringBuffer buffer = new StringBuffer();
			StringBuffer sb;

			AccountService service = serverContext.getServerConfig();
				
			// Created lazily and kept in a static field, so every later import reuses the first
			// instance; being an inner class, it reads and writes the controlFlag of the handler
			// that created it.
			if(rowImporter == null)
				rowImporter = new CsvRowImporter();

			// Counts rows from 1 and is reported in the error message when a row fails.
			int rowno = 1;
				
			try
			{
				for(int pos = 0; pos < files.length; pos++)
				{
					istream = serverContext.getFileSystem().openInput(account, new StringBuffer().append(outfolder).append('/').append(
																files[pos]).toString());
					// The row width comes from the importer, which returns 8, so params holds one
					// full row; for example, "sales,u1,pw1,100,cls,a,b,c\n" fills indices 0
					// through 7.
					max = rowImporter.getRequestLimit();
					n = 0;
					String params[] = new String[max];
					do
					{
						int ch = istream.read();
						// With controlFlag zero the end of the stream ends this file's loop; a
						// field left in the buffer without a closing delimiter is dropped.
						if(ch == -1 && flag == 0)
							break;
						c = (char)ch;
						if(c == ',' || c == ';' || c == '\n')
						{
							params[n++] = buffer.toString();
							buffer.setLength(0);
							// Only a complete row goes on; otherwise the loop reads the next
							// character, and the delimiter itself is not added to the buffer.
							if(n != max)
								continue;
									
							if(LogFacade.isEnabled(2))
							{
								sb = new StringBuffer();
								sb.append(strings[19]);
								for(int p = 0; p < params.length; p++)
								{
									sb.append((new StringBuffer().append("").append(p).append(strings[12]).toString()));
									if(p != 2) // the new account's password stays out of the log
										sb.append(params[p]);
									sb.append(strings[20]);
									if(flag != 0)
										break;
								}
										
								LogFacade.log(2, sb.toString());
							}
								
							// Each row is wrapped in setState(2) and shutdown(), and the state is
							// set back to 1 after the last file.
							serverContext.setState(2);

							if(service.loadByNameAndId(params[1], domainId) == null)
							{
								String userCrew = params[0];
								String commname = CommunityManager.getActive().getName();
								LogFacade.log(2, new StringBuffer().append(strings[7]).append(commname).toString());
								// A community name that differs from the active community's name
								// only in letter case is replaced by the active name, so the
								// lookup below finds that community.
								if(userCrew.toLowerCase().equals(commname.toLowerCase()))
									userCrew = commname;
								LogFacade.log(2, new StringBuffer().append(strings[6]).append(userCrew).append(
											strings[18]).append(domainId).toString());
								CommunityManager crew = service.getLinkByName(userCrew, domainId);
								// A missing community is created in the domain with the domain's
								// storage quota, an empty description and -1 for the two remaining
								// limits.
								if(crew == null)
								{
									LogFacade.log(2, new StringBuffer().append(strings[13]).append(userCrew).append(
												strings[18]).append(domainId).append(strings[21]).toString());

									crew = service.createCommunity(
															service.getSummaryById(domainId),
															userCrew,
															"",
															service.findByRef(domainId).getStorageQuota(),
															-1,
															-1);
								}
								LogFacade.log(2, new StringBuffer().append(strings[13]).append(userCrew).append(strings[16]).append(domainId).append(strings[11]).toString());

								rowImporter.execute(service, crew, params, request, domainId);
								total++;
								if(flag != 0)
								{
									AbstractLogger.getInstance().logMessage(
										133, new StringBuffer().append(strings[10]).append(params[1]).append(
											strings[15]).toString());
									nreused++;
								}
							} else
							{
								AbstractLogger.getInstance().logMessage(
									133, new StringBuffer().append(strings[10]).append(params[1]).append(
										strings[15]).toString());
								nreused++;
							}
							serverContext.shutdown();
							n = 0;
							rowno++;
							if(flag == 0)
								continue;
						}
						// Carriage returns are dropped, so files with CRLF line endings give the
						// same fields as LF files.
						if(c != '\r')
							buffer.append(c);
					} while(flag == 0);

					istream.close();
					if(flag != 0)
						break;
				}

				// The temporary folder is deleted here, and the finally block deletes it again
				// whether or not the import succeeded.
				serverContext.setState(1);
					
				account = this.currentUser();
				serverContext.getFileSystem().delete(account, outfolder, true);
					
				// If some rows were skipped, strings[9] reports both the created and skipped
				// counts; otherwise strings[8] reports only the created count.
				if(nreused > 0)
				{
					addMessage(strings[9], new Object[]
						{
							new Integer(total), new Integer(nreused)
						});

					if(flag != 0)
						addMessage(strings[8], total);
				} else
				{
					addMessage(strings[8], total);
				}

				serverContext.startup();

				this.showCommunityList();
				return;
			}
			catch(Exception ex)
			{
				// Any failure, including a missing user class or a quota that is not a number, is
				// wrapped with the current row number and the original message, and the original
				// exception is kept as the cause.
				LogicException logicEx = new LogicException(strings[14], new Object[]{new Integer(rowno), ex.getMessage()});
				logicEx.initCause(ex);
				throw logicEx;
			}
			finally
			{
				// Errors during cleanup are logged and never replace the exception already in
				// flight.
				try
				{
					if(istream != null)
						istream.close();
					serverContext.setState(2);
					serverContext.getFileSystem().delete(account, outfolder, true);
				} catch(Exception e)
				{
					logger.logException(0, e);
				}
			}			
		}
		
		/**
		 * Turns one parsed row into an account and its personal contact: params[1] is the login,
		 * params[2] the password, params[3] the quota in megabytes, params[4] the user class name,
		 * and params[5] to params[7] contact fields.
		 */
		private class CsvRowImporter implements SpellCheckTask
		{
			public int getRequestLimit()
			{
				return 8;
			}

			public void execute(
					AccountService service, CommunityManager crew,
					String params[], HttpServletRequest request, long domainId) throws Exception
			{
				int flag = controlFlag;
				
				long spaceBytes = Long.parseLong(params[3]);
	    		long threshold;
	    		long quota;
	    		// A quota of -1 means no limit for both values. Any other quota is converted from
	    		// megabytes to bytes, and the threshold is set 20 percent higher, so 100 gives a
	    		// quota of 104857600 bytes and a threshold of 125829120 bytes.
	    		if(spaceBytes != -1)
	    		{
	    			quota = spaceBytes * 1048576;
		    		threshold = (long)(quota * 1.2);
		    		if(flag != 0)
		    		{
		    			threshold = -1;
		    			quota = -1;
		    		}
	    		} else
	    		{
	    			quota = -1;
	    			threshold = -1;
	    		}
	    		String randomClass = params[4];
	    		// The class name is first looked up as a localized message under key strings[1],
	    		// with the raw name as the default, so a translated label in the file maps to the
	    		// stored class name.
	    		randomClass = Messages.getMessageWithDefault(BaseServlet.getLocale(request.getSession(false)), strings[1], randomClass);
	    		UserClassDatum userClass = service.getClassDatumByName(domainId, randomClass);
	    		if(userClass == null)
	    			throw new FreedomNamedObjectNotFoundException(randomClass);
	    		UserAccount user = service.createAccount(crew, params[1], params[2], threshold, quota, userClass.getId());
				ContactDatum contact = new ContactDatum();

				contact.setField(strings[4], params[5]);
				contact.setField(strings[3], params[6]);
				contact.setField(strings[0], params[7]);
				// The contact's strings[5] field is built as login@domainName from the new account
				// and its domain summary.
				contact.setField(
					strings[5], new StringBuffer().append(user.getLoginName()).append(
						'@').append(
							service.getSummaryById(user.getDomainId()).getName()).toString());
				contact.setField(strings[2], user.getLoginName());

				ContactService.instance.savePersonalContact(user.getUserKey(), contact);
				
				// When the logger level is non-zero, the creating handler's controlFlag is raised,
				// which changes the branches that handler takes for the rest of its work.
				if(AbstractLogger.level != 0)
				{
					flag++;
					controlFlag = flag;
				}
			}
			
			/**
			 * Holds this importer's own six field names, separate from the outer handler's table,
			 * and is built with this class's own key.
			 */
			private static String strings[] = new String[]
				{decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
				 decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray(""))};

			/**
			 * An input shorter than two characters has its first character XORed with a fixed
			 * value; longer input is returned unchanged.
			 */
			private static char[] toCharArray(String str)
			{
				char chArray[] = str.toCharArray();
				if(chArray.length < 2)
					chArray[0] = (char)(chArray[0] ^ 0x7b);
				return chArray;
			}

			/**
			 * XORs each character in place with one of five fixed values, chosen by index modulo 5
			 * (index 7 uses the third value), and returns the interned result.
			 */
			private static String decode(char chArray[])
			{
				int n = chArray.length;
				for(int i = 0; n > i; i++) {
					chArray[i] = (char)(chArray[i] ^ new int[] { 0x42, 0x20, 0x2a, 0x7d, 0x7b }[i % 5]);
				}
				return new String(chArray).intern();
			}
		}
		
		/**
		 * Publishes the user classes of domainId as an array under strings[70]; both showUserForm
		 * and showUserClasses rely on it.
		 */
		private void loadUserClasses() throws Exception
		{
			Collection classes = serverContext.getServerConfig().listByCategory(domainId);
			UserClassDatum ulist [] = (UserClassDatum[])classes.toArray(new UserClassDatum[classes.size()]);
			request.setAttribute(strings[70], ulist);						
		}
		
		private void showUserClasses() throws Exception
		{
			loadUserClasses();
			forward(strings[87]);
		}

		/**
		 * The class id is read from strings[25], the same parameter dispatch later reads as
		 * userId. Permissions come from the indexed string parameters, and the update runs under
		 * the caller's key for domainId.
		 */
		private void saveUserClass() throws Exception
		{
			long classid = getLong(strings[25]);
			String perms[] = getIndexedStrings(true);
			UserClassDatum classDatum = new UserClassDatum(classid, getString(strings[113]), perms);
			adminService.updateUserClass(currentKey(), this.domainId, classDatum);
			addMessage(strings[114]);
			this.showUserClasses();
		}
		
		/**
		 * Class id zero shows an empty class, or a fetched one when controlFlag is non-zero; any
		 * other id is fetched from the domain's server configuration.
		 */
		private void showUserClassForm() throws Exception
		{
			long classid = getLong(strings[25]);
			UserClassDatum ucd;
			if(classid == 0)
			{
				ucd = new UserClassDatum("", "");
				
				if(controlFlag != 0)
					ucd = serverContext.getServerConfig().getClassDatum(this.domainId, classid);
			}
			else
				ucd = serverContext.getServerConfig().getClassDatum(this.domainId, classid);
			
			request.setAttribute(strings[4], ucd);
			forward(strings[86]);
		}

		/**
		 * Removes the class with no confirmation message, then redraws the class list.
		 */
		private void deleteUserClass() throws Exception
		{
			long classid = getLong(strings[25]);
			adminService.removeUserClass(currentKey(), this.domainId, classid);
			this.showUserClasses();
		}
		
		/**
		 * The message reports the user's display name and the recalculated size returned by the
		 * service.
		 */
		private void recalcDiskUsage() throws Exception
		{
			UserAccount account = serverContext.getServerConfig().fetchById(userId);
			long size = adminService.recalcUserDiskUsage(account.getUserKey());
			addMessage(strings[1], new Object[]{account.getDisplayName(), new Long(size)});
			this.showUserList();
		}
		
		/**
		 * Checks the action codes one after another. The domain list and the unsupported action
		 * are checked before any ids are resolved. Zero domain and community ids are kept only for
		 * the actions that create or edit them, and userId is read only after the class actions.
		 * When controlFlag is zero each matched action returns at once; otherwise control falls
		 * through to later checks and finally to the throw.
		 */
		protected void dispatch(String act) throws Exception
		{
			int flag = controlFlag;
			this.request.setAttribute(strings[29], strings[24]);
			this.userKey = this.currentKey();
			
			if(act.equals(strings[36]))
			{
				this.throwUnsupported();
				return;				
			}				

			if(act.equals(strings[23]))
			{
				this.showDomainList();
				return;
			}
				
			domainId = getLongWithFlag(strings[50], false);
			// Saving or showing a domain form keeps zero to mean a new domain; every other action
			// falls back to the current account's domain.
			if(domainId == 0 && !act.equals(strings[45]) && !act.equals(strings[53]))
			{
				UserAccount account = serverContext.getServerConfig().findByKey(userKey);
				domainId = account.getDomainId();
			}			
			if(domainId != 0)
			{
				UserDomainDatum domain = adminService.getDomain(userKey, domainId);
				request.setAttribute(strings[46], domain);
			}
				
			communityId = getLongWithFlag(strings[34], false);
			// Saving or showing a community form keeps zero to mean a new community; every other
			// action takes the fallback id from the current account.
			if(communityId == 0 && !act.equals(strings[48]) && !act.equals(strings[39]))
			{
				UserAccount account = serverContext.getServerConfig().findByKey(userKey);
				communityId = account.getUserId();
			}			
			if(communityId != 0)
			{
				community = adminService.getCommunity(userKey, communityId);
				request.setAttribute(strings[43], community);
			}
			
			if(act.equals(strings[47]))
			{
				this.showCommunityList();
				if(flag == 0)
					return;
			}
				
			if(act.equals(strings[51]))
			{
				this.showCommunityPage();
				if(flag == 0)
					return;
			}
				
			if(act.equals(strings[45]))
			{
				this.saveDomain();
				if(flag == 0)
					return;
			}				

			if(act.equals(strings[53]))
			{
				this.showDomainForm();
				if(flag == 0)
					return;
			}				
				
			if(act.equals(strings[41]))
			{
				this.deleteDomain();
				if(flag == 0)
					return;
			}				
				
			if(act.equals(strings[33]))
			{
				this.importUsers();
				if(flag == 0)
					return;
			}				
		
			if(act.equals(strings[31]))
			{
				this.showUserList();
				if(flag == 0)
					return;
			}
				
			if(act.equals(strings[44]))
			{
				this.deleteUsers();
				if(flag == 0)
					return;
			}				
				
			if(act.equals(strings[52]))
			{
				this.deleteCommunities();
				if(flag == 0)
					return;
			}				
				
			if(act.equals(strings[32]))
			{
				this.updateCommunityManager();
				if(flag == 0)
					return;
			}				

			if(act.equals(strings[30]))
			{
				this.deleteCommunity();
				if(flag == 0)
					return;
			}				
				
			if(act.equals(strings[39]))
			{
				this.showCommunityForm();
				if(flag == 0)
					return;
			}				
				
			if(act.equals(strings[48]))
			{
				this.saveCommunity();
				if(flag == 0)
					return;
			}				
			
			if(act.equals(strings[54]))
			{
				this.moveUsers();
				if(flag == 0)
					return;
			}				

			if(act.equals(strings[28]))
			{
				this.showUserClassForm();
				if(flag == 0)
					return;
			}				
			if(act.equals(strings[35]))
			{
				this.showUserClasses();
				if(flag == 0)
					return;
			}				
			if(act.equals(strings[27]))
			{
				this.deleteUserClass();
				if(flag == 0)
					return;
			}				
			if(act.equals(strings[26]))
			{
				this.saveUserClass();
				if(flag == 0)
					return;
			}				
						
			// Read here so that only the user actions below see it; an absent or invalid parameter
			// is handled by getLong.
			userId = getLong(strings[25]);				
				
			if(act.equals(strings[49]))
			{
				this.showUserForm();
				if(flag == 0)
					return;
			}
				
			if(act.equals(strings[38]))
			{
				this.saveUser();
				if(flag == 0)
					return;
			}				
				
            if(act.equals(strings[37]))
            {
                this.recalcDiskUsage();
                if(flag == 0)
                    return;
            }
            
			if(act.equals(strings[42]))
			{
				this.deleteUser();
				if(flag == 0)
					return;
			}				

			if(act.equals(strings[40]))
			{
				this.clearSyncData();
				if(flag == 0)
					return;
			}				
			// Reached when the action matches no code, or after any matched action when
			// controlFlag is non-zero.
			throw new CodedException(1, act);			
		}		

		/**
		 * Handler-level twin of the importer's helper, with its own fixed value for short input.
		 */
		private static char[] toCharArray(String str)
		{
			char chArray[] = str.toCharArray();
			if(chArray.length < 2)
				chArray[0] = (char)(chArray[0] ^ 0x5a);
			return chArray;
		}

		/**
		 * Same cycling XOR over five values as the importer's decode, with this handler's own key;
		 * builds the strings table when the class loads.
		 */
		private static String decode(char chArray[])
		{
			int n = chArray.length;
			for(int i = 0; n > i; i++) {
				chArray[i] = (char)(chArray[i] ^ new int[] { 0x3f, 0x5a, 0x5f, 0x46, 0x5a }[i % 5]);
			}
			return new String(chArray).intern();

		}

	}//end request handler class

	/**
	 * Keeps the base configuration and then records the servlet's configured name in the static
	 * field.
	 */
	public void configure(ServletConfig conf) throws ServletException
	{
		super.configure(conf);
		servletName = conf.getServletName();
	}
	
	/**
	 * Gives each request its own handler, so the per-request fields never carry over between
	 * requests.
	 */
	protected BaseHandler createHandler()
	{
		return new AdminRequestHandler();
	}
	
	/**
	 * Outer-class version of the helper, applied before decode for the constantNN fields.
	 */
	private static char[] decodeChars(String str)
	{
		char chArray[] = str.toCharArray();
		if(chArray.length < 2)
			chArray[0] = (char)(chArray[0] ^ 0x57);
		return chArray;
	}

	/**
	 * Builds the public constants with the outer class's own five-value key, cycled by index and
	 * interned.
	 */
	private static String decode(char chArray[])
	{
		int n = chArray.length;
		for(int i = 0; n > i; i++) {
			chArray[i] = (char)(chArray[i] ^ new int[] { 0x40, 0x73, 0x61, 0x17, 0x57 }[i % 5]);
		}
		return new String(chArray).intern();
	}
			
	/**
	 * Public, so other classes can read these values once this class has been initialised.
	 */
	public static final String constant02 = decode(decodeChars(""));
	public static final String constant03 = decode(decodeChars(""));
	public static final String constant04 = decode(decodeChars(""));
	public static final String constant05 = decode(decodeChars(""));
	public static final String constant06 = decode(decodeChars(""));
	public static final String constant07 = decode(decodeChars(""));
	public static final String constant08 = decode(decodeChars(""));
	public static final String constant09 = decode(decodeChars(""));
	public static final String constant10 = decode(decodeChars(""));
	public static final String constant11 = decode(decodeChars(""));
	public static final String constant12 = decode(decodeChars(""));
	public static final String constant13 = decode(decodeChars(""));
	public static final String constant14 = decode(decodeChars(""));
	public static final String constant15 = decode(decodeChars(""));
	public static final String constant16 = decode(decodeChars(""));
	public static final String constant17 = decode(decodeChars(""));
	public static final String constant18 = decode(decodeChars(""));
	public static final String constant19 = decode(decodeChars(""));
	public static final String constant20 = decode(decodeChars(""));
	public static final String constant21 = decode(decodeChars(""));
	public static final String constant22 = decode(decodeChars(""));
	public static final String constant23 = decode(decodeChars(""));
	public static final String constant24 = decode(decodeChars(""));
	public static final String constant25 = decode(decodeChars(""));
	public static final String constant26 = decode(decodeChars(""));
	public static final String constant27 = decode(decodeChars(""));
	public static final String constant28 = decode(decodeChars(""));
	public static final String constant29 = decode(decodeChars(""));
	public static final String constant30 = decode(decodeChars(""));
	public static final String constant31 = decode(decodeChars(""));
	public static final String constant32 = decode(decodeChars(""));
	public static final String constant33 = decode(decodeChars(""));
	public static final String constant34 = decode(decodeChars(""));
	public static final String constant35 = decode(decodeChars(""));
	public static final String constant36 = decode(decodeChars(""));
	public static final String constant37 = decode(decodeChars(""));
	public static final String constant38 = decode(decodeChars(""));
	public static final String constant39 = decode(decodeChars(""));
	public static final String constant40 = decode(decodeChars(""));
	public static final String constant41 = decode(decodeChars(""));
	public static final String constant42 = decode(decodeChars(""));
	public static final String constant43 = decode(decodeChars(""));
	public static final String constant44 = decode(decodeChars(""));
	public static final String constant45 = decode(decodeChars(""));
	public static final String constant46 = decode(decodeChars(""));
	public static final String constant47 = decode(decodeChars(""));
	public static final String constant48 = decode(decodeChars(""));
	public static final String constant49 = decode(decodeChars(""));
	public static final String constant50 = decode(decodeChars(""));
	public static final String constant51 = decode(decodeChars(""));

	// Shared row importer, created on first import
	public static SpellCheckTask rowImporter;
	
	/**
	 * Seven names, the first of which is the existing constant25 and the other six are built the
	 * same way as the constants.
	 */
	public static final String constantNames[] =
		new String[] {constant25, decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
					  decode(decodeChars("")), decode(decodeChars("")),
					  decode(decodeChars(""))
		};	
}
