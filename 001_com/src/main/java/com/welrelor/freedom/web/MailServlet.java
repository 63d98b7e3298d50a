/*
 * Serves the mail section of a web application. runAction maps an action name to handlers that
 * browse folders, read, compose, send, delete and move messages, and manage filters, aliases and
 * external mail accounts. Handlers read request parameters, call back-end services by name through
 * BaseServlet.serviceLocator, flush after writes, put results on the request as attributes and
 * forward to a JSP. State for one action lives in fields: runAction sets user first,
 * resolveCurrentFolder sets currentFolder and searchMode, and blockNav pages through a folder's
 * messages. Pagers are also kept in a per-folder cache under "Base_BlockNav_Cache", so a later
 * request such as viewing one message can find the same pager by folder id.
 */
package com.welrelor.freedom.web;

import app.common.StreamCopier;
import com.welrelor.freedom.account.MailProcessor;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.ConfigNode;
import com.welrelor.freedom.model.ExternalAccount;
import com.welrelor.freedom.model.FileItem;
import com.welrelor.freedom.model.FileNotFoundException;
import com.welrelor.freedom.model.FolderDescriptor;
import com.welrelor.freedom.model.LocalAttachment;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LogEntry;
import com.welrelor.freedom.model.MailFilterFolder;
import com.welrelor.freedom.model.MailFilterGroup;
import com.welrelor.freedom.model.MailFolder;
import com.welrelor.freedom.model.MailFolderNode;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.model.MessageBoardFolder;
import com.welrelor.freedom.model.NodeValue;
import com.welrelor.freedom.model.NonDeskContact;
import com.welrelor.freedom.model.ObjectGroup;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.RuleMatcher;
import com.welrelor.freedom.model.ShortcutItem;
import com.welrelor.freedom.model.TextNode;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.WhiteListEntry;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.SortUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.ServletRequest;

/**
 * Handles mail actions on behalf of a MailServlet2 context; its fields are only meaningful once
 * runAction and the helpers it calls have filled them.
 */
class MailServlet extends BasePage {

	/**
	 * Passed to MailServlet2.appendAddresses when reply-all builds its address lists; the same
	 * object is also given to the superclass.
	 */
	private final MailServlet2 context;
	/**
	 * Assigned only on runAction's inner branches through resolveCurrentFolder, so the filter,
	 * alias and folder-management handlers must not read it.
	 */
	MailFolder currentFolder;
	/**
	 * Turned on only by resolveCurrentFolder, when the cached pager for the requested id is a
	 * MailSearchResults; initBlockNav then reuses the cached pager and viewFolder shows the search
	 * page.
	 */
	private boolean searchMode;
	/**
	 * Key of the current user, fetched at the start of runAction and passed as the first argument
	 * of every service call.
	 */
	private UserEntry user;
	/**
	 * Pager for the folder being shown; built by initBlockNav or setupSearchResults, or taken from
	 * the per-folder cache in runAction.
	 */
	private MailPager blockNav;

	/**
	 * Shows the whole folder tree: the root of list 0 with all its descendants, sorted with
	 * BaseServlet.helper, and ViewBase as the action the page repeats.
	 */
	private void viewBase() throws Exception {
		TreeNode folder = getList(0);
		TreeNode[] objs = folder.getDescendants();
		SortUtil.sort(objs, BaseServlet.helper);
		((ServletRequest) request).setAttribute("Base_Folder", folder);
		((ServletRequest) request).setAttribute("Base_Objects", objs);
		((ServletRequest) request).setAttribute("Base_RepeatAction", "ViewBase");
		forward2("/MailBase.jsp");
	}

	/**
	 * Loads the requested page of currentFolder into blockNav, then picks the template:
	 * MailSearch.jsp in search mode, MailOut.jsp for a read-only folder, MailIn.jsp for any other
	 * folder.
	 */
	private void viewFolder() throws Exception {
		initBlockNav(currentFolder);

		TreeNode[] objects = blockNav.getItems();
		((ServletRequest) request).setAttribute("Base_Objects", objects);
		((ServletRequest) request).setAttribute("Base_RepeatAction", "ViewFolder");

		if (searchMode) {
			forward2("/MailSearch.jsp");
		} else if (currentFolder.isReadOnly()) {
			forward2("/MailOut.jsp");
		} else {
			forward2("/MailIn.jsp");
		}
	}

	/**
	 * Lists the user's external mail accounts; this is also the last step after an account is
	 * saved, deleted or checked.
	 */
	private void viewExternalAccounts() throws Exception {
		ExternalAccount[] accounts = (ExternalAccount[]) BaseServlet.serviceLocator
				.call("ExternalMailService", "getAccounts", user);
		((ServletRequest) request).setAttribute("Base_Objects", accounts);
		forward2("/MailExternalAccounts.jsp");
	}

	/**
	 * Turns an optional form value into a non-null, trimmed string: null gives "" and "  Hi "
	 * gives "Hi".
	 */
	private String nonNullTrim(String str) {
		if (str == null) {
			return "";
		}
		return str.trim();
	}

