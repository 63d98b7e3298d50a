/*
 * Routes folder actions from the UI to the mail, calendar, message board, contacts and file
 * services, then forwards to a view or a URL. createHandler gives the servlet an ActionHandler,
 * and its dispatch reads the type parameter into actionType and picks a handler method by
 * comparing the action name against entries of the strings table. The handler fields (actionType,
 * currentDatum, datumId, shareId, userKey) are set by dispatch in order and then read by every
 * helper. Creates, renames and deletes go to the matching remote service first and then patch the
 * cached Datum tree in the session, so each write also restarts serverContext and clears caches.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.common.MailInFolderDatum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.CodedException;
import com.welrelor.util.QueryUrl;
import com.welrelor.util.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Provides folder actions to the UI for mailbox folders, calendars,
 * message boards, contact folders and shared folders.
 */
public class FolderActionServlet extends BaseServlet
{
	public static String servletName;

	/**
	 * Each key is built once at class load by passing a literal through decodeFieldChars and then
	 * decodeFieldString, so the field holds the interned result.
	 */
	public static final String KEY_01 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_02 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_03 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_04 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_05 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_06 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_07 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_08 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_09 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_10 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_11 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_12 = decodeFieldString(decodeFieldChars(""));
	public static final String IGNORED_KEY = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_13 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_14 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_15 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_16 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_17 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_18 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_19 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_20 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_21 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_22 = decodeFieldString(decodeFieldChars(""));
	public static final String OPTIONAL_KEY = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_23 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_24 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_25 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_26 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_27 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_28 = decodeFieldString(decodeFieldChars(""));
	public static final String KEY_29 = decodeFieldString(decodeFieldChars(""));

	/**
	 * IGNORED_KEY is also one of this array's entries, so both names refer to the same interned
	 * string.
	 */
	public static final String[] ignoredKeys =
	{
		decodeFieldString(decodeFieldChars("")),
		decodeFieldString(decodeFieldChars("")),
		IGNORED_KEY,
		decodeFieldString(decodeFieldChars("")),
	};

	/**
	 * OPTIONAL_KEY is the middle entry here, shared by identity with the standalone constant.
	 */
	public static final String[] optionalKeys =
	{
		decodeFieldString(decodeFieldChars("")),
		OPTIONAL_KEY,
		decodeFieldString(decodeFieldChars("")),
	};

	/**
	 * redirectToParent passes this array to QueryUrl.retainOnly, so these are the only request
	 * parameters carried over when returning to the parent listing.
	 */
	static private String[] ignoredParams =
	{
		decodeFieldString(decodeFieldChars("")),
	};

	/**
	 * Fetched once from ConnectionManager when the class initialises and shared by every servlet
	 * instance.
	 */
	static private AccountService factory = ConnectionManager.getHandler();

	public FolderActionServlet()
	{
	}

	/**
	 * Each call returns a new ActionHandler, so the per-request fields on the handler are not
	 * shared between handler instances.
	 */
	protected BaseHandler createHandler()
	{
		return new ActionHandler();
	}

	/**
	 * The base configuration runs first; the servlet name is then kept in a static field, so the
	 * last configured instance sets it for the whole class.
	 */
	public void configure(ServletConfig config) throws ServletException
	{
		super.configure(config);

		servletName = config.getServletName();
	}

	/**
	 * Returns the characters of s for decodeFieldString; a one-character input also gets its only
	 * character XORed before being returned.
	 */
	private static char[] decodeFieldChars(String s)
	{
		char[] c = s.toCharArray();

		if (c.length < 2)
			c[0] ^= 0x50;

		return c;
	}

	/**
	 * Changes the array in place, XORing each character with one of five constants picked by its
	 * position modulo 5, so the pattern repeats every five characters. The result is interned, so
	 * equal keys share one String instance.
	 */
	private static String decodeFieldString(char[] c)
	{
		for (int i = 0, l = c.length; i < l; i++)
		{
			switch (i % 5)
			{
				case 0: c[i] ^= 0x1F; break;
				case 1: c[i] ^= 0x36; break;
				case 2: c[i] ^= 0x45; break;
				case 3: c[i] ^= 0x7C; break;
				default: c[i] ^= 0x50;
			}
		}

		return new String(c).intern();
	}

