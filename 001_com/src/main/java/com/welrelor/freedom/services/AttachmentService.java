/*
 * Handles attachments that are children of a looked-up entity: removing, cloning, locating,
 * reading and importing them. Each public method first turns the caller's UserEntry into a
 * UserAccount through the DomainDao taken from the server context. Most then use ObjectLookup with
 * the entity id path and content page to reach a HasDatumCollection, whose children are scanned as
 * BaseAttachment objects. File content goes through the context's resource store, keyed by the
 * attachment's account and internal path. init must run before any other method, because it sets
 * both fields those methods use.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.AttachmentFactory;
import com.welrelor.freedom.datum.BaseAttachment;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.datum.DatumCollection;
import com.welrelor.freedom.datum.HasDatumCollection;
import com.welrelor.freedom.datum.ShareableDatum;
import com.welrelor.freedom.bootstrap.ObjectLookup;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.Contact2;
import com.welrelor.freedom.model.FileItem;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.NodeValue;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.datum2.FileAttachment;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.DomainDao;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class AttachmentService implements ModuleLifecycle {
	/**
	 * Set from the context's security manager in init, and used to turn UserEntry values into
	 * accounts.
	 */
	DomainDao sessionResolver;

	ServerContext serviceContext;

	static String serviceName;

	public AttachmentService() {
	}

	public void destroy() throws Exception {
	}

	/**
	 * Keeps the context, takes its security manager as the resolver, and registers this instance
	 * under the option name "AttachmentService".
	 */
	public void init(ServerContext context) throws Exception {
		this.serviceContext = context;
		sessionResolver = context.getSecurityManager();
		context.setOption("AttachmentService", this);
	}

	// //////////////////////////////////// Attachment methods
	// ////////////////////////////// //
	public void removeAttachment(UserEntry e, long attachmentId) throws Exception {
		UserAccount u = sessionResolver.findUserByInfo(e);
		BaseAttachment att = ((BaseAttachment) AttachmentFactory.getInstance().loadById(attachmentId));
		// Only a null from loadById is handled here; it becomes an ObjectNotFoundException
		// carrying the requested id.
		if (att == null)
			throw new ObjectNotFoundException(attachmentId);
		// The stored file is deleted for the caller's account before the attachment record itself
		// is deleted.
		att.deleteFile(u, serviceContext);
		att.delete();
	}

	/**
	 * Duplicates each attachment of the looked-up entity with targetFile and returns the
	 * Attachment2 of each duplicate in iteration order; an entity with no children yields an empty
	 * array.
	 */
	public Attachment2[] cloneAttachments(UserEntry e, long entityId[], int contentPage, String targetFile) throws Exception {
		UserAccount u = sessionResolver.findUserByInfo(e);
		HasDatumCollection atp = (HasDatumCollection) ObjectLookup.lookupObject(u, entityId, contentPage);
		DatumCollection attachments = atp.getChildren();
		ArrayList add = new ArrayList();
		Iterator it = attachments.iterator();
		while (it.hasNext()) {
			BaseAttachment attachment = ((BaseAttachment) it.next());
			BaseAttachment originAtt = ((BaseAttachment) attachment.duplicate(u, targetFile));
			add.add(originAtt.getAttachment());
		}
		return (Attachment2[]) add.toArray(new Attachment2[add.size()]);
	}

	/**
	 * Shared lookup for getAttachmentFilePath and readAttachment, matching the entity's children
	 * on attachId.
	 */
	private BaseAttachment findAttachment(UserEntry e, long entityId[], long attachId, int contentPage) throws Exception {
		UserAccount u = sessionResolver.findUserByInfo(e);
		HasDatumCollection atp = (HasDatumCollection) ObjectLookup.lookupObject(u, entityId, contentPage);
		DatumCollection attachments = atp.getChildren();
		BaseAttachment attachment = null;
		Iterator it = attachments.iterator();
		while (it.hasNext()) {
			attachment = ((BaseAttachment) it.next());
			// The variable is reset to null on each mismatch, so after the loop it is non-null
			// only when a match caused the break; an empty collection also leaves it null.
			if (attachment.getId() == attachId)
				break;
			else
				attachment = null;
		}
		if (attachment == null)
			throw new LocalizedException("Attachment not found");
		return attachment;
	}

	/**
	 * Pairs the Contact2 form of the attachment's account with its internal file path, without
	 * opening the file.
	 */
	public NodeValue getAttachmentFilePath(UserEntry e, long[] entityId, long attachId, int contentPage) throws Exception {
		BaseAttachment attachment = findAttachment(e, entityId, attachId, contentPage);
		Contact2 contact = attachment.getAccount().toInfo();
		return new NodeValue(contact, attachment.getInternalFilePath());
	}

	public InputStream readAttachment(UserEntry e, long[] entityId, long attachId, int contentPage) throws Exception {
		BaseAttachment attachment = findAttachment(e, entityId, attachId, contentPage);
		// The stream is returned open; closing it is left to the caller.
		return serviceContext.getResourceStore().openInputStream(attachment.getAccount(), attachment.getInternalFilePath());
	}

	/**
	 * Same scan as findAttachment but written inline: it returns from inside the loop on the first
	 * id match and throws once the loop ends without one.
	 */
	public long getAttachmentSize(UserEntry e, long entityId[], long attachId, int contentPage) throws Exception {
		UserAccount u = sessionResolver.findUserByInfo(e);
		HasDatumCollection atp = (HasDatumCollection) ObjectLookup.lookupObject(u, entityId, contentPage);
		DatumCollection attachments = atp.getChildren();
		Iterator it = attachments.iterator();
		while (it.hasNext()) {
			BaseAttachment attachment = ((BaseAttachment) it.next());
			if (attachment.getId() != attachId)
				continue;
			String filePath = attachment.getInternalFilePath();
			return serviceContext.getResourceStore().getLastModified(attachment.getAccount(), filePath);
		}

		throw new LocalizedException("Attachment not found");
	}

	public FileItem importAttachment(UserEntry e, long[] entityId, long attachId, String targetFile, int contentPage) throws Exception {
		UserAccount userAccount = sessionResolver.findUserByInfo(e);
		HasDatumCollection containerHolder = (HasDatumCollection) ObjectLookup.lookupObject(userAccount, entityId, contentPage);
		DatumCollection children = containerHolder.getChildren();
		Iterator it = children.iterator();
		BaseAttachment attachment = null;
		while (it.hasNext()) {
			attachment = (BaseAttachment) it.next();
			if (attachment.getId() == attachId)
				break;
			else
				attachment = null;
		}
		if (attachment == null)
			throw new LocalizedException("Attachment not found");
		// A matched attachment that is not a FileAttachment makes this cast throw
		// ClassCastException.
		return ((FileAttachment) attachment).fetchAttachment(userAccount, serviceContext, targetFile);
	}

	/**
	 * Copies one attachment of the source entity into the target entity, replacing a target child
	 * that has the same name.
	 */
	public TreeNode importAttachment(UserEntry e, long entityId[], long attachId, long targetId[], int contentPage, int targetPage) throws Exception {
		UserAccount userAccount = sessionResolver.findUserByInfo(e);
		Datum rowCollector = ObjectLookup.lookupObject(userAccount, entityId, contentPage);
		// Source and target may each be a shared link, and each is resolved with its own page
		// before use.
		if (rowCollector instanceof ShareableDatum)
			rowCollector = ((ShareableDatum) rowCollector).resolveLink(contentPage);
		Datum df = ObjectLookup.lookupObject(userAccount, targetId, targetPage);
		if (df instanceof ShareableDatum)
			df = ((ShareableDatum) df).resolveLink(targetPage);
		// openContent below receives the target's owner, not the calling account.
		UserAccount userTarget=  df.getOwner();
		HasDatumCollection atp = null;
		atp = (HasDatumCollection) rowCollector;
		DatumCollection attachments = atp.getChildren();
		Iterator it = attachments.iterator();
		BaseAttachment attachment = null;
		while (it.hasNext()) {
			attachment = (BaseAttachment) it.next();
			if (attachment.getId() == attachId)
				break;
			else
				attachment = null;
		}
		if (attachment == null)
			throw new LocalizedException("Attachment not found");
		Datum targetAtt = attachment.openContent(userTarget, serviceContext);
		// A child of the target that already has the new datum's name is removed before the new
		// datum is added.
		Datum toReplace = df.findChild(targetAtt.getName());
		serviceContext.handleCode(2);
		if (toReplace != null)
			df.removeChild(toReplace);
		df.declareIdField(targetAtt);
		// The view is built for the calling account, even though the content was opened for the
		// target's owner.
		return targetAtt.createView(userAccount, serviceContext);
	}
}