	/**
	 * Dispatches in three tiers. Every action first loads the user key and passes
	 * requireFeature("use_email"). Actions that need a current folder come after it is resolved,
	 * and actions on single messages come after a pager has also been prepared.
	 */
	protected void runAction(String action) throws Exception {
		user = getUserKey();
		getUserAccount().requireFeature("use_email");

		((ServletRequest) request).setAttribute("Manage_GroupName", "Mail");

		// Actions in this first chain work on the folder tree, filters or aliases, and they never
		// resolve currentFolder.
		if (action.equals("ViewBase")) {
			viewBase();
		} else if (action.equals("Search")) {
			search();
		} else if (action.equals("ListFilters")) {
			listFilters();
		} else if (action.equals("DeleteFilters")) {
			deleteFilters();
		} else if (action.equals("ComposeFilter")) {
			composeFilter();
		} else if (action.equals("ViewFilter")) {
			viewFilter();
		} else if (action.equals("UpdateFilter")) {
			updateFilter();
		} else if (action.equals("DeleteFilter")) {
			deleteFilter();
		} else if (action.equals("ComposeFilterMatch")) {
			composeFilterMatch();
		} else if (action.equals("ViewFilterMatch")) {
			viewFilterMatch();
		} else if (action.equals("UpdateFilterMatch")) {
			updateFilterMatch();
		} else if (action.equals("DeleteFilterMatch")) {
			deleteFilterMatch();
		} else if (action.equals("ComposeFilterAction")) {
			composeFilterAction();
		} else if (action.equals("ViewFilterAction")) {
			viewFilterAction();
		} else if (action.equals("UpdateFilterAction")) {
			updateFilterAction();
		} else if (action.equals("DeleteFilterAction")) {
			deleteFilterAction();
		} else if (action.equals("MoveFilterDown")) {
			moveFilterDown();
		} else if (action.equals("MoveFilterUp")) {
			moveFilterUp();
		} else if (action.equals("ListAliases")) {
			listAliases();
		} else if (action.equals("EditAlias")) {
			editAlias();
		} else if (action.equals("DeleteAlias")) {
			deleteAlias();
		} else if (action.equals("DeleteAliases")) {
			deleteAliases();
		} else if (action.equals("UpdateAlias")) {
			updateAlias();
		} else if (action.equals("DeleteFolders")) {
			deleteFolders();
		} else if (action.equals("MoveFolders")) {
			moveFolders();
		} else {
			// Every action from here on needs a current folder. Resolving it also puts Base_Folder
			// on the request and may turn on searchMode.
			currentFolder = resolveCurrentFolder();
			if (action.equals("ViewFolder")) {
				viewFolder();
			} else if (action.equals("Compose")) {
				compose();
			} else if (action.equals("Send")) {
				sendMessage();
			} else if (action.equals("GetExternalAccounts")) {
				viewExternalAccounts();
			} else if (action.equals("CheckEmailAccount")) {
				checkEmailAccountAction();
			} else if (action.equals("NewEmailAccount")) {
				newEmailAccount();
			} else if (action.equals("EditEmailAccount")) {
				editEmailAccount();
			} else if (action.equals("PostEmailAccount")) {
				saveEmailAccount();
			} else if (action.equals("DeleteEmailAccount")) {
				deleteEmailAccount();
			} else if (action.equals("EmptyFolder")) {
				emptyFolder();
			} else if (action.equals("ImportMailFolder")) {
				importMailFolder();
			} else {
				// Message-level actions need the folder's pager. The cached one is reused only
				// when it is a MailPager for the same folder id; otherwise initBlockNav builds a
				// new one and caches it.
				Object result = getCachedNumber("Base_BlockNav_Cache",
						currentFolder.getContent());
				if (result != null && result instanceof MailPager) {
					blockNav = (MailPager) result;
					if (blockNav.getFolderId() != currentFolder.getContent()) {
						initBlockNav(currentFolder);
					}
				} else {
					initBlockNav(currentFolder);
				}

				if (action.equals("ViewItem")) {
					viewItem();
				} else if (action.equals("SaveInAttachment")) {
					saveInAttachment();
				} else if (action.equals("Reply") || action.equals("ReplyAll")) {
					reply(action);
				} else if (action.equals("Forward")) {
					forward();
				} else if (action.equals("Delete")) {
					delete();
				} else if (action.equals("MarkSpam")) {
					markSpam();
				} else if (action.equals("MarkGroupSpam")) {
					markGroupSpam();
				} else if (action.equals("MoveGroup")) {
					moveGroup();
				} else if (action.equals("DeleteGroup")) {
					deleteGroup();
				} else if (action.equals("MarkGroupRead")) {
					markGroupRead();
				} else if (action.equals("MarkGroupUnread")) {
					markGroupUnread();
				} else if (action.equals("SendDraft")) {
					sendDraft();
				} else if (action.equals("EditDraft")) {
					editDraft();
				} else if (action.equals("Save")) {
					saveDraft();
				} else if (action.equals("MarkNotSpam")) {
					markNotSpam();
				} else if (action.equals("GetInlineAtt")) {
					// Serves an inline attachment by content id. Each attachment whose contentType
					// equals FileSrcCid has its file path looked up from AttachmentService, with
					// -1 as the last argument, and that file is streamed.
					boolean notFound = false;

					String fileSrcCid = getRequiredParam("FileSrcCid");
					MailMessage em = getCurrentMessage();
					Attachment2[] attachments = em.getAttachments();
					if (attachments != null) {
						for (int i = 0; i < attachments.length; i++) {
							if (em.getAttachments()[i].contentType != null
									&& attachments[i].contentType.equals(fileSrcCid)) {
								String srcPath = (String) ((NodeValue) BaseServlet.serviceLocator
										.call("AttachmentService", "getAttachmentFilePath",
												user, em.getIdPath(),
												new Long(attachments[i].id),
												new Integer(-1))).getValue();
								// A missing file does not end the request. It is only remembered,
								// so the fallback below runs once after the loop.
								try {
									sendCurrentFile(srcPath);
								} catch (FileNotFoundException ex) {
									notFound = true;
								}
							}
						}
					}

					// Runs only when a matching attachment's file was missing. When no attachment
					// matches at all, nothing is sent.
					if (notFound) {
						// fall back to the content-id URL of the inline attachment
						sendCurrentFile(MailProcessor.getContentIdUrl(fileSrcCid));
					}
				} else {
					// An action name that no branch recognises ends in ContactException with code
					// 1 and that name.
					throw new ContactException(1, action);
				}
			}
		}
	}

	/**
	 * Imports uploaded mailbox files into currentFolder. Uploads are saved under a fresh temp
	 * directory named by the current time in milliseconds. Each saved file is passed to
	 * MailService.importFromMozilla, and the temp directory is deleted once every import has
	 * returned.
	 */
	private void importMailFolder() throws Exception {
		String tempDir = "/Temp//" + System.currentTimeMillis();
		BaseServlet.serviceLocator.call("FileSystemService", "mkdirs",
				user, tempDir);
		String[] paths = saveUploads(tempDir);

		getUserAccount();
		int totalCount = 0;
		currentFolder.getIdPath();
		// Each upload is passed both by its saved name and by its full path inside the temp
		// directory. The returned counts are summed for the message: two uploads yielding 12 and
		// 30 report 42 messages imported to 2 folders.
		for (int i = 0; i < paths.length; i++) {
			String pathRoot = paths[i];
			int count = ((Integer) BaseServlet.serviceLocator
					.call("MailService", "importFromMozilla", user,
							new Long(currentFolder.getContent()), pathRoot,
							tempDir + '/' + paths[i])).intValue();
			totalCount += count;
		}

		BaseServlet.serviceLocator.call("FileSystemService", "delete",
				user, tempDir);
		showFormattedInfo("{0} messages imported to {1} folders - the messages will appear in the new folders shortly",
				new Object[] { new Integer(totalCount),
						new Integer(paths.length) });
		// The tree is reloaded before the folder is shown, so the page can list the folders that
		// the import created.
		loadTree(0);
		viewFolder();
	}

	/**
	 * Deletes each alias whose id is among the selected ids. The aliases are listed first because
	 * deleteAlias takes an alias name from getName2, not an id. Selected ids that match no alias
	 * are ignored.
	 */
	private void deleteAliases() throws Exception {
		long[] ids = getSelectedIds();
		Enumeration children = ((ShortcutItem) BaseServlet.serviceLocator
				.call("MailAlias", "listAliases", user)).children();
		while (children.hasMoreElements()) {
			ConfigNode item = (ConfigNode) children.nextElement();
			for (int i = 0; i < ids.length; i++) {
				if (item.getContent() == ids[i]) {
					BaseServlet.serviceLocator.call("MailAlias", "deleteAlias",
							user, item.getName2());
				}
			}
		}

		listAliases();
	}

	/**
	 * Looks the alias up by IDItem only to get the name that deleteAlias needs.
	 */
	private void deleteAlias() throws Exception {
		long id = getRequiredLongParam("IDItem");
		ConfigNode item = (ConfigNode) BaseServlet.serviceLocator.call(
				"MailAlias", "getAlias", user, new Long(id));
		BaseServlet.serviceLocator
				.call("MailAlias", "deleteAlias", user, item.getName2());
		listAliases();
	}

	/**
	 * Builds the alias from the posted name and value and gives it IDItem as its node id, so the
	 * save call carries which alias is meant; then lists the aliases again.
	 */
	private void updateAlias() throws Exception {
		long id = getRequiredLongParam("IDItem");
		String aliasName = getRequiredParam("AliasName");
		String aliasValue = getRequiredParam("AliasValue");
		ConfigNode aliasItem = new ConfigNode(aliasName, aliasValue);
		aliasItem.setNodeId(id);
		BaseServlet.serviceLocator.call("MailAlias", "saveAlias", user,
				aliasItem);
		listAliases();
	}

	/**
	 * IDItem 0 stands for a new alias and shows a blank name/value pair; any other id is loaded
	 * from the MailAlias service.
	 */
	private void editAlias() throws Exception {
		long id = getRequiredLongParam("IDItem");
		ConfigNode item;
		if (id == 0) {
			item = new ConfigNode("", "");
		} else {
			item = (ConfigNode) BaseServlet.serviceLocator.call("MailAlias",
					"getAlias", user, new Long(id));
		}

		((ServletRequest) request).setAttribute("Base_Item", item);
		forward2("/MailAlias.jsp");
	}

	/**
	 * Lists the aliases as children of the node that MailAlias.listAliases returns.
	 */
	private void listAliases() throws Exception {
		ShortcutItem folder = (ShortcutItem) BaseServlet.serviceLocator.call("MailAlias",
				"listAliases", user);
		TreeNode[] objs = folder.getChildren();
		((ServletRequest) request).setAttribute("Base_Folder", folder);
		((ServletRequest) request).setAttribute("Base_Objects", objs);
		forward2("/MailAliases.jsp");
	}