	/**
	 * Inner class, so it can reach the servlet's statics such as ignoredParams; its fields hold
	 * the state of one dispatched action.
	 */
	class ActionHandler extends BaseHandler
	{
		/**
		 * The order of the checks matters: the first five actions run before any Datum is loaded,
		 * and the share actions run only after shareId has been read. The type parameter is stored
		 * both in encrypted form (strings[41]) and raw (strings[49]) for the views.
		 */
		protected void dispatch(String action)
			throws Exception
		{
			// Setup.

			userKey = currentKey();
			// actionType picks the branch in every switch below: the code treats 0 as mail
			// folders, 1 as calendars, 2 as message boards, 3 as contact folders and 4 as file
			// folders.
			String typeArg = getString(strings[40]);
			actionType = DatumFactory.indexOfType(typeArg);
			String etid = DatumFactory.encryptValue(actionType, getLocale());
			request.setAttribute(strings[41], etid);

			request.setAttribute(strings[49], typeArg);

			// Show the parent.

			if (action.equals(strings[29]))
			{
				redirectToParent();
				return;
			}

			// Show form for a new Datum.

			if (action.equals(strings[51]))
			{
				prepareForm();
				return;
			}

			// Show the list of all Datums.

			if (action.equals(strings[47]))
			{
				showList();
				return;
			}

			// List accessible shares.

			if (action.equals(strings[43]))
			{
				listAccessibleShares();
				return;
			}

			// Create link.

			if (action.equals(strings[37]))
			{
				createItem();
				return;
			}

			// Handle all other actions.
			// Load the Datum with the specified ID.

			datumId = getLong(strings[28]);
			// An id of 0 leaves currentDatum unloaded; saveDatum reads datumId == 0 as a create
			// rather than an update.
			if (datumId != 0L)
				currentDatum = loadTarget();

			// View

			if (action.equals(strings[42]))
			{
				redirectToDatum();
				return;
			}

			// Show the form of the Datum.

			if (action.equals(strings[50]))
			{
				forwardToView();
				return;
			}


			// Save form.
			if (action.equals(strings[48]))
			{
				saveDatum();
				return;
			}

			// Delete Datum.
			if (action.equals(strings[44]))
			{
				deleteDatum();
				return;
			}

			// Show share form.

			if (action.equals(strings[33]))
			{
				createShareFromDatum();
				return;
			}

			// Load the share ID for the share actions.

			shareId = getLong(strings[38]);
			// shareId is read only here, so share actions must come after this line;
			// saveShareSettings treats 0 as a new share.
			if (action.equals(strings[36]))
			{
				removeShare();
				return;
			}

			if (action.equals(strings[45]))
			{
				showShare();
				return;
			}


			// Update share settings.

			if (action.equals(strings[34]))
			{
				saveShareSettings();
				return;
			}

			if (action.equals(strings[46]))
			{
				addAcl();
				return;
			}

			if (action.equals(strings[39]))
			{
				showAcl();
				return;
			}

			if (action.equals(strings[35]))
			{
				addAclToAll();
				return;
			}

			// An action name matching none of the entries ends up here and raises error code 1
			// with the action name.
			throw new CodedException(1, action);
		}

		/**
		 * Loads the Datum with the current ID. Will throw if it's not found.
		 * @throws Exception If the object not found or for any other error.
		 */
		private Datum loadTarget()
			throws Exception
		{
			// Looks only at the cached root folder for the type and its getChildByID search.
			Datum datum = getRootFolder(actionType).getChildByID(datumId);

			// Calendars not found under the root are looked up through the calendar service.

			if (datum == null && actionType == 1)
			{
				// The service lookup runs only for type 1 and only after the cached tree lookup
				// has failed.
				datum = com.welrelor.freedom.mail2.CalendarSearcher.instance.getCalendar(userKey, datumId, 1);
			}

			if (datum == null)
				throw new FreedomObjectNotFoundException(datumId);

			return datum;
		}

		/**
		 * Redirects to the view display of the current Datum.
		 */

		private void redirectToDatum()
			throws Exception
		{
			// Builds the target URL from the current request, switched to the type's alias path.
			String urlAlias = DatumFactory.getAlias(actionType);
			QueryUrl url = new QueryUrl(request);
			url.setUrl(urlAlias);

			// Read before retainOnly, because retainOnly keeps only the type's own path parameters
			// and would otherwise drop this one.
			String serverURL = url.getParam(strings[63]);
			url.retainOnly(DatumFactory.getPaths(actionType));
			if (serverURL != null)
				url.setParam(strings[63], serverURL);
			// Sets the action to the view action and the id of currentDatum, so the forwarded
			// request opens that Datum.
			url.setParam(strings[30], strings[42]);
			url.setParam(strings[28], Long.toString(currentDatum.getId()));

			forward("" + url.toUrl());
		}

		private void forwardToView()
			throws Exception
		{
			// Only Shareable datums carry share settings, so their shares are exposed to the view
			// under strings[2].
			if (currentDatum instanceof Shareable)
			{
				final Shareable shareableDatum = (Shareable) currentDatum;

				request.setAttribute(strings[2], shareableDatum.getShareSettings().shareData);
			}

			request.setAttribute(strings[1], currentDatum);

			forward(strings[0]);
		}

