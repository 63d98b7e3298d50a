/*
 * Handles the manage actions of one request for five object groups; the switches map codes 0 to 4
 * to SystemFolder, SharedCalendar, MessageBoardCollection, ContactFolder and FileFolder2 objects.
 * runAction reads the group, then dispatches by action name in stages. Actions needing no folder
 * run first; then IDFolder is read and the current folder found in the group's tree; then IDShare
 * is read for share actions. Each handler calls a remote service through
 * BaseServlet.serviceLocator, updates the session's in-memory tree to match, marks it changed, and
 * forwards to a JSP or the group servlet's URL.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.MailFolder;
import com.welrelor.freedom.model.MailFolderNode;
import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.Shareable;
import com.welrelor.freedom.model.ShareEntry;
import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.model.SpecialFolder2;
import com.welrelor.freedom.model.SystemFolder;
import com.welrelor.freedom.model.TextNode;
import com.welrelor.freedom.model.TitledValue;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import java.util.Vector;

class ManageAction extends BasePage {
	/**
	 * The folder the handlers work on. runAction sets it from IDFolder, and handlers replace it
	 * with a new, linked or parent folder as they go.
	 */
	private TreeNode currentFolder;

	private UserEntry sessionUser;
	private long folderId;
	/**
	 * Share id from IDShare; 0 makes updateShare build a new entry instead of editing a cached
	 * one.
	 */
	private long shareId;
	/**
	 * Group code from ObjectGroupNames; the switches accept 0 to 4 and throw for any other value.
	 */
	private int groupType;

	ManageAction(BaseServlet2 servlet) {
		super(servlet);
	}

	protected void runAction(String action) throws Exception {

		sessionUser = getUserKey();
		String groupName = getRequiredParam(BaseServlet2.groupParams[0]);
		groupType = ObjectGroupNames.indexOfGroupName(groupName);
		String groupTitle = ObjectGroupNames.localizedLabel(groupType,
				getLocale());
		// These attributes are set before any dispatch, so every page forwarded to below can show
		// the group.
		request.setAttribute(BaseServlet2.MANAGE_GROUPTITLE_ATTR, groupTitle);
		request.setAttribute(BaseServlet2.MANAGE_GROUPNAME_ATTR, groupName);

		// These actions need no folder id, so they are dispatched before IDFolder is required.
		if (action.equals("ViewBase")) {
			showBase();
			return;
		}
		if (action.equals("NewFolder")) {
			showNewFolder();
			return;
		}
		if (action.equals(BaseServlet2.ACTION_LINK_WIZARD)) {
			showLinkWizard();
			return;
		}
		if (action.equals(BaseServlet2.ACTION_CREATE_LINK1)) {
			showLinkWizard2();
			return;
		}
		if (action.equals(BaseServlet2.ACTION_CREATE_LINK2)) {
			createLink();
			return;
		}

		// From here IDFolder is required; 0 means no existing folder, as for a create in
		// updateFolder, and leaves currentFolder unset.
		folderId = getRequiredLongParam(BaseServlet2.requiredParams[1]);
		if (folderId != 0L)
			currentFolder = getCurrentFolder2();

		if (action.equals("ViewFolder")) {
			viewFolder();
			return;
		}
		if (action.equals("EditFolder")) {
			editFolder();
			return;
		}
		if (action.equals(BaseServlet2.ACTION_UPDATE)) {
			updateFolder();
			return;
		}
		if (action.equals(BaseServlet2.ACTION_DELETE)) {
			deleteFolder();
			return;
		}
		if (action.equals(BaseServlet2.ACTION_NEW_SHARE)) {
			newShare();
			return;
		}

		// Only share actions and unknown actions reach this point, so IDShare is required just for
		// them.
		shareId = getRequiredLongParam(BaseServlet2.ID_SHARE_PARAM);
		if (action.equals(BaseServlet2.ACTION_DELETE_SHARE)) {
			deleteShare();
			return;
		}
		if (action.equals(BaseServlet2.ACTION_VIEW_SHARE)) {
			viewShare();
			return;
		}
		if (action.equals(BaseServlet2.ACTION_UPDATE_SHARE)) {
			updateShare();
			return;
		}

		// An unknown action lands here only after IDFolder and IDShare were both required, so a
		// missing one of those fails first.
		throw new ContactException(1, action);
	}

	private void showBase() throws Exception {
		// Redirects to the group's own servlet at its base list. It passes the base container's
		// content id as IDFolder and keeps only CustomPage from the incoming parameters.
		String servletName1 = ObjectGroupNames.getSingularLabel(groupType);
		ServletUrlBuilder url = new ServletUrlBuilder(request);
		url.setServletName(servletName1);
		url.retainParameters(BaseServlet2.getCustomPageParams());
		url.setParameter("Action", "ViewBase");
		url.setParameter("IDFolder", Long
				.toString(getList(groupType).getContent()));
		forward2("/".concat(String.valueOf(url.buildUrl())));
	}

	private String[] getUserList() throws Exception {
		// "users" holds names separated by '~'; for example "x~y" yields {"x", "y"}.
		Vector v = TextUtil.split(getRequiredParam("users"), '~');
		int size = v.size();
		String results[] = new String[size];
		for (int i = 0; i < size; i++)
			results[i] = (String) v.get(i);

		return results;
	}

	private void deleteShare() throws Exception {
		// getCurrentShare throws ObjectNotFoundException when no cached share matches, before any
		// service call is made.
		ShareEntry share = getCurrentShare();

		// Both services return the folder's remaining shares, which replace the cached list so the
		// edit page shown next reflects the deletion.
		ShareEntry[] shares;
		// File shares are removed by share address alone; other groups also pass the folder's id
		// path.
		if (groupType == 4) {

			shares = (ShareEntry[]) BaseServlet.serviceLocator.invokeService(
					"FileSharingService", "removeShare", sessionUser,
					share.address);
		} else {
			long[] folderIds = currentFolder.getIdPath();
			shares = (ShareEntry[]) BaseServlet.serviceLocator.invokeService(
					"ShareService", "removeShare", sessionUser, folderIds,
					share.address);
		}

		((Shareable) currentFolder).getSharing().shares = shares;

		showFormattedMessage("Share '{0}' deleted", share.address);
		editFolder();
	}

	private void updateShare() throws Exception {
		ShareEntry share = null;
		// For an existing share, the cached entry is edited in place before the service call.
		if (shareId == 0L)
			share = new ShareEntry();
		else
			share = getCurrentShare();

		share.address = getRequiredParam("name");
		String access = getRequiredParam("access");
		// Access values map to rights codes: apublic 4 and aall 1. apassword gives 3 and keeps the
		// password in userName, and aselected gives 2 with the user list in userClasses. Any other
		// value raises ContactException 3.
		if (access.equals("apublic"))
			share.rights = 4;
		else if (access.equals("aall"))
			share.rights = 1;
		else if (access.equals("apassword")) {
			share.rights = 3;
			share.userName = getRequiredParam("password");
		} else if (access.equals("aselected")) {
			share.rights = 2;
			share.userClasses = getUserList();
		} else {
			throw new ContactException(3, "access");
		}

		Shareable sharedFolder = (Shareable) currentFolder;
		int[] permissions = sharedFolder.getRights();
		// state is rebuilt from zero: each permission_i parameter present ORs in the folder's i-th
		// right. Example: rights {1, 2, 4} with permission_0 and permission_2 sent gives state 5.
		share.state = 0;
		for (int i = 0; i < permissions.length; i++) {
			if (getParam("permission_".concat(String.valueOf(i)),
					false) != null)
				share.state |= permissions[i];
		}

		ShareEntry[] shares;
		// File shares are stored against the folder's resolved path; other groups pass the id path
		// and the group's folder type.
		if (groupType == 4) {
			shares = (ShareEntry[]) BaseServlet.serviceLocator
					.invokeService("FileSharingService", "setShare",
							sessionUser,
							((FileFolder2) currentFolder).resolvePath(), share);
		} else {
			long[] folderIds = currentFolder.getIdPath();
			String baseFolder = ObjectGroupNames.getFolderType(groupType);
			shares = (ShareEntry[]) BaseServlet.serviceLocator.invokeService(
					"ShareService", "setShare", sessionUser, folderIds, share,
					baseFolder);
		}

		sharedFolder.getSharing().shares = shares;

		String name = Messages.lookupOrDefault(getLocale(),
				ObjectGroupNames.getFolderType(groupType), share.address);
		// shareId, not the entry, decides whether the message says created or updated.
		if (shareId == 0L)
			showFormattedMessage("Share '{0}' created", name);
		else
			showFormattedMessage("Share '{0}' updated", name);

		editFolder();
	}

	private void newShare() throws Exception {
		String name = "";
		ShareEntry share;

		share = new ShareEntry();

		// A new share defaults to the folder's name as address and rights 1, the code aall maps to
		// in updateShare. Nothing is stored until UpdateShare is posted.
		share.address = currentFolder.getName2();
		share.rights = 1;

		showShare(share);
	}

	private void viewShare() throws Exception {
		showShare(getCurrentShare());
	}

	private void showShare(ShareEntry share) throws Exception {
		request.setAttribute("Base_Item", share);
		request.setAttribute(BaseServlet2.BASE_FOLDER_ATTR, currentFolder);
		forward2("/ManageShare.jsp");
	}

	private ShareEntry getCurrentShare() throws Exception {
		// Linear search of the cached list; a share matches when its expires field equals IDShare.
		ShareEntry shares[] = ((Shareable) currentFolder).getSharing().shares;
		for (int i = 0; i < shares.length; i++)
			if (shares[i].expires == shareId)
				return shares[i];

		throw new ObjectNotFoundException();
	}

	private void createLink() throws Exception {
		// The link target is built from the owner (key), the share name (value) and the optional
		// password (title).
		TitledValue titledValue = new TitledValue();
		titledValue.key = getRequiredParam(BaseServlet2.groupParams[1]);
		titledValue.value = getRequiredParam(BaseServlet2.SHARE_NAME_PARAM);
		titledValue.title = getParam("password", false);

		String name = getRequiredParam("newlinkname");
		String serviceName = ObjectGroupNames.getServiceName(groupType);
		TreeNode container;

		// Calendars and boards are created through the group service and added to their session
		// list. Contacts are linked under the session contacts root. Files are linked through
		// FileSharingService and given an id locally.
		switch (groupType) {

		case 1:
			SharedCalendar newCal = new SharedCalendar(name);
			newCal.getSharing().link = titledValue;
			currentFolder = (TreeNode) BaseServlet.serviceLocator.invokeService(
					serviceName, "createCalendar", sessionUser, newCal);
			container = (TreeNode) requireSessionAttribute("Base_CalendarList");
			break;

		case 2:
			MessageBoardCollection newBoard = new MessageBoardCollection(name);
			newBoard.getSharing().link = titledValue;
			currentFolder = (TreeNode) BaseServlet.serviceLocator.invokeService(
					serviceName, "createMessageBoard", sessionUser, newBoard);
			container = (TreeNode) requireSessionAttribute("Base_MbList");
			break;

		case 3:
			ContactFolder group = new ContactFolder(name);
			group.getSharing().link = titledValue;
			container = (TreeNode) requireSessionAttribute("Base_Contacts");
			// The contacts service needs the container's id path, so the container is read before
			// the call, unlike cases 1 and 2.
			currentFolder = (TreeNode) BaseServlet.serviceLocator.invokeService(
					serviceName, "linkToFolder", sessionUser,
					container.getIdPath(), group);
			break;

		case 4:
			container = (TreeNode) requireSessionAttribute("Base_Files");

			currentFolder = (TreeNode) BaseServlet.serviceLocator.invokeService(
					"FileSharingService", "createLink", sessionUser, name,
					titledValue);

			IdSequence idProducer = (IdSequence) requireSessionAttribute("Base_IDProducer");

			// setParent runs before the id is drawn, because the id is keyed by the node's full
			// path.
			currentFolder.setParent(container);
			currentFolder.setNodeId(idProducer.nextIdFor(currentFolder
					.getFullPath()));
			break;

		default:
			throw new Exception("group");
		}

		// All cases join here: the node is added to the session tree and the tree is marked
		// changed. viewFolder then redirects to the new link.
		container.addChild(currentFolder);
		markTreeChanged();
		showInfo("Link created");
		viewFolder();
	}

	private void showLinkWizard2() throws Exception {
		String userName;

		userName = getRequiredParam(BaseServlet2.groupParams[1]);
		ShareEntry[] shares;

		// Lists the shares the given owner offers the session user. Files ask FileSharingService;
		// other groups ask ShareService with the group label.
		if (groupType == 4) {
			shares = (ShareEntry[]) BaseServlet.serviceLocator.invokeService(
					"FileSharingService", "getAccessibleShares", sessionUser,
					userName);
		} else {
			String baseFolder = getGroupLabel(groupType);
			shares = (ShareEntry[]) BaseServlet.serviceLocator.invokeService(
					"ShareService", "getAccessibleShares", sessionUser,
					userName, baseFolder);
		}

		// A null or empty result stops the wizard with a localized message instead of showing an
		// empty list.
		if (shares == null || shares.length == 0) {
			throw new LocalizedException("There are no shares available");
		} else {
			request.setAttribute(BaseServlet2.MANAGE_SHAREOWNER_ATTR, userName);
			request.setAttribute("Base_Objects", shares);

			forward2("/LinkWizard2.jsp");
			return;
		}
	}

	private void showLinkWizard() throws Exception {
		forward2("/LinkWizard1.jsp");
	}

	/**
	 * Only groups 1 to 3 have a label here; group 0 and any other code throw.
	 */
	private String getGroupLabel(int groupType) throws Exception {
		switch (groupType) {
		case 1:
			return "Calendars";

		case 2:
			return "MBoards";

		case 3:
			return "Contacts";
		}
		throw new Exception("group");
	}

	private void showNewFolder() throws Exception {
		// Builds an empty-named placeholder of the group's type for the edit form; nothing is
		// stored until Update runs with IDFolder 0.
		String name = "";
		long folderParentId;

		switch (groupType) {
		case 0:
			currentFolder = new SystemFolder(name);
			break;

		case 1:
			currentFolder = new SharedCalendar(name);
			break;

		case 2:
			currentFolder = new MessageBoardCollection(name);
			break;

		case 3:
			currentFolder = new ContactFolder(name);
			break;

		case 4:
			currentFolder = new FileFolder2(name, System.currentTimeMillis());
			break;

		default:
			throw new Exception("group");
		}
		// A value of 0 here is treated as no destination parent, except for files as the condition
		// below shows.
		folderParentId = getLongParam(BaseServlet2.groupParams[2], false);

		// attach the new folder to its destination parent
		if (folderParentId != 0L && groupType == 3
				|| groupType == 4) {
			TreeNode folder = getFolderList(folderParentId, groupType);
			currentFolder.setParent(folder);
		}
		request.setAttribute(BaseServlet2.BASE_FOLDER_ATTR, currentFolder);
		editFolder();
	}

	private void deleteFolder() throws Exception {
		// Each group deletes through its own service method; contacts are removed relative to the
		// linked parent's id path.
		String servicename = ObjectGroupNames.getServiceName(groupType);
		boolean wasShared = false;
		switch (groupType) {
		case 0:
			long[] folderIds = { folderId };

			BaseServlet.serviceLocator.invokeService(servicename, "deleteFolders",
					sessionUser, folderIds);
			break;

		case 1:
			long[] calendarIds = { folderId };

			BaseServlet.serviceLocator.invokeService(servicename, "deleteCalendars",
					sessionUser, calendarIds);
			break;

		case 2:
			BaseServlet.serviceLocator.invokeService(servicename, "deleteMessageBoard",
					sessionUser, new Long(folderId));
			break;

		case 3:
			long[] contactIds = { folderId };

			BaseServlet.serviceLocator.invokeService(servicename, "delete", sessionUser,
					currentFolder.getLinkedParent().getIdPath(), contactIds);
			break;

		case 4:
			FileFolder2 folder = (FileFolder2) currentFolder;
			// A root file folder with shares is only unlinked; one without shares cannot be
			// deleted and raises a localized error.
			if (folder.isRootFolder()) {
				if (folder.getSharing().hasShares())
					BaseServlet.serviceLocator.invokeService("FileSharingService",
							"removeLink", sessionUser, folder.resolvePath());
				else
					throw new LocalizedException("You cannot delete this object");
			} else {
				BaseServlet.serviceLocator.invokeService(servicename, "delete",
						sessionUser, folder.resolvePath());
			}
			break;

		default:
			throw new Exception("group");
		}
		if (groupType == 4) {
			BaseServlet.serviceLocator.shutdown();
			BaseServlet.serviceLocator.handleCode(1);
		} else {
			BaseServlet.serviceLocator.reload();
		}

		// wasShared comes from the cached folder's share list and picks between the "Link deleted"
		// and "Object deleted" messages.
		if (currentFolder instanceof Shareable)
			wasShared = ((Shareable) currentFolder).getSharing().hasShares();

		// The node is also removed from the session tree through its linked parent; showBase then
		// returns to the group's base list.
		currentFolder.getLinkedParent().removeChild(currentFolder);
		markTreeChanged();
		if (wasShared)
			showInfo("Link deleted");
		else
			showInfo("Object deleted");

		showBase();
	}

	private void updateFolder() throws Exception {
		String name = getRequiredParam("name");

		// A '/' is rejected for every group; file renames below rebuild paths by splitting on '/'.
		if (name.indexOf('/') != -1) {
			String slash = new String("/");
			throw new LocalizedException("Invalid character: {0}",
					new Object[] { slash });
		}

		String serviceName = ObjectGroupNames.getServiceName(groupType);

		// IDFolder 0 means create. Otherwise a changed name means rename, and an unchanged name
		// skips straight to the refresh below.
		if (folderId == 0L) {
			long newFolderId;
			TreeNode newNode;
			switch (groupType) {
			case 0:
				long parentId = getLongParam("IDFolderDest", false);
				TreeNode parentFolder = findFolderList(parentId, 0);
				// With no parent id, an unknown parent or a MailFolderNode parent, the folder is
				// made at the top (parent 0) under the session mail list. Otherwise it goes under
				// the MailFolder and keeps its SpecialFolder2 kind.
				if (parentId == 0L || parentFolder == null
						|| parentFolder instanceof MailFolderNode) {
					newFolderId = ((Long) BaseServlet.serviceLocator
							.invokeService(serviceName, "makeNewFolder",
									sessionUser, new Long(0L), name))
							.longValue();

					currentFolder = new SystemFolder(name);
					newNode = (TreeNode) requireSessionAttribute("Base_MailList");
				} else {
					MailFolder mailParent = (MailFolder) parentFolder;

					newFolderId = ((Long) BaseServlet.serviceLocator
							.invokeService(serviceName, "makeNewFolder",
									sessionUser, new Long(parentId), name))
							.longValue();

					if (mailParent instanceof SpecialFolder2)
						currentFolder = new SpecialFolder2(name);
					else
						currentFolder = new SystemFolder(name);

					newNode = mailParent;
				}
				newNode.addChild(currentFolder);
				// The node takes the id the service returned for the new folder.
				currentFolder.setNodeId(newFolderId);
				break;

			case 1:
				SharedCalendar calendar = new SharedCalendar(name);

				currentFolder = (TreeNode) BaseServlet.serviceLocator
						.invokeService(serviceName, "createCalendar", sessionUser,
								calendar);

				newNode = (TreeNode) requireSessionAttribute("Base_CalendarList");
				newNode.addChild(currentFolder);
				break;

			case 2:
				MessageBoardCollection board = new MessageBoardCollection(name);
				currentFolder = (TreeNode) BaseServlet.serviceLocator
						.invokeService(serviceName, "createMessageBoard",
								sessionUser, board);

				newNode = (TreeNode) requireSessionAttribute("Base_MbList");
				newNode.addChild(currentFolder);
				break;

			case 3:
				// Contacts require IDFolderDest; the service gets the parent's id path and returns
				// the new folder's id.
				long container = getRequiredLongParam("IDFolderDest");
				newNode = getFolderList(container, 3);
				currentFolder = new ContactFolder(name);
				newFolderId = ((Long) BaseServlet.serviceLocator.invokeService(
						serviceName, "insertFolder", sessionUser,
						newNode.getIdPath(), currentFolder)).longValue();
				currentFolder.setNodeId(newFolderId);
				newNode.addChild(currentFolder);
				break;

			case 4:
				FileFolder2 fileFolder2;
				long parentFolderId = getLongParam("IDFolderDest", false);
				TreeNode homeFolder = getList(4);
				// The parent is the home folder when its content id matches, otherwise it is
				// looked up in the file tree. A child with the same name is rejected before any
				// service call.
				TreeNode parent = (parentFolderId == homeFolder.getContent() ? homeFolder
						: getFolderList(parentFolderId, 4));
				if (parent.getChildByName(name) != null) {
					String str = "Name already in use";
					throw new LocalizedException(str);
				}
				// Folders directly in the home folder are created by the service. Deeper ones are
				// built locally and parented first, so resolvePath yields the full path given to
				// mkdirs, whose Long result is stored as the size.
				if (parentFolderId == homeFolder.getContent()) {
					parent = homeFolder;
					if (parent.getChildByName(name) != null) {
						String str = "Name already in use";
						throw new LocalizedException(str);
					}
					fileFolder2 = (FileFolder2) BaseServlet.serviceLocator
							.invokeService(serviceName, "createFolderInBase",
									sessionUser, name);
				} else {
					fileFolder2 = new FileFolder2(name, 0L);
					fileFolder2.setParent(parent);
					fileFolder2
							.setSize(((Long) BaseServlet.serviceLocator
									.invokeService(serviceName, "mkdirs",
											sessionUser, fileFolder2
													.resolvePath())).longValue());
				}
				// The id comes from the session IdSequence, keyed by the folder's resolved path.
				IdSequence idProducer = (IdSequence) requireSessionAttribute("Base_IDProducer");

				fileFolder2.setNodeId(idProducer
						.nextIdFor(fileFolder2.resolvePath()));
				parent.addChild(fileFolder2);
				currentFolder = fileFolder2;
				break;

			default:
				throw new Exception("group");
			}
			showFormattedInfo("'{0}' created", new Object[] { name });
		} else if (!currentFolder.getName2().equals(name)) {
			switch (groupType) {
			case 0:
				BaseServlet.serviceLocator.invokeService(serviceName, "renameFolder",
						sessionUser, new Long(folderId), name);
				break;

			case 1:
				BaseServlet.serviceLocator.invokeService(serviceName,
						"renameCalendar", sessionUser, new Long(folderId), name);
				break;

			case 2:
				BaseServlet.serviceLocator.invokeService(serviceName, "rename",
						sessionUser, new Long(folderId), name);
				break;

			case 3:
				BaseServlet.serviceLocator.invokeService(serviceName, "renameFolder",
						sessionUser, currentFolder.getIdPath(), name);
				break;

			case 4:
				FileFolder2 linkFolder = (FileFolder2) currentFolder;
				// Root file folders are links; they are renamed through FileSharingService, and
				// only when canRead is true.
				if (linkFolder.isRootFolder()) {
					if (linkFolder.canRead())
						BaseServlet.serviceLocator.invokeService(
								"FileSharingService", "renameLink", sessionUser,
								linkFolder.resolvePath(), name);
					else
						throw new LocalizedException(
								"You cannot rename this object");
				} else {
					// keep the parent path and replace only the last segment
					String pathName = linkFolder.resolvePath();
					// Example: path "/a/b/old" with name "new" gives "/a/b/new"; after the move
					// the folder's stored path is set to match.
					String newName = String
							.valueOf(String.valueOf(pathName.substring(0,
									pathName.lastIndexOf('/') + 1)))
							.concat(String.valueOf(name));
					BaseServlet.serviceLocator.invokeService(serviceName, "move",
							sessionUser, pathName, newName);
					linkFolder.setPath(newName);
				}
				break;

			default:
				throw new Exception("group");
			}
			// The cached name changes only after the service call returned without throwing.
			currentFolder.setName(name);
			showInfo("Object renamed");
		}

		if (groupType == 4) {
			BaseServlet.serviceLocator.shutdown();
			BaseServlet.serviceLocator.handleCode(1);
		} else {
			BaseServlet.serviceLocator.reload();
		}
		markTreeChanged();
		// After a rename, the view moves up to the folder's parent; after a create it stays on the
		// new node. If the next node up is a TextNode, the base list is shown instead of a folder
		// view.
		if (folderId != 0L)
			currentFolder = currentFolder.getLinkedParent();
		if (currentFolder.getLinkedParent() instanceof TextNode)
			showBase();
		else
			viewFolder();
	}

	private void editFolder() throws Exception {
		// Only shareable folders pass their share list to the page.
		if (currentFolder instanceof Shareable) {
			Shareable sharedFolder = (Shareable) currentFolder;
			request.setAttribute("Base_Objects",
					sharedFolder.getSharing().shares);
		}
		request.setAttribute(BaseServlet2.BASE_FOLDER_ATTR, currentFolder);
		forward2("/ManageFolder.jsp");
	}

	private void viewFolder() throws Exception {
		// Redirects to the group servlet, keeping the group's service parameters and CustomPage if
		// present. It asks for ViewFolder on currentFolder's content id.
		String servletName1 = ObjectGroupNames.getSingularLabel(groupType);
		ServletUrlBuilder url = new ServletUrlBuilder(request);
		url.setServletName(servletName1);
		String customPage = url
				.getParameter(BaseServlet2.getCustomPageParams()[0]);
		url.retainParameters(ObjectGroupNames.getGroupServiceNames(groupType));
		if (customPage != null)
			url.setParameter(BaseServlet2.getCustomPageParams()[0], customPage);
		url.setParameter("Action", "ViewFolder");
		url.setParameter("IDFolder", Long.toString(currentFolder
				.getContent()));
		forward2("/".concat(String.valueOf(url.buildUrl())));
	}

	private TreeNode getCurrentFolder2() throws Exception {
		// Searches the group's whole tree for IDFolder. A missing id raises
		// ObjectNotFoundException, so handlers never get a null folder for a nonzero id.
		TreeNode container = getList(groupType);
		TreeNode folder = container.findById(folderId);
		if (folder == null)
			throw new ObjectNotFoundException();
		else
			return folder;
	}
}