	/**
	 * Moves a filter one step down by raising its priority number, capped at the filter count.
	 * With 5 filters, priority 3 becomes 4, while priority 5 stays and only an info message is
	 * shown. The whole filter list is loaded because its child count gives the cap.
	 */
	private void moveFilterDown() throws Exception {
		long id = getRequiredIntParam("IDFolder");
		MailFilterFolder folder = (MailFilterFolder) BaseServlet.serviceLocator.call("MailService",
				"getMailFilters", user);
		MailFilterGroup oldFilter = (MailFilterGroup) folder.findById(id);
		if (oldFilter == null) {
			throw new ObjectNotFoundException(id);
		}
		int priority = oldFilter.getPriority();
		if (priority < folder.childCount()) {
			oldFilter.setPriority(priority + 1);
			BaseServlet.serviceLocator.call("MailService", "saveMailFilter", user,
					oldFilter);
			showInfo("Filter priority updated");
		} else {
			showInfo("The filter had already the lowest priority");
		}
		listFilters();
	}

	/**
	 * Moves a filter one step up by lowering its priority number, stopping at 1: priority 3
	 * becomes 2, priority 1 stays. Only this filter is saved; the others keep their numbers.
	 */
	private void moveFilterUp() throws Exception {
		long id = getRequiredIntParam("IDFolder");
		MailFilterGroup oldFilter = (MailFilterGroup) BaseServlet.serviceLocator.call("MailService",
				"getMailFilter", user, new Long(id));
		if (oldFilter == null) {
			throw new ObjectNotFoundException(id);
		}
		int priority = oldFilter.getPriority();
		if (priority > 1) {
			oldFilter.setPriority(priority - 1);
			BaseServlet.serviceLocator.call("MailService", "saveMailFilter", user,
					oldFilter);
			showInfo("Filter priority updated");
		} else {
			showInfo("The filter had already the top priority");
		}
		listFilters();
	}

	/**
	 * Deletes one action from the filter in IDFolder and flushes, then shows the filter again,
	 * reading IDFolder a second time.
	 */
	private void deleteFilterAction() throws Exception {
		long idFilter = getRequiredIntParam("IDFolder");
		long id = getRequiredIntParam("IDItem");
		BaseServlet.serviceLocator.call("MailService", "deleteMailFilterAction",
				user, new Long(idFilter), new Long(id));
		BaseServlet.serviceLocator.flush();
		viewFilter();
	}

	/**
	 * Deletes one condition from the filter in IDFolder and flushes, then shows the filter again
	 * through viewFilter.
	 */
	private void deleteFilterMatch() throws Exception {
		long idFilter = getRequiredIntParam("IDFolder");
		long id = getRequiredIntParam("IDItem");
		BaseServlet.serviceLocator.call("MailService", "deleteMailFilterMatch",
				user, new Long(idFilter), new Long(id));
		BaseServlet.serviceLocator.flush();
		viewFilter();
	}

	/**
	 * Deletes all selected filters in one service call, flushes, and shows the list again.
	 */
	private void deleteFilters() throws Exception {
		long[] ids = getSelectedIds();
		BaseServlet.serviceLocator.call("MailService", "deleteMailFilters",
				user, ids);
		BaseServlet.serviceLocator.flush();
		listFilters();
	}

	/**
	 * Deletes the single filter in IDFolder by passing it to deleteMailFilters as a one-element
	 * array.
	 */
	private void deleteFilter() throws Exception {
		long idFilter = getRequiredIntParam("IDFolder");
		BaseServlet.serviceLocator.call("MailService", "deleteMailFilters",
				user, new long[] { idFilter });
		BaseServlet.serviceLocator.flush();
		listFilters();
	}

	/**
	 * Shows one action of a filter. An IDItem that is not among the filter's children raises
	 * ObjectNotFoundException.
	 */
	private void viewFilterAction() throws Exception {
		long idFilter = getRequiredIntParam("IDFolder");
		MailFilterGroup folder = (MailFilterGroup) BaseServlet.serviceLocator.call("MailService",
				"getMailFilter", user, new Long(idFilter));
		long id = getRequiredIntParam("IDItem");
		FolderDescriptor action = (FolderDescriptor) folder.findById(id);
		if (action == null) {
			throw new ObjectNotFoundException(id);
		}

		((ServletRequest) request).setAttribute("Base_Folder", folder);
		((ServletRequest) request).setAttribute("Base_Item", action);
		forward2("/MailFilterAction.jsp");
	}

	/**
	 * Prepares a blank action of type 4 for the action form. It is added to the fetched filter in
	 * memory only; nothing is stored until UpdateFilterAction posts the form.
	 */
	private void composeFilterAction() throws Exception {
		long idFilter = getRequiredIntParam("IDFolder");
		MailFilterGroup folder = (MailFilterGroup) BaseServlet.serviceLocator.call("MailService",
				"getMailFilter", user, new Long(idFilter));
		FolderDescriptor action = new FolderDescriptor(4);
		folder.addChild(action);

		((ServletRequest) request).setAttribute("Base_Folder", folder);
		((ServletRequest) request).setAttribute("Base_Item", action);
		forward2("/MailFilterAction.jsp");
	}

	/**
	 * Shows one condition of a filter. An IDItem that is not among the filter's children raises
	 * ObjectNotFoundException.
	 */
	private void viewFilterMatch() throws Exception {
		long idFilter = getRequiredIntParam("IDFolder");
		MailFilterGroup folder = (MailFilterGroup) BaseServlet.serviceLocator.call("MailService",
				"getMailFilter", user, new Long(idFilter));
		long id = getRequiredIntParam("IDItem");
		RuleMatcher match = (RuleMatcher) folder.findById(id);
		if (match == null) {
			throw new ObjectNotFoundException(id);
		}

		((ServletRequest) request).setAttribute("Base_Folder", folder);
		((ServletRequest) request).setAttribute("Base_Item", match);
		forward2("/MailFilterMatch.jsp");
	}


	/**
	 * Prepares an empty condition with pattern "" and match type 0. Like composeFilterAction, it
	 * is added in memory only and is not saved here.
	 */
	private void composeFilterMatch() throws Exception {
		long idFilter = getRequiredIntParam("IDFolder");
		MailFilterGroup folder = (MailFilterGroup) BaseServlet.serviceLocator.call("MailService",
				"getMailFilter", user, new Long(idFilter));
		RuleMatcher match = new RuleMatcher("", 0);
		folder.addChild(match);

		((ServletRequest) request).setAttribute("Base_Folder", folder);
		((ServletRequest) request).setAttribute("Base_Item", match);
		forward2("/MailFilterMatch.jsp");
	}

	/**
	 * A new filter is shown named "untitled" with no id. It is created only when its form is
	 * posted to updateFilter with IDFolder 0.
	 */
	private void composeFilter() throws Exception {
		MailFilterGroup folder = new MailFilterGroup("untitled");
		((ServletRequest) request).setAttribute("Base_Folder", folder);
		forward2("/MailFilter.jsp");
	}

	/**
	 * Applies the posted action to the filter in IDFolder, passing false as the getParam flag,
	 * then shows the group that the save returned.
	 */
	private void updateFilterAction() throws Exception {
		long idFilter = getRequiredIntParam("IDFolder");
		MailFilterGroup folder = (MailFilterGroup) BaseServlet.serviceLocator.call("MailService",
				"getMailFilter", user, new Long(idFilter));
		folder = applyFilterAction(folder, false);
		showInfo("Filter conditions updated");
		showFilter(folder);
	}

	/**
	 * Applies the posted condition to the filter in IDFolder, passing false as the getParam flag,
	 * then shows the group that the save returned.
	 */
	private void updateFilterMatch() throws Exception {
		long idFilter = getRequiredIntParam("IDFolder");
		MailFilterGroup folder = (MailFilterGroup) BaseServlet.serviceLocator.call("MailService",
				"getMailFilter", user, new Long(idFilter));
		folder = applyFilterMatch(folder, false);
		showInfo("Filter conditions updated");
		showFilter(folder);
	}

	/**
	 * Adds or updates one condition and saves it. With IDItem 0, a condition is built only when
	 * FilterMatchText is present; ignoreError is passed to getParam for that lookup. A non-zero
	 * IDItem must name an existing condition, whose pattern and type are overwritten. The method
	 * returns the group from saveMailFilterMatch, or the argument unchanged when nothing was
	 * saved.
	 */
	private MailFilterGroup applyFilterMatch(MailFilterGroup folder,
			boolean ignoreError) throws Exception {
		long id = getIntParam("IDItem", false);
		RuleMatcher match = null;
		if (id == 0) {
			String text = getParam("FilterMatchText", ignoreError);
			if (text != null) {
				match = new RuleMatcher(text,
						getRequiredIntParam("FilterMatchType"));
				folder.addChild(match);
			}
		} else {
			match = (RuleMatcher) folder.findById(id);
			if (match == null) {
				throw new ObjectNotFoundException(id);
			}
			match.setPattern(getRequiredParam("FilterMatchText"));
			match.setMatchType(getRequiredIntParam("FilterMatchType"));
		}

		if (match != null) {
			folder = (MailFilterGroup) BaseServlet.serviceLocator.call("MailService",
					"saveMailFilterMatch", user, new Long(folder.getContent()),
					match);
		}
		return folder;
	}