		/**
		 * Builds a map of Strings that describe the folder.
		 */
		public Map buildProperties()
			throws Exception
		{
			// Collects folder properties from the request into a raw map that is passed to the
			// mail service when a mail folder is created or updated.
			final Map map = new HashMap();

			String tmp = getStringWithFlag(strings[57], false);
			if (tmp != null)
				map.put(strings[57], tmp);

			// The value read from strings[55] is put into the map under strings[54].
			tmp = getStringWithFlag(strings[55], false);
			if (tmp != null)
				map.put(strings[54], tmp);

			// Every listed name gets an entry, present or not. For example, names {a, b} with only
			// a in the request map a to strings[56] and b to strings[53].
			String[] names = getStringArray(strings[52]);
			for (int index = 0; index < names.length; index++)
			{
				final String name = names[index];
				final boolean visible = hasParam(name);
				map.put(name, visible ? strings[56] : strings[53]);
			}

			return map;
		}

		/**
		 * Create/update handler.
		 */
		private void saveDatum()
			throws Exception
		{
			// Process the new/modified target name.
			String targetName = getString(strings[13]).trim();
			// A slash is refused because file folder names become path segments; the rename below
			// splits paths on the last '/'.
			if (targetName.indexOf('/') != -1)
			{
				throw new FreedomException(strings[12], new Object[] { new String("") });
			}

			// Internationalize.
			targetName = com.welrelor.freedom.files.Messages.getMessageWithDefault(
				getLocale(), DatumFactory.getFolderLabel(actionType), targetName);

			// Create
			if (datumId == 0L)
			{
				// Create path: each type calls its own service, then inserts the new Datum into
				// the cached parent so the session tree shows it without a reload.
				switch (actionType)
				{
					case 2:
						{
							// Create the message board.
							MessageBoardDatum board = new MessageBoardDatum(targetName);
							// The service returns the stored board, and that returned object, not
							// the local one, becomes currentDatum and goes into the session root
							// at strings[10].
							currentDatum = com.welrelor.freedom.mail2.MessageBoardService.instance.createMessageBoard(
								userKey, board);

							Datum root = (Datum) getSessionAttribute(strings[10]);
							root.insert(currentDatum);
						}
						break;

					case 0:
						{
							// Get parent folder.

							final long parentId = getLongWithFlag(strings[5], false);
							// getFolder is called with parentId even when it is 0; the check below
							// treats 0 or a missing parent as a top-level create.
							final Datum parent = getFolder(parentId, 0);

							Map rawProperties = buildProperties();

							// If the parent is a mailbox folder group ...

							if (parentId == 0 ||
								parent == null ||
								parent instanceof MailFolderGroupDatum)
							{
								// Top-level case: the folder is created with parent id 0L and
								// inserted into the mail root kept in the session at strings[11].
								currentDatum = com.welrelor.freedom.mail2.MailManager.instance.makeNewFolderObj(
									userKey, 0L,
									targetName, null, true, false,
									rawProperties);

								Datum root = (Datum) getSessionAttribute(strings[11]);
								root.insert(currentDatum);

								break;
							}

							// Create a new mailbox folder.

							final MailFolderDatum parentFolder = (MailFolderDatum) parent;
							// Any other parent is cast to MailFolderDatum, and the new folder is
							// created under parentId and inserted into it.
							currentDatum = com.welrelor.freedom.mail2.MailManager.instance.makeNewFolderObj(
								userKey,
								parentId,
								targetName,
								null,
								true,
								false,
								rawProperties);

							parentFolder.insert(currentDatum);
						}
						break;

					case 3:
						{
							// What's the parent folder?
							final long parentId = getLong(strings[5]);
							// Contacts always use the parent from strings[5]; the service needs
							// that parent's id path and returns the new folder id.
							final Datum parent = getFolder(parentId, 3);

							// Create folder.

							currentDatum = new ContactsFolderDatum(targetName);
							final long folderID = com.welrelor.freedom.mail2.ContactService.instance.insertFolder(
								userKey,
								parent.getIdPath(),
								(ContactsFolderDatum) currentDatum);

							currentDatum.setId(folderID);
							parent.insert(currentDatum);
						}
						break;

					case 1:
						{
							// Create the calendar.
							CalendarDatum calendar = new CalendarDatum(targetName);
							// The color code comes from strings[8] and is set before the service
							// call so the stored calendar includes it.
							calendar.setColorCode(getString(strings[8]));

							currentDatum = com.welrelor.freedom.mail2.CalendarSearcher.instance.createCalendar(
								userKey, calendar);

							Datum root = (Datum) getSessionAttribute(strings[6]);
							root.insert(currentDatum);
						}
						break;

					case 4:
						{
							// Get the parent folder, which may be the shared folder root itself.

							final long parentId = getLongWithFlag(strings[5], false);
							// The shared-folder root is compared by id, since it may not be
							// reachable through getFolder.
							final Datum root = getRootFolder(4);
							Datum parent;
							if(parentId == root.getId())
							{
								parent = root;
							}
							else
							{
								parent = getFolder(parentId, 4);
							}

							// Don't duplicate folder names.

							if(parent.getChildByName(targetName) != null)
							{
								// Names are checked against the cached children of the parent, so
								// a duplicate name fails before any remote call.
								throw new FreedomException(strings[15]);
							}

							// Create the folder in the base or below its parent.

							FileFolderDatum folder;
							if(parentId == root.getId())
							{
								parent = root;

								if(parent.getChildByName(targetName) != null)
								{
									throw new FreedomException(strings[15]);
								}

								// Folders directly under the root are created by the file service,
								// which returns the FileFolderDatum.
								folder = com.welrelor.freedom.files.RemoteFileService.instance.createFolderInBase(userKey, targetName);
							}
							else
							{
								// The new folder starts with id 0 and is given its would-be parent
								// first, so getFilePath resolves under that parent; mkdirs returns
								// the date stored on the folder.
								folder = new FileFolderDatum(targetName, 0L);
								folder.setWouldBeParent(parent);
								folder.setDate(com.welrelor.freedom.files.RemoteFileService.instance.mkdirs(userKey, folder.getFilePath()));
							}

							// Re-insert the Datum with the correct id.

							final KeyIdAllocator idAllocator = (KeyIdAllocator) getSessionAttribute(strings[16]);
							// The id comes from the session's KeyIdAllocator keyed by the file
							// path, replacing the placeholder 0 before the folder is inserted.
							folder.setId(idAllocator.getOrCreateId(folder.getFilePath()));
							parent.insert(folder);
							currentDatum = folder;
						}
						break;

					default:
						throw new Exception(strings[7]);
				}

				// Sent only after a successful create, with the final, localised name as its
				// argument.
				addMessage(strings[9], new Object[] { targetName });
			}

			// Update
			else
			{
				switch (actionType)
				{
					case 2:
						{
							// Update path: the rename is sent to the service, and the cached name
							// is changed once after the switch.
							com.welrelor.freedom.mail2.MessageBoardService.instance.rename(userKey, datumId, targetName);
						}
						break;

					case 3:
						{
							com.welrelor.freedom.mail2.ContactService.instance.renameFolder(userKey, currentDatum.getIdPath(), targetName);
						}
						break;

					case 4:
						{
							// An unchanged name skips the remote work; the name, message and cache
							// restart after the switch still run.
							if(currentDatum.getName().equals(targetName))
								break;

							final FileFolderDatum fileFolder = (FileFolderDatum)currentDatum;

							// A file root can be renamed only when it is linked recursively, and
							// then only the link is renamed; otherwise the error strings[4] is
							// raised.
							if(fileFolder.isFileRoot())
							{
								if(!fileFolder.isLinkedRecursive())
								{
									throw new FreedomException(strings[4]);
								}

								com.welrelor.freedom.files.ShareService.instance.renameLink(userKey, fileFolder.getFilePath(), targetName);
							}
							else
							{
								// Only the last path segment changes. For example "/docs/old" has
								// its last slash at index 5, giving "/docs/" + "new" =
								// "/docs/new"; a path with no slash gives lastIndexOf -1 and so
								// just the new name.
								final String oldPath = fileFolder.getFilePath();
								final int slash = oldPath.lastIndexOf('/');
								final String newPath = oldPath.substring(0, slash + 1) + targetName;
								com.welrelor.freedom.files.RemoteFileService.instance.move(userKey, oldPath, newPath);
								((FileFolderDatum)currentDatum).setFilePath(newPath);
							}
						}
						break;

					case 1:
						{
							final String colorCode = getString(strings[8]);

							// The cached CalendarDatum gets the new color only after the service
							// update returns.
							com.welrelor.freedom.mail2.CalendarSearcher.instance.updateCalendar(
								userKey, datumId, targetName, colorCode);

							// Update the Datum.

							((CalendarDatum)currentDatum).setColorCode(colorCode);
						}
						break;

					case 0:
						{
							// The properties are rebuilt from the request and written both to the
							// service and to the cached folder.
							final Map rawProperties = buildProperties();

							com.welrelor.freedom.mail2.MailManager.instance.updateFolder(
								userKey,
								datumId,
								targetName,
								rawProperties);

							// Update the Datum.

							((MailFolderDatum)currentDatum).setProperties(rawProperties);
						}
						break;

					default:
						throw new Exception(strings[7]);
				}

				currentDatum.setName(targetName);
				addMessage(strings[14]);
			}

			// Restart caches.

			if (actionType == 4)
			{
				// File folders shut serverContext down and set its state; every other type calls
				// startup. The same split appears in deleteDatum.
				serverContext.shutdown();
				serverContext.setState(1);
			}
			else
			{
				serverContext.startup();
			}

			// Done.  Clear the datum cache and, after an update,
			// move to the parent node.

			clearCaches();
			// After an update the view moves to the parent node; after a create currentDatum stays
			// the new item.
			if (datumId != 0L)
				currentDatum = currentDatum.getParent();

			// Redirect to domain.

			if(currentDatum == null)
			{
				// A Datum with no parent goes back to the type's root listing.
				redirectToParent();
				return;
			}
			
			// Top-level items redirect to the domain as well.
			
			if( (currentDatum.getParent() instanceof RootDatum) )
			{
				// Items directly under a RootDatum also return to the root listing rather than
				// opening their parent.
				redirectToParent();
				return;
			}

			redirectToDatum();
		}

		/**
		 * Delete handler.
		 * @throws Exception For any error.
		 */
		private void deleteDatum()
			throws Exception
		{
			// Each type deletes through its own service before the cached tree is touched; a
			// failing call throws and leaves the cache unchanged.
			switch (actionType)
			{
				case 2:
					com.welrelor.freedom.mail2.MessageBoardService.instance.deleteMessageBoard(userKey, datumId);
					break;

				case 3:
					{
						// Contacts are deleted by the parent's id path and a one-element id array,
						// so currentDatum must have a parent.
						final long[] id = { datumId };
						com.welrelor.freedom.mail2.ContactService.instance.delete(userKey, currentDatum.getParent().getIdPath(), id);
					}
					break;

				case 4:
					{
						final FileFolderDatum fileFolder = (FileFolderDatum)currentDatum;

						// A file root can only be removed when it is a link, by removing the link;
						// an unlinked root raises strings[23].
						if(fileFolder.isFileRoot())
						{
							if(fileFolder.getShareSettings().isLinked())
							{
								com.welrelor.freedom.files.ShareService.instance.removeLink(userKey, fileFolder.getFilePath());
							}
							else
							{
								throw new FreedomException(strings[23]);
							}
						}
						else
						{
							com.welrelor.freedom.files.RemoteFileService.instance.delete(userKey, fileFolder.getFilePath());
						}
					}
					break;

				case 1:
					{
						final long[] id = { datumId };
						// Calendars also clear caches here, on top of the clearCaches call that
						// every type gets below.
						com.welrelor.freedom.mail2.CalendarSearcher.instance.deleteCalendars(userKey, id);
						clearCaches();
					}
					break;

				case 0:
					{
						final long[] folderID = { datumId };
						com.welrelor.freedom.mail2.MailManager.instance.deleteFolders(userKey, folderID);
					}
					break;

				default:
					throw new Exception(strings[7]);
			}

			// Restart caches.

			if (actionType == 4)
			{
				serverContext.shutdown();
				serverContext.setState(1);
			}
			else
			{
				serverContext.startup();
			}

			// Assume it's not linked !

			boolean wasLinked = false;
			// The linked flag is read from the cached Datum after the remote delete; it only
			// chooses which message to show.
			Datum parent = null;

			// Check if the datum was linked.

			if (currentDatum instanceof Shareable)
			{
				final Shareable shareableDatum = (Shareable) currentDatum;

				if (shareableDatum.getShareSettings().isLinked())
				{
					wasLinked = true;
				}
			}

			// Unhook.

			if ( (parent=currentDatum.getParent()) != null)
				parent.remove(currentDatum);

			// Clean up cache.

			clearCaches();

			// Done.  Unwind the stack.

			if (wasLinked)
			{
				// strings[24] is shown for a removed link and strings[22] for any other delete.
				addMessage(strings[24]);
			}
			else
			{
				addMessage(strings[22]);
			}

			redirectToParent();
		}