	/**
	 * Works like applyFilterMatch, but for actions. With IDItem 0, an empty or absent FilterAction
	 * adds nothing; otherwise the text is parsed as the action type, so a non-numeric value throws
	 * NumberFormatException. Before saving, the checked destination becomes the action's title.
	 * Type 10 also takes an optional FilterActionParam1 as address and a required
	 * FilterActionParam2 as path.
	 */
	private MailFilterGroup applyFilterAction(MailFilterGroup folder,
			boolean ignoreError) throws Exception {
		long id = getIntParam("IDItem", false);
		FolderDescriptor action = null;
		if (id == 0) {
			String text = getParam("FilterAction", ignoreError);
			if (text != null && text.length() > 0) {
				int type = Integer.parseInt(text);
				action = new FolderDescriptor(type);
				folder.addChild(action);
			}
		} else {
			action = (FolderDescriptor) folder.findById(id);
			if (action == null) {
				throw new ObjectNotFoundException(id);
			}
			action.setType(getRequiredIntParam("FilterAction"));
		}

		if (action != null) {
			String title = validateFilterDestination(action.getType());
			action.setTitle(title);
			if (action.getType() == 10) {
				action.setAddress(getParam("FilterActionParam1", false));
				action.setPath(getRequiredParam("FilterActionParam2"));
			}
			folder = (MailFilterGroup) BaseServlet.serviceLocator
					.call("MailService", "saveMailFilterAction", user, new Long(
							folder.getContent()), action);
		}
		return folder;
	}

	/**
	 * Returns the required FilterDestination for types 1, 2, 5, 6, 7, 8 and 9, and "" for every
	 * other type, which read no destination parameter at all.
	 */
	private String validateFilterDestination(int type) throws Exception {
		String destination;
		// only these action types take a destination
		if (type == 9 || type == 2 || type == 1 || type == 6 || type == 5
				|| type == 8 || type == 7) {
			destination = getRequiredParam("FilterDestination");
			String locale = getLocale();

			// Types 1 and 2 may not target the drafts or sent folder; both are compared by their
			// names in the user's locale. Types 5 and 6 need a board, found through list 2, that
			// the user can post to. Types 7, 8 and 9 accept any destination.
			switch (type) {
			case 1:
			case 2:
				if (destination.equals(Messages.lookupOrDefault(
						locale, "mailfolder", "drafts"))
						|| destination.equals(Messages.lookupOrDefault(locale,
								"mailfolder", "sent"))) {
					throw new LocalizedException(
							"You cannot move / copy incoming messages to the 'out' or 'sent' folder");
				}
				break;

			case 5:
			case 6:
				MessageBoardCollection collection = (MessageBoardCollection)
						((MessageBoardFolder) getList(2)).addBoard(destination, false, locale);
				if (collection == null) {
					throw new ObjectNotFoundException(0L,
							"Destination message board not found");
				}
				if (!collection.canPost()) {
					throw new LocalizedException("Operation not authorized");
				}
				break;

			default:
				break;
			}
		} else {
			destination = "";
		}
		return destination;
	}

	/**
	 * Creates a filter when IDFolder is 0, or renames an existing one. The group is saved first,
	 * so a new filter has an id, and the posted condition and action are then applied to that
	 * saved group. A new filter is shown afterwards so its rules can be completed; an updated one
	 * returns to the list.
	 */
	private void updateFilter() throws Exception {
		long id = getRequiredIntParam("IDFolder");
		MailFilterGroup folder;
		if (id == 0) {
			folder = new MailFilterGroup(getRequiredParam("FilterName"));
		} else {
			folder = (MailFilterGroup) BaseServlet.serviceLocator.call("MailService",
					"getMailFilter", user, new Long(id));
			folder.setName(getRequiredParam("FilterName"));
		}
		folder.setEnabled(getBooleanParam("FilterStopProcessing"));
		folder = (MailFilterGroup) BaseServlet.serviceLocator.call("MailService",
				"saveMailFilter", user, folder);
		// For a new filter the getParam flag is true; for an existing one it is false.
		folder = applyFilterMatch(folder, id == 0);
		folder = applyFilterAction(folder, id == 0);
		if (id == 0) {
			showInfo("Filter created");
			showFilter(folder);
		} else {
			showInfo("Filter updated");
			listFilters();
		}
	}

	/**
	 * Splits the filter's children into conditions (RuleMatcher) and actions (FolderDescriptor)
	 * for the page. Any other child type throws, so a filter may hold only these two kinds.
	 */
	private void showFilter(MailFilterGroup folder) throws Exception {
		ArrayList matchList = new ArrayList();
		ArrayList actionList = new ArrayList();

		Enumeration children = folder.children();
		while (children.hasMoreElements()) {
			TreeNode obj = (TreeNode) children.nextElement();
			if (obj instanceof FolderDescriptor) {
				actionList.add(obj);
			} else if (obj instanceof RuleMatcher) {
				matchList.add(obj);
			} else {
				throw new Exception("unexpected: " + obj.getClass().getName());
			}
		}

		TreeNode[] matches = (TreeNode[]) matchList
				.toArray(new TreeNode[matchList.size()]);
		TreeNode[] actions = (TreeNode[]) actionList
				.toArray(new TreeNode[actionList.size()]);

		((ServletRequest) request).setAttribute("Base_Folder", folder);
		((ServletRequest) request).setAttribute("matches", matches);
		((ServletRequest) request).setAttribute("actions", actions);
		forward2("/MailFilter.jsp");
	}

	/**
	 * Loads the filter in IDFolder and shows it. The delete handlers for conditions and actions
	 * also use this as their redisplay step.
	 */
	private void viewFilter() throws Exception {
		long id = getRequiredIntParam("IDFolder");
		MailFilterGroup folder = (MailFilterGroup) BaseServlet.serviceLocator
				.call("MailService", "getMailFilter", user, new Long(id));
		showFilter(folder);
	}

	/**
	 * Lists all filters in the order sortedChildren gives.
	 */
	private void listFilters() throws Exception {
		MailFilterFolder folder = (MailFilterFolder) BaseServlet.serviceLocator.call("MailService",
				"getMailFilters", user);
		TreeNode[] items = folder.sortedChildren();
		((ServletRequest) request).setAttribute("Base_Folder", folder);
		((ServletRequest) request).setAttribute("Base_Objects", items);
		forward2("/MailFilters.jsp");
	}

	/**
	 * Runs a search over the selected folders. A transient folder titled "Search results" takes
	 * IDFolder as its id and the root as its parent. Its pager is cached under that id, so later
	 * requests for the id resolve to search mode.
	 */
	private void search() throws Exception {
		MailFolder folder = new MailFolder("Search results");
		folder.setParent(getList(0));
		folder.setNodeId(getRequiredLongParam("IDFolder"));
		setupSearchResults(folder);

		TreeNode[] objects = blockNav.getItems();
		((ServletRequest) request).setAttribute("Base_Folder", folder);
		((ServletRequest) request).setAttribute("Base_Objects", objects);
		((ServletRequest) request).setAttribute("Base_RepeatAction", "ViewFolder");
		forward2("/MailSearch.jsp");
	}