		/**
		 * Short circuit for new Datum. Just go to the display page and
		 * let the user enter it.
		 */
		private void prepareForm()
			throws Exception
		{
			// Create an empty Datum of the action type.

			currentDatum = DatumFactory.createDatum(actionType, "");

			// Attach the would-be parent before forwarding to view.

			final long pathId = getLongWithFlag(strings[5], false);
			// The would-be parent is attached for contacts only when a path id is given, and
			// always for file folders, even when pathId is 0.
			if (((pathId != 0L) && (actionType == 3)) ||
				(actionType == 4))
			{
				final Datum wouldBeParent = getFolder(pathId, actionType);
				currentDatum.setWouldBeParent(wouldBeParent);
			}

			request.setAttribute(strings[1], currentDatum);
			forwardToView();
		}

		/**
		 * Simple function to get type names.
		 */

		private String getTypeName(int typeNum)
			throws Exception
		{
			// Covers types 0 to 3 only; type 4 and unknown types throw strings[7], which is why
			// listAccessibleShares handles file shares before calling this.
			switch (typeNum)
			{
				case 0:
					return strings[59];

				case 1:
					return strings[62];

				case 2:
					return strings[61];

				case 3:
					return strings[60];
			}

			throw new Exception(strings[7]);
		}

		private void showList()
			throws Exception
		{
			forward(strings[26]);
		}

		private void listAccessibleShares()
			throws Exception
		{
			// Listing shares is refused with an exception while DirectoryConfig reports itself
			// enabled.
			if (com.welrelor.cluster.DirectoryConfig.getInstance().isEnabled())
			{
				throw new Exception(strings[73]);
			}

			final String owner = getString(strings[64]);
			final ShareData[] shares;

			if (actionType == 4)
			{
				// File shares use the file ShareService; every other type goes through the mail
				// ShareService with a type name.
				shares = com.welrelor.freedom.files.ShareService.instance.getAccessibleShares(userKey, owner);
			}
			else
			{
				final String typeName = getTypeName(actionType);
				shares = com.welrelor.freedom.mail2.ShareService.instance.getAccessibleShares(userKey, owner, typeName);
			}

			// A null result and an empty array are both reported to the user as strings[74].
			if (shares == null || shares.length == 0)
			{
				throw new FreedomException(strings[74]);
			}

			request.setAttribute(strings[72], owner);
			request.setAttribute(strings[2], shares);
			forward(strings[71]);
		}

		/**
		 * Create link.
		 */
		private void createItem()
			throws Exception
		{
			// Read the link data.

			final LinkData linkData = new LinkData();
			// Owner and share name are read with getString; the link password comes through
			// getStringWithFlag with false.
			linkData.shareOwner = getString(strings[64]);
			linkData.shareName = getString(strings[68]);
			linkData.linkPassword = getStringWithFlag(strings[70], false);

			final String linkName = getString(strings[67]);

			// Create

			Datum datum;
			switch (actionType)
			{
				// For mail, the service returns only a folder id, so the MailInFolderDatum is
				// built here and given that id and the link data.
				case 0:
					{
						final long folderID = com.welrelor.freedom.mail2.MailManager.instance.makeNewFolder(userKey, 0L, linkName, linkData, true, false, null);
						final MailInFolderDatum mailInFolder = new MailInFolderDatum(linkName);

						mailInFolder.setId(folderID);
						mailInFolder.getShareSettings().linkData = linkData;

						currentDatum = mailInFolder;
						datum = (Datum) getSessionAttribute(strings[11]);
					}
					break;

				case 3:
					{
						final ContactsFolderDatum contactsFolder = new ContactsFolderDatum(linkName);
						contactsFolder.getShareSettings().linkData = linkData;

						datum = (Datum) getSessionAttribute(strings[66]);
						// The contacts service links the folder under the id path of the session
						// root at strings[66] and returns the Datum to cache.
						currentDatum = com.welrelor.freedom.mail2.ContactService.instance.linkToFolder(userKey, datum.getIdPath(), contactsFolder);
					}
					break;

				case 1:
					{
						final CalendarDatum calendar = new CalendarDatum(linkName);
						calendar.getShareSettings().linkData = linkData;

						currentDatum = com.welrelor.freedom.mail2.CalendarSearcher.instance.createCalendar(userKey, calendar);
						datum = (Datum) getSessionAttribute(strings[6]);
					}
					break;

				case 2:
					{
						final MessageBoardDatum board = new MessageBoardDatum(linkName);
						board.getShareSettings().linkData = linkData;

						currentDatum = com.welrelor.freedom.mail2.MessageBoardService.instance.createMessageBoard(userKey, board);
						datum = (Datum) getSessionAttribute(strings[10]);
					}
					break;

				case 4:
					{
						datum = (Datum) getSessionAttribute(strings[69]);

						// File links are created by the file ShareService, which returns the
						// Datum.
						currentDatum = com.welrelor.freedom.files.ShareService.instance.createLink(userKey, linkName, linkData);

						// Reinsert the currentDatum with (possibly) a new id.

						final KeyIdAllocator idAllocator = (KeyIdAllocator) getSessionAttribute(strings[16]);
						// The parent is attached before getPath is called, so the id is allocated
						// for the path under that parent.
						currentDatum.setWouldBeParent(datum);
						currentDatum.setId(idAllocator.getOrCreateId(currentDatum.getPath()));
					}
					break;

				default:
					throw new Exception(strings[7]);
			}

			// Insert new link and clear the datum cache.

			datum.insert(currentDatum);
			clearCaches();
			addMessage(strings[65]);
			redirectToDatum();
		}