	/**
	 * Every selected id must name a folder found under the root, or ObjectNotFoundException is
	 * thrown. The criteria group the From, To, Subject and Body fields and two date fields. The
	 * results pager loads the requested page and is cached under the search folder's id.
	 */
	private void setupSearchResults(MailFolder folder) throws Exception {
		long[] ids = parseSelectedIds(false);
		MailFolderNode parent = (MailFolderNode) getList(0);
		MailFolder[] folders = new MailFolder[ids.length];
		for (int i = 0; i < folders.length; i++) {
			folders[i] = (MailFolder) parent.findById(ids[i]);
			if (folders[i] == null) {
				throw new ObjectNotFoundException(ids[i]);
			}
		}
		ObjectGroup xname = new ObjectGroup(createItemRef("From", "MatchFrom"),
				createItemRef("To", "MatchTo"), createItemRef("Subject",
						"MatchSubject"), createItemRef("Body", "MatchBody"),
				loadWorkItemRef("SearchDate1", "MatchDate1"),
				loadWorkItemRef("SearchDate2", "MatchDate2"));
		blockNav = new MailSearchResults(this, BaseServlet.serviceLocator,
				user, folder, folders, xname);

		// With no SortField, the page is told to show date descending by default; the null value
		// is still passed to loadSortedBlock.
		String sortField = getParam("SortField", false);
		if (sortField == null) {
			((ServletRequest) request).setAttribute("Base_DefautSortField", "date");
			((ServletRequest) request).setAttribute("Base_DefautSortDir", "desc");
		}
		String sortDir = getParam("SortDir", false);
		int blockSize = getIntParam("BlockSize", false);
		int blockStart = getIntParam("BlockStart", false);
		blockNav.loadSortedBlock(sortDir, sortField, blockStart, blockSize);
		putCachedNumber("Base_BlockNav_Cache", folder.getContent(), blockNav);
	}

	/**
	 * Saves the compose form as a draft. An error from reading the form is rethrown inside the
	 * try, so it redisplays the compose page with what was entered, just as a service error does.
	 * Id 0 creates a new mail in drafts; any other id updates that mail.
	 */
	private void saveDraft() throws Exception {
		ContactResult contacts = readComposeForm(false);

		MailMessage email = contacts.blockNav;
		try {
			if (contacts.error != null) {
				throw contacts.error;
			}
			email.draft = true;
			boolean isNewDraft = email.getContent() == 0;
			if (isNewDraft) {
				email = (MailMessage) BaseServlet.serviceLocator.call("MailService",
						"saveNewMail", user, email, "drafts");
			} else {
				email = (MailMessage) BaseServlet.serviceLocator.call("MailService",
						"saveMail", user, new Long(email.getContent()),
						email);
			}
			BaseServlet.serviceLocator.flush();
			// The tree is reloaded before the count is raised, so the increment lands on the
			// drafts folder object of the fresh tree. Only a new draft adds to the count.
			loadTree(0);
			MailFolder drafts = getSystemFolder("drafts");
			if (isNewDraft) {
				drafts.totalCount++;
			}
			// The temporary attachment set named by AttachmentsKey is released only after the
			// draft is stored; on an error it stays for the redisplayed form.
			getAttachments().removeTemp(
					getParam("AttachmentsKey", false));
			showInfo("Email draft saved");
			viewFolder();
		} catch (Exception ex) {
			((ServletRequest) request).setAttribute("Base_Item", email);
			handleErrorPage(ex, "/MailCompose.jsp");
		}
	}

	/**
	 * Sends a stored draft by id. The encoding comes from the Encoding parameter or, when that is
	 * absent, from the mail_defaultencoding setting.
	 */
	private void sendDraft() throws Exception {
		long id = getRequiredLongParam("IDItem");
		String encoding = getParam("Encoding", false);
		if (encoding == null) {
			encoding = getSetting("mail_defaultencoding");
		}

		BaseServlet.serviceLocator.call("MailService", "sendMail", user, new Long(id), null,
				encoding);
		BaseServlet.serviceLocator.flush();
		MailFolder sent = getSystemFolder("sent");
		sent.totalCount++;
		showInfo("Email sent");
		viewFolder();
	}

	/**
	 * Sends the compose form. A form error is rethrown inside the try, so the compose page comes
	 * back with the entered message. Id 0 goes to sendNewMail together with the sent folder's id;
	 * any other id goes to sendMail. Both use the chosen encoding.
	 */
	private void sendMessage() throws Exception {
		boolean allowEmptyBccAddresses = true;
		ContactResult contact = readComposeForm(allowEmptyBccAddresses);

		TreeNode email = contact.blockNav;
		try {
			if (contact.error != null) {
				throw contact.error;
			}

			MailFolder sent = getSystemFolder("sent");
			String encoding = getParam("Encoding", false);
			if (encoding == null) {
				encoding = getSetting("mail_defaultencoding");
			}

			if (email.getContent() == 0) {
				email = (MailMessage) BaseServlet.serviceLocator.call("MailService",
						"sendNewMail", user, email, new Long(sent.getContent()),
						encoding);
			} else {
				email = (MailMessage) BaseServlet.serviceLocator.call("MailService",
						"sendMail", user, new Long(email.getContent()), email, encoding);
			}
			BaseServlet.serviceLocator.flush();
			// The sent folder's count is raised in memory after the flush, without reloading the
			// tree.
			sent.totalCount++;

			// The temporary attachment files for this form are released only on success; the error
			// path keeps them for the redisplayed form.
			getAttachments().removeTemp(
					getParam("AttachmentsKey", false));
			showInfo("Email sent");

			viewFolder();
		} catch (Exception ex) {
			((ServletRequest) request).setAttribute("Base_Item", email);
			handleErrorPage(ex, "/MailCompose.jsp");
		}
	}

	/**
	 * Builds a MailMessage from the compose form, taking its attachments from the temporary set
	 * under AttachmentsKey. Exceptions are caught and stored in error, not thrown, so the caller
	 * always gets the partly filled message to redisplay. allowEmptyBcc is the getParam flag of
	 * the last lookup, which runs after the attachments are attached.
	 */
	private ContactResult readComposeForm(boolean allowEmptyBcc) {
		ContactResult combo = new ContactResult(this, null);
		MailMessage email = new MailMessage();
		combo.blockNav = email;

		try {
			email.encoding = getParam("Body", false);
			email.subject = nonNullTrim(getParam("Subject", false));
			email.ccAddresses = nonNullTrim(getParam("Cc", false));
			email.toAddresses = nonNullTrim(getParam("Bcc", false));
			email.setNodeId(getLongParam("IDItem", false));
			email.setAttachments(getAttachments().getFiles(
					getParam("AttachmentsKey", false)));

			email.bccAddresses = nonNullTrim(getParam("To", allowEmptyBcc));
		} catch (Exception ex) {
			combo.error = ex;
		}
		return combo;
	}

	/**
	 * Marks the selected messages unread, then reloads the tree so folder counts are read again;
	 * the message counts the selected ids.
	 */
	private void markGroupUnread() throws Exception {
		long[] ids = getSelectedIds();
		BaseServlet.serviceLocator.call("MailService", "markAsUnread", user, ids);
		BaseServlet.serviceLocator.flush();
		loadTree(0);
		showMessageWithNumber("{0} emails marked as unread", ids.length);
		viewFolder();
	}

	/**
	 * Marks the selected messages read, then reloads the tree; the message reports the number of
	 * selected ids.
	 */
	private void markGroupRead() throws Exception {
		long[] ids = getSelectedIds();
		BaseServlet.serviceLocator.call("MailService", "markAsRead", user, ids);
		BaseServlet.serviceLocator.flush();
		loadTree(0);
		showMessageWithNumber("{0} emails marked as read", ids.length);
		viewFolder();
	}

	/**
	 * Removes messages of the current pager. Each id is fetched from blockNav first, and the
	 * number of messages whose draft flag is false is subtracted from the current folder's count.
	 * With spam set and the learn_antispam feature, the spam filter learns from the ids before
	 * they go.
	 */
	private void deleteMessages(long[] ids, boolean spam) throws Exception {
		boolean removed = false;
		int unreadCount = 0;
		for (int i = 0; i < ids.length; i++) {
			MailMessage message = (MailMessage) blockNav.getItem(
					ids[i], true);
			if (!message.draft) {
				unreadCount++;
			}
		}

		currentFolder.addCount(-unreadCount);

		if (spam && getUserAccount().hasFeature("learn_antispam")) {
			BaseServlet.serviceLocator.call("MailService", "learnSpam", user, ids);
			showMessageWithNumber("{0} emails deleted, spam filter updated", ids.length);
		} else {
			showMessageWithNumber("{0} emails deleted", ids.length);
		}

		// mail can be moved to the "deleted" folder
		if ((!currentFolder.isSubscribed() ||
				!currentFolder.getName2().equals("deleted")) &&
				trashAutoDeletePeriod() >= 0) {
			// Only a root-level folder named "deleted" is the target. From "in" with a trash
			// period of 7, messages are moved there and marked read. From the subscribed "deleted"
			// folder itself, or with a negative period, they skip this branch.
			TreeNode dest = (MailFolder) getList(0).getChildByName(
					"deleted");
			if (dest == null) {
				LeveledLogger.getInstance().log(0,
						"MailServlet: could not find mail folder: deleted");
			} else {
				BaseServlet.serviceLocator.call("MailService", "move", user, ids, new Long(
						dest.getContent()));
				BaseServlet.serviceLocator.call("MailService", "markAsRead", user, ids, Boolean.TRUE);
				removed = true;
			}
		}

		// Reached when nothing was moved: the trash period is negative, the messages are in the
		// deleted folder, or no deleted folder exists. The messages are then deleted outright.
		if (!removed) {
			BaseServlet.serviceLocator.call("MailService", "delete", user, ids);
		}

		BaseServlet.serviceLocator.flush();
		// Counts were adjusted in memory above, so the tree is only marked changed, not reloaded.
		markTreeChanged();

		viewFolder();
	}

	/**
	 * Applies deleteMessages to the checked ids; spam decides whether the spam filter learns from
	 * them.
	 */
	private void deleteSelected(boolean spam) throws Exception {
		long[] ids = getSelectedIds();
		deleteMessages(ids, spam);
	}

	/**
	 * Deletes the selected folders, reloads the tree and returns to the tree view, because the
	 * current folder may be among those removed.
	 */
	private void deleteFolders() throws Exception {
		long[] ids = getSelectedIds();
		BaseServlet.serviceLocator.call("MailService", "deleteFolders", user, ids);
		BaseServlet.serviceLocator.flush();
		loadTree(0);
		showMessageWithNumber("{0} item(s) deleted", ids.length);
		viewBase();
	}

	/**
	 * Moves the selected folders under IDFolderDest, reloads the tree and shows the tree view.
	 */
	private void moveFolders() throws Exception {
		long folderId = getRequiredLongParam("IDFolderDest");
		long[] ids = getSelectedIds();
		BaseServlet.serviceLocator.call("MailService", "moveFolders", user, ids, new Long(
				folderId));
		BaseServlet.serviceLocator.flush();
		loadTree(0);
		showMessageWithNumber("{0} item(s) moved", ids.length);
		viewBase();
	}

	private void deleteGroup() throws Exception {
		deleteSelected(false);
	}

	/**
	 * Moves the selected messages to IDFolderDest. The tree is reloaded because both folders'
	 * counts change.
	 */
	private void moveGroup() throws Exception {
		long folderId = getRequiredLongParam("IDFolderDest");
		long[] ids = getSelectedIds();
		BaseServlet.serviceLocator.call("MailService", "move", user, ids, new Long(
				folderId));
		BaseServlet.serviceLocator.flush();
		loadTree(0);
		showMessageWithNumber("{0} emails moved", ids.length);
		viewFolder();
	}

	/**
	 * Reverses a spam verdict for the current message. The spam filter learns it as ham when the
	 * feature is on, the sender is whitelisted when possible, and the message goes back to the
	 * root-level "in" folder marked unread.
	 */
	private void markNotSpam() throws Exception {
		MailMessage em = getCurrentMessage();
		long[] ids = new long[] { em.getContent() };
		if(getUserAccount().hasFeature("learn_antispam") ) {
			BaseServlet.serviceLocator.call("MailService", "learnHam", user, ids);
		}

		//add user to whitelist
		boolean whitelisted = false;
		// A sender address that cannot be parsed only skips the whitelist step; the move still
		// runs, and the message then omits the whitelist note.
		try {
			InternetAddress address = new InternetAddress(em.senderAddress);
			WhiteListEntry wle = new WhiteListEntry(address.getAddress());
			BaseServlet.serviceLocator.call("WhiteList", "addAddress", user, wle);
			whitelisted = true;
		} catch (AddressException e) {
		}


		MailFolder dest = (MailFolder) getList(0).getChildByName("in");
		BaseServlet.serviceLocator.call("MailService", "move", user, ids, new Long(
				dest.getContent()));
		BaseServlet.serviceLocator.call("MailService", "markAsUnread", user, ids);
		BaseServlet.serviceLocator.flush();
		// The in folder gains one in memory; the tree is marked changed instead of reloaded.
		dest.addCount(1);
		markTreeChanged();
		if (whitelisted) {
			showFormattedMessage("Email moved to '{0}', sender added to whitelist", dest.getFullPath());
		} else {
			showFormattedMessage("Email moved to '{0}'", dest.getFullPath());
		}
		viewFolder();
	}

	/**
	 * Deletes the single message in IDItem as spam.
	 */
	private void markSpam() throws Exception {
		deleteItem(true);
	}

	/**
	 * Deletes the checked messages as spam.
	 */
	private void markGroupSpam() throws Exception {
		deleteSelected(true);
	}

	/**
	 * Empties currentFolder in one service call and reports the deleted count that the service
	 * returns.
	 */
	private void emptyFolder() throws Exception {
		int totalDeleted = ((Integer) BaseServlet.serviceLocator.call("MailService",
				"emptyFolder", user, new Long(currentFolder.getContent())))
				.intValue();
		showMessageWithNumber("{0} item(s) deleted", totalDeleted);
		BaseServlet.serviceLocator.flush();
		viewFolder();
	}

	/**
	 * Wraps the IDItem message in a one-element array for deleteMessages.
	 */
	private void deleteItem(boolean spam) throws Exception {
		long id = getRequiredLongParam("IDItem");
		deleteMessages(new long[] { id }, spam);
	}

	/**
	 * Reads the trash period from the user setting, then from configuration, else "7". A value
	 * that fails to parse is logged and replaced by 14. deleteMessages uses only its sign: a
	 * negative value turns off moving mail to the deleted folder.
	 */
	private int trashAutoDeletePeriod() throws Exception {
		String value = getSettingWithDefault("mail_trashautodeleteperiod",
				"Mail.RemoveDeletedMailsAfterDays", "7");
		int param;
		try {
			param = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			LeveledLogger
					.getInstance()
					.log(
							0,
							"MailServlet: invalid format (number expected) for user preference mail.trashautodeleteperiod "
									+ ", or configuration setting Mail.RemoveDeletedMailsAfterDays : "
									+ value + " - Using default value of 14");
			param = 14;
		}
		return param;
	}

	/**
	 * Deletes the single message in IDItem without spam learning.
	 */
	private void delete() throws Exception {
		deleteItem(false);
	}

	/**
	 * Builds a forward for the compose page. The subject always gets "FW: " in front, so "FW: x"
	 * becomes "FW: FW: x". The body starts with a separator and quotes the original's header lines
	 * and text. The original's attachments are copied into a temporary set the form can send.
	 */
	private void forward() throws Exception {
		long id = getRequiredLongParam("IDItem");
		MailMessage original = (MailMessage) BaseServlet.serviceLocator.call(
				"MailService", "getMessage", user, new Long(id));

		MailMessage clone = new MailMessage();
		clone.subject = "FW: " + original.subject;
		clone.encoding = "\n\n----------------------------------------\n"
				+ "From: " + original.senderAddress + "\nTo: "
				+ original.bccAddresses + "\nSent: "
				+ new Date(original.date) + "\nSubject: "
				+ original.subject + '\n' + original.encoding;
		// Gives the fetched message a parent before copyAttachments, which passes em.getIdPath()
		// to the attachment service.
		original.setParent(currentFolder);
		copyAttachments(original);
		((ServletRequest) request).setAttribute("Base_Item", clone);
		((ServletRequest) request).setAttribute("Mail_IsForward", Boolean.TRUE);
		forward2("/MailCompose.jsp");
	}