		private ShareData findShare()
			throws Exception
		{
			// Searches the share array cached on currentDatum for shareId; a null array or no
			// match raises FreedomObjectNotFoundException.
			final ShareData[] sharesData = ((Shareable) currentDatum).getShareSettings().shareData;

			if (sharesData != null)
			{
				for (int i = 0; i < sharesData.length; i++)
				{
					if (sharesData[i].ID == shareId)
					{
						return sharesData[i];
					}
				}
			}
			throw new FreedomObjectNotFoundException();
		}

		private void forwardShare(final ShareData share)
			throws Exception
		{
			// Set request attributes.

			request.setAttribute(strings[32], share);
			request.setAttribute(strings[1], currentDatum);
			forward(strings[31]);
		}

		private void showAcl()
			throws Exception
		{
			final ShareData share = findShare();
			request.setAttribute(strings[21], share);
			request.setAttribute(strings[1], currentDatum);

			// The access type is read as an int from strings[3]; the exception message is built
			// from strings[19], the share id, strings[17], the access type and ')'.
			final int accessType = getInt(strings[3]);
			final ACLDatum acl = share.getACL(accessType);
			if (acl == null)
				throw new Exception(strings[19] + share.ID + strings[17] + accessType + ')');

			request.setAttribute(strings[18], acl);
			forward(strings[20]);
		}

		private void addAcl()
			throws Exception
		{
			final ShareData share = findShare();

			// The ACL read from the request replaces whatever the share held for that access type;
			// the share is then saved and the stored copy shown.
			final int accessType = getInt(strings[3]);
			final ACLDatum acl = new ACLDatum();
			readAcl(acl);
			share.setACL(accessType, acl);

			forwardShare(saveShare(share));
		}

		private void addAclToAll()
			throws Exception
		{
			final ShareData share = findShare();
			final ACLDatum acl = new ACLDatum();
			readAcl(acl);

			// Access types 0 to 7 are checked one by one; type 3, for example, is added only when
			// the request has a parameter named strings[27] followed by "3". The read ACL is
			// merged into the existing ACL, not put in its place.
			for (int accessType = 0; accessType < 8; accessType++)
			{
				boolean addThis = hasParam(strings[27] + accessType);
				if (addThis)
					share.getACL(accessType).add(acl);
			}

			forwardShare(saveShare(share));
		}

		private ShareData saveShare(final ShareData share)
			throws Exception
		{
			final Shareable shareableDatum = (Shareable) currentDatum;

			// Save to persistence.
			ShareData[] shares;
			// File shares are stored by file path; the other types by Datum id with the folder
			// label and the Datum's loader type.
			if (actionType == 4)
			{
				final FileFolderDatum fileFolder = (FileFolderDatum) currentDatum;

				shares = com.welrelor.freedom.files.ShareService.instance.setShare(userKey, fileFolder.getFilePath(), share);
			}
			else
			{
				final String typeName = DatumFactory.getFolderLabel(actionType);
				shares = com.welrelor.freedom.mail2.ShareService.instance.setShare(
					userKey, currentDatum.getId(), share, typeName, shareableDatum.getDatumLoaderType());
			}

			// Store the new shares on the Datum.

			shareableDatum.getShareSettings().shareData = shares;
			addMessage(strings[14]);

			// Locate the new ShareData object
			// by looking for the new share name.

			ShareData newShare = null;
			// A share saved for the first time has no known id yet, so the stored copy is found by
			// matching shareName; the method returns null if no name matches.
			for (int i = 0; i < shares.length && newShare == null; i++)
				if (shares[i].shareName.equals(share.shareName))
					newShare = shares[i];

			return newShare;
		}

		private void showShare()
			throws Exception
		{
			forwardShare(findShare());
		}

		private ShareData newShareData()
		{
			final ShareData shareData = new ShareData();

			final Shareable shareableDatum = (Shareable) currentDatum;
			final int[] accessTypes = shareableDatum.getAccessTypes();

			// Each access type the Datum supports gets its own empty ACL, so the share form has
			// one entry per access type.
			for (int i = 0; i < accessTypes.length; i++)
				shareData.setACL(accessTypes[i], new ACLDatum());

			return shareData;
		}