	/**
	 * Builds a reply addressed to the original sender, with the original quoted below a separator
	 * and the signature, if any, placed above the quote. No attachments are copied.
	 */
	private void reply(String action) throws Exception {
		long id = getRequiredLongParam("IDItem");
		MailMessage original = (MailMessage) BaseServlet.serviceLocator.call(
				"MailService", "getMessage", user, new Long(id));

		MailMessage clone = new MailMessage();
		clone.subject = prefixReplySubject(original.subject);
		clone.bccAddresses = original.senderAddress;
		// Reply-all adds the original's address lists through MailServlet2.appendAddresses, also
		// passing the session's Base_Email. The session attribute must exist for this branch.
		if (action.equals("ReplyAll")) {
			String list = MailServlet2.appendAddresses(context, "",
					original.bccAddresses, (String) requireSessionAttribute("Base_Email"));
			clone.ccAddresses = MailServlet2.appendAddresses(context, list,
					original.ccAddresses, (String) requireSessionAttribute("Base_Email"));
		}
		clone.encoding = "\n\n-----------------------------------------\n"
				+ "Original Message:\n" + "From: " + original.senderAddress
				+ "\nTo: " + original.bccAddresses + "\nSent: "
				+ new Date(original.date) + "\nSubject: "
				+ original.subject + '\n' + original.encoding;

		String signature = getSignature();
		if (signature != null) {
			clone.encoding = "\n\n" + signature + clone.encoding;
		}

		((ServletRequest) request).setAttribute("Base_Item", clone);
		((ServletRequest) request).setAttribute("Mail_IsReply", Boolean.TRUE);

		forward2("/MailCompose.jsp");
	}

	/**
	 * Adds "Re: " unless the subject already starts with exactly that: "Hello" gives "Re: Hello",
	 * "Re: Hello" stays the same, and "RE: Hello" gives "Re: RE: Hello".
	 */
	private String prefixReplySubject(String subject) {
		if (subject.startsWith("Re: ")) {
			return subject;
		}
		return "Re: " + subject;
	}

	/**
	 * Creates an external account when IDEmailAccount is 0, named userName@serverName from the
	 * form, or loads the existing one. It copies the posted settings, stores the account, flushes,
	 * and checks the stored account at once.
	 */
	private void saveEmailAccount() throws Exception {
		long id = getRequiredLongParam("IDEmailAccount");
		ExternalAccount externalAccountItem;
		if (id == 0) {
			StringBuffer userName = new StringBuffer(
					getRequiredParam("userName")).append("@").append(
					getRequiredParam("serverName"));
			externalAccountItem = new ExternalAccount(userName.toString());
		} else {
			externalAccountItem = (ExternalAccount) BaseServlet.serviceLocator
					.call("ExternalMailService", "getAccount", user,
							new Long(id));
		}

		externalAccountItem.setFolder(getRequiredParam("serverName"));
		externalAccountItem.setUsername(getRequiredParam("userName"));
		externalAccountItem.setPassword(getRequiredParam("password"));
		externalAccountItem.setPort(getRequiredIntParam("port"));

		String toFolderIdx = getRequiredParam("toFolder");
		MailFolderNode root = (MailFolderNode) getList(0);

		// The target folder path is created at the top level, under parent id 0, when the service
		// finds no folder for it.
		if (BaseServlet.serviceLocator.call(
				"MailService", "getFolderFromPath", user, toFolderIdx) == null) {
			BaseServlet.serviceLocator.call("MailService",
					"makeNewFolder", user, new Long(0L), toFolderIdx);
		}
		externalAccountItem.setHost(toFolderIdx);
		externalAccountItem.setLeaveOnServer(getBooleanParam("leaveOnServer"));
		externalAccountItem.setEnabled(getBooleanParam("newMessagesOnly"));
		externalAccountItem.setUseSsl(getBooleanParam("asDaemon"));

		TreeNode stored;
		if (id == 0) {
			stored = (ExternalAccount) BaseServlet.serviceLocator.call(
					"ExternalMailService", "addAccount", user, externalAccountItem);
		} else {
			stored = (ExternalAccount) BaseServlet.serviceLocator.call(
					"ExternalMailService", "updateAccount", user, externalAccountItem);
		}
		BaseServlet.serviceLocator.flush();

		// The check uses the id of the stored account, so a newly added account is checked by its
		// new id.
		checkEmailAccount(stored.getContent());
	}

	/**
	 * Deletes one account through the bulk deleteAccounts call, then shows the list.
	 */
	private void deleteEmailAccount() throws Exception {
		long id = getRequiredLongParam("IDEmailAccount");
		BaseServlet.serviceLocator.call("ExternalMailService", "deleteAccounts", user,
				new long[] { id });
		BaseServlet.serviceLocator.flush();
		showInfo("Mail account deleted");
		viewExternalAccounts();
	}

	/**
	 * Loads the account in IDEmailAccount for the edit form.
	 */
	private void editEmailAccount() throws Exception {
		long id = getRequiredLongParam("IDEmailAccount");
		ExternalAccount externalAccountItem = (ExternalAccount) BaseServlet.serviceLocator
				.call("ExternalMailService", "getAccount", user, new Long(id));
		((ServletRequest) request).setAttribute("Base_Item", externalAccountItem);
		forward2("/MailExternalAccountEdit.jsp");
	}

	/**
	 * A blank account with id 0, so posting its form makes saveEmailAccount create a new account.
	 */
	private void newEmailAccount() throws Exception {
		TreeNode externalAccountItem = new ExternalAccount("New");
		externalAccountItem.setNodeId(0);
		((ServletRequest) request).setAttribute("Base_Item", externalAccountItem);
		forward2("/MailExternalAccountEdit.jsp");
	}

	/**
	 * Checks one account and reports only the first LogEntry: its level is shown as the message
	 * count, and a non-null message is shown as an error. The account is then fetched again for
	 * the page.
	 */
	private void checkEmailAccount(long id) throws Exception {
		long[] externalAccounts = new long[1];
		externalAccounts[0] = id;
		LogEntry[] result = (LogEntry[]) BaseServlet.serviceLocator.call("ExternalMailService",
				"checkAccounts", user, externalAccounts);
		((ServletRequest) request).setAttribute("Mail_EmailAccountsCheckNumMessages",
				new Integer(result[0].level));
		((ServletRequest) request).setAttribute("Mail_EmailAccountsCheckHasException",
				new Boolean(result[0].message != null));
		((ServletRequest) request).setAttribute("Mail_EmailAccountsCheckExceptionMessage",
				result[0].message);

		ExternalAccount externalAccountItem = (ExternalAccount) BaseServlet.serviceLocator
				.call("ExternalMailService", "getAccount", user, new Long(id));

		((ServletRequest) request).setAttribute("Base_Item", externalAccountItem);

		// After the flush, the mail tree (0) and tree 2 are both reloaded before the account list
		// is shown.
		BaseServlet.serviceLocator.flush();
		loadTree(0);
		loadTree(2);
		viewExternalAccounts();
	}

	/**
	 * Checks the account in IDEmailAccount on request.
	 */
	private void checkEmailAccountAction() throws Exception {
		long id = getRequiredLongParam("IDEmailAccount");
		checkEmailAccount(id);
	}

	/**
	 * Opens a new message with id 0, prefilled from optional To, Subject and Body parameters. A
	 * non-empty signature goes after the body with a blank line, or alone when there is no body.
	 */
	private void compose() throws Exception {
		String to = getParam("To", false);
		String subject = getParam("Subject", false);
		String body = getParam("Body", false);
		MailMessage em = new MailMessage();
		em.setNodeId(0);
		if (to != null) {
			em.bccAddresses = to;
		}
		if (subject != null) {
			em.subject = subject;
		}
		if (body != null) {
			em.encoding = body;
		}
		String signature = getSignature();
		if (signature != null) {
			if (em.encoding == null) {
				em.encoding = "\n\n" + signature;
			} else {
				em.encoding = em.encoding + "\n\n" + signature;
			}
		}
		((ServletRequest) request).setAttribute("Base_Item", em);
		forward2("/MailCompose.jsp");
	}

	/**
	 * Stores an attachment of the shown message, then shows the message again.
	 */
	private void saveInAttachment() throws Exception {
		importAttachment();
		viewItem();
	}

	/**
	 * Copies the draft's attachments into a temporary set, then opens it in the compose page.
	 */
	private void editDraft() throws Exception {
		copyAttachments(getCurrentMessage());
		showMessage("/MailCompose.jsp");
	}

	/**
	 * Runs only when partCount is above 0. Each stored attachment is copied into a new temp
	 * directory and registered in the temporary set under a new key. That key goes on the request
	 * as AttachmentsKey, so the compose form can post it back to readComposeForm.
	 */
	private void copyAttachments(MailMessage em) throws Exception {
		if (em.partCount > 0) {
			Attachment2[] attachments = (Attachment2[]) BaseServlet.serviceLocator
					.call("MailService", "getMessageAttachments", user, new Long(em
							.getContent()));
			if (attachments != null) {
				// The key is "a" followed by the current time in hex; a time of 255 ms gives
				// "aff".
				String key = "a" + Long.toHexString(System.currentTimeMillis());
				String tempDir = "/Temp//" + key;
				BaseServlet.serviceLocator.call("FileSystemService", "mkdirs",
						user, tempDir);

				String parent = tempDir + '/';
				TempAttachments files = getAttachments();
				Hashtable all = getAttachments().getOrCreate(key);
				UserAccount folder = getUserAccount();

				TreeNode node = new TextNode("tmp");
				node.setNodeId(1);

				for (int i = 0; i < attachments.length; i++) {
					Attachment2 a = attachments[i];
					String name = a.name;
					// uniqueName makes the file name unique within this key's table, so two
					// attachments both named "a.txt" do not overwrite each other.
					String path = parent
							+ files.uniqueName(all, name, true);
					FileItem file;
					// NonDeskContact attachments are streamed from readAttachment into a .vcf file
					// in 256-byte chunks. The finally block closes whichever streams were opened.
					if (a instanceof NonDeskContact) {
						path += ".vcf";
						InputStream in = null;
						OutputStream out = null;
						try {
							in = (InputStream) BaseServlet.serviceLocator
									.call("AttachmentService",
											"readAttachment", user, em.getIdPath(),
											new Long(a.id),
											MailServlet2.getZero());
							out = BaseServlet.serviceLocator.getResourceStore()
									.openOutputStream(folder, path);
							StreamCopier.copyBytes(in, out, 256);
						} finally {
							if (in != null) {
								in.close();
							}
							if (out != null) {
								out.close();
							}
						}
						file = (FileItem) BaseServlet.serviceLocator
								.getResourceStore().getFileInfo(folder, path);
					} else {
						file = (FileItem) BaseServlet.serviceLocator.call(
								"AttachmentService", "importAttachment", user,
								em.getIdPath(), new Long(attachments[i].id), path,
								MailServlet2.getZero());
					}
					file.setPath(path);
					node.addChild(file);
					// Entries are replaced by ones pointing at the local copy. A contact keeps the
					// original name rather than the .vcf file name, and the entry is stored under
					// that name.
					if (a instanceof NonDeskContact) {
						NonDeskContact c = new NonDeskContact(file);
						c.name = name;
						a = c;
					} else {
						a = new LocalAttachment(file);
					}
					all.put(a.name, a);
				}
				((ServletRequest) request).setAttribute("AttachmentsKey", key);
			}
		}
	}

	/**
	 * Finds the IDItem message in the pager cached for currentFolder, not in the blockNav field.
	 * When the message is not in the loaded block, the pager loads it and looks again; the result
	 * can still be null.
	 */
	private MailMessage getCurrentMessage() throws Exception {
		long id = getRequiredLongParam("IDItem");
		MailPager blockNav = (MailPager) getCachedNumber(
				"Base_BlockNav_Cache", currentFolder.getContent());
		MailMessage em = (MailMessage) blockNav.findItem(id);
		if (em == null) {
			blockNav.ensureLoaded(id);
			em = (MailMessage) blockNav.findItem(id);
		}
		return em;
	}

	private void viewItem() throws Exception {
		showMessage("/MailView.jsp");
	}

	/**
	 * Prepares a message for a page. HTML is fetched only when the read flag is set. The plain
	 * body is fetched only when there is no HTML and no body yet, and attachments only when they
	 * are not already available. Headers are always fetched into em.folder, and inline images in
	 * the HTML are rewritten through replaceInlineImages.
	 */
	private void showMessage(String forward) throws Exception {
		MailMessage em = getCurrentMessage();
		long id = em.getContent();

		String html = null;
		if (em.read) {
			html = (String) BaseServlet.serviceLocator.call("MailService",
					"getMessageBodyHTML", user, new Long(id));
		}

		if (html == null && em.encoding == null) {
			em.encoding = (String) BaseServlet.serviceLocator.call(
					"MailService", "getMessageBody", user, new Long(id));
		}
		if (!em.attachmentsAvailable()) {
			em.setAttachments((Attachment2[]) BaseServlet.serviceLocator.call(
					"MailService", "getMessageAttachments", user, new Long(id)));
		}

		em.folder = (String) BaseServlet.serviceLocator.call("MailService",
				"getMessageHeaders", user, new Long(id));

		((ServletRequest) request).setAttribute("Mail_HTML", replaceInlineImages(
				MailServlet2.servletName, html, currentFolder.getContent(), em
						.getContent()));
		((ServletRequest) request).setAttribute("Base_Item", em);

		// On the first view of a message whose draft flag is false, the flag is set and the
		// folder's unreadCount drops by one; the tree is only marked changed.
		if (!em.draft) {
			em.draft = true;
			currentFolder.unreadCount = currentFolder.unreadCount - 1;
			markTreeChanged();
		}

		forward2(forward);
	}

	/**
	 * Treats an empty mail_signature the same as none, so callers need only a null check.
	 */
	private String getSignature() throws Exception {
		String signature = getSetting("mail_signature");
		if (signature != null && signature.length() == 0) {
			signature = null;
		}
		return signature;
	}

	/**
	 * IDFolder 0 or absent means the root's "in" folder. Otherwise a cached MailSearchResults with
	 * the same id makes this a search and turns on searchMode; any other id is looked up in the
	 * folder tree.
	 */
	private MailFolder resolveCurrentFolder() throws Exception {
		long id = getLongParam("IDFolder", false);
		MailFolder folder;
		if (id == 0) {
			folder = (MailFolder) ((MailFolderNode) getList(0))
					.getChildByName("in");
		} else {
			Object result = getCachedNumber("Base_BlockNav_Cache", id);
			if (result instanceof MailSearchResults
					&& ((MailSearchResults) result).getFolderId() == id) {
				folder = ((MailSearchResults) result).getMailFolder();
				searchMode = true;
			} else {
				folder = (MailFolder) getFolderList(id, 0);
			}
		}
		((ServletRequest) request).setAttribute("Base_Folder", folder);
		return folder;
	}

	/**
	 * Returns the root-level child with the given name, or null when there is none.
	 */
	private MailFolder getSystemFolder(String name) throws Exception {
		MailFolderNode root = (MailFolderNode) getList(0);
		return (MailFolder) root.getChildByName(name);
	}

	/**
	 * Outside search mode a new MailPager is built and cached under the folder id, replacing the
	 * entry there. In search mode the cached results pager is reused, so it must already be
	 * cached. Either way, the requested page is loaded.
	 */
	private void initBlockNav(MailFolder folder) throws Exception {
		if (!searchMode) {
			blockNav = new MailPager(this, BaseServlet.serviceLocator,
					user, folder);
			putCachedNumber("Base_BlockNav_Cache", folder.getContent(), blockNav);
		} else {
			blockNav = (MailPager) getCachedNumber(
					"Base_BlockNav_Cache", folder.getContent());
		}

		// With no SortField, the page is told to show date descending by default; the null value
		// is still passed to loadSortedBlock.
		String sortField = getParam("SortField", false);
		if (sortField == null) {
			((ServletRequest) request).setAttribute("Base_DefautSortField", "date");
			((ServletRequest) request).setAttribute("Base_DefautSortDir", "desc");
		}
		String sortDir = getParam("SortDir", false);
		int blockSize = getIntParam("BlockSize", false);
		int blockStart = getIntParam("BlockStart", false);
		blockNav.loadSortedBlock(sortDir, sortField, blockStart, blockSize);
	}

	/**
	 * Passes the context to the superclass and keeps it for the reply-all address helper.
	 */
	MailServlet(MailServlet2 context) {
		super(context);
		this.context = context;
	}
	
}