		/**
		 * Share items.
		 */
		private void createShareFromDatum()
			throws Exception
		{
			// The share is not stored yet; it is named after the Datum and shown on the share form
			// for editing.
			final ShareData shareData = newShareData();
			shareData.shareName = currentDatum.getName();
			forwardShare(shareData);
		}

		private void saveShareSettings()
			throws Exception
		{
			ShareData share;

			// shareId 0 starts a new share; any other id edits the cached share with that id.
			if (shareId == 0L)
			{
				share = newShareData();
			}
			else
			{
				share = findShare();
			}

			// The share name uses strings[13], the same parameter saveDatum uses for folder names,
			// trimmed in the same way.
			share.shareName = getString(strings[13]).trim();
			share = saveShare(share);

			// A new share goes back to the share form so its ACLs can be set; an edited share
			// returns to the Datum view.
			if (shareId == 0L)
			{
				forwardShare(share);
				return;
			}
			forwardToView();
		}

		/**
		 * Removes the selected Shares from the underlying Datum object and re-displays the current view.
		 */
		private void removeShare()
			throws Exception
		{
			final ShareData shareHandle = findShare();
			final Shareable shareableDatum = (Shareable) currentDatum;

			ShareData[] newShareData;
			// File shares are removed by name alone; the other types also need the Datum's id path
			// and loader type.
			if (actionType == 4)
			{
				newShareData = com.welrelor.freedom.files.ShareService.instance.removeShare(userKey, shareHandle.shareName);
			}
			else
			{
				final long[] path = currentDatum.getIdPath();
				newShareData = com.welrelor.freedom.mail2.ShareService.instance.removeShare(
					userKey, path, shareHandle.shareName, shareableDatum.getDatumLoaderType());
			}

			// Store the new shares on the Datum.

			shareableDatum.getShareSettings().shareData = newShareData;

			// Notify and done.

			addMessage(strings[58], shareHandle.shareName);
			forwardToView();
		}

		/**
		 * Splits the selected names on '~'.
		 */
		private String[] splitNames()
			throws Exception
		{
			// Splits the strings[25] parameter; for example "a~b~c" gives {"a", "b", "c"}.
			final List names = TextUtils.split(getString(strings[25]), '~');

			final int count = names.size();
			final String[] value = new String[count];

			for (int i = 0; i < count; i++)
				value[i] = (String) names.get(i);

			return value;
		}

		private void redirectToParent()
			throws Exception
		{
			// Keeps only ignoredParams from the request, then points the URL at the type's alias
			// with action strings[29], the action dispatch routes here, and the id of the type's
			// root folder.
			final String url = DatumFactory.getAlias(actionType);
			final QueryUrl nextURL = new QueryUrl(request);
			nextURL.setUrl(url);
			nextURL.retainOnly(FolderActionServlet.ignoredParams);

			nextURL.setParam(strings[30], strings[29]);
			nextURL.setParam(strings[28], Long.toString(getRootFolder(actionType).getId()));

			forward("" + nextURL.toUrl());
		}

		/**
		 * Index into DatumFactory types, set from the type parameter at the start of dispatch.
		 */
		private int actionType;
		/**
		 * Target of the action: loaded by loadTarget, or created by prepareForm, saveDatum or
		 * createItem.
		 */
		private Datum currentDatum;
		/**
		 * 0 unless the request names a Datum; saveDatum reads 0 as create.
		 */
		private long datumId;
		/**
		 * Read only before the share actions; 0 means a share not yet saved.
		 */
		private long shareId;
		/**
		 * Current user, passed to every service call.
		 */
		private UserKey userKey;

		/**
		 * Built once at class load; the handler refers to parameter, attribute, message and view
		 * names by index into this table, so reordering entries changes what every strings[n]
		 * means.
		 */
		private final static String[] strings =
		{
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
		};

		/**
		 * Same role as decodeFieldChars, with a different constant for a one-character input.
		 */
		private final static char[] decodeChars(String s)
		{
			char[] c = s.toCharArray();

			if (c.length < 2)
				c[0] ^= 0x5F;

			return c;
		}

		/**
		 * Same positional XOR pass as decodeFieldString but with its own five constants; the
		 * result is interned.
		 */
		private final static String decodeString(char[] c)
		{
			for (int i = 0, l = c.length; i < l; i++)
			{
				switch (i % 5)
				{
					case 0: c[i] ^= 0x21; break;
					case 1: c[i] ^= 0x22; break;
					case 2: c[i] ^= 0x4C; break;
					case 3: c[i] ^= 0x69; break;
					default: c[i] ^= 0x5f;
				}
			}

			return new String(c).intern();
		}
	}
}
