/*
 * Persistent POP3 fetch account owned by a user, stored in the POP3ACCOUNTS table along with a
 * lazily built string attribute map. readFields and writeFields move the same nine values in the
 * same order, and collectFieldNames names their columns in that order. toMailAccount and
 * fromMailAccount convert to and from ExternalAccount, crossing several fields over under other
 * names and hiding the password behind a fixed placeholder. The owner's remote username and domain
 * name are looked up through the server context only when first asked for.
 */
package com.welrelor.freedom.account;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.model.ExternalAccount;
import com.welrelor.freedom.store.SelfKeyStringMap;
import com.welrelor.freedom.store.UserAware;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.persistency.TableInfo;
import com.welrelor.util.LongEncoder;

import java.util.Map;

public class Pop3Account extends SqlPersistentObject implements UserAware
{
	private static TableInfo persistenceMapper = new TableInfo();
	private int interval;
	private boolean daemon;
	private boolean downloadNew;
	private boolean deleteOnServer;
	private long ownerId;
	private String destFolder;
	private String host;
	private String password;
	private String username;
	private String port;
	private SelfKeyStringMap attributeMap;
	public static int defaultInterval = 110;
	private static String tableName = "POP3ACCOUNTS";
	private static String attributeMapName = "POP3IDS";
	/**
	 * Value that toMailAccount hands out instead of the real password; both conversion methods
	 * repeat this literal, so all three must stay equal.
	 */
	public final static String passwordPlaceholder = "valnorel_20020101YXZpwd";

	static {
		try {
			// Replaces the default from settings at class load; if the lookup throws, the value
			// stays 110.
			defaultInterval = EmbeddedDatabase.getSettings().getInt(LongEncoder.encodeLowercase(4611686018427535123L), false);
		} catch (Exception e) {
			
		}
	}
	
	private transient String remoteName;

	/**
	 * @return Returns the remoteName.
	 * @throws Exception
	 */
	public String getRemoteName() throws Exception {
		// The first call fills both remoteName and remoteId in one lookup, so the other getter
		// then returns without another one.
		if (remoteName == null) {
			loadRemoteInfo();
		}
		return remoteName;
	}

	private transient String remoteId;

	/**
	 * @return Returns the remoteId.
	 * @throws Exception
	 */
	public String getRemoteId() throws Exception {
		if (remoteId == null) {
			loadRemoteInfo();
		}
		return remoteId;
	}

	private void loadRemoteInfo() throws Exception {
		ServerContext context = ServiceRegistry.getContext();
		// open the context for this lookup only if nobody else has
		boolean doShutdown = (context.getStatus() == 0);
		
		if (doShutdown) {
			context.handleCode(1);
		}
		// When this call opened the context, the finally block shuts it down again even if the
		// user or domain lookup throws, leaving it as it was found.
		try {
			UserAccount user = context.getSecurityManager().getUser(ownerId);
			remoteId = user.getUsername();
			remoteName = context.getSecurityManager().getDomain(user.getDomainId()).getName();
		} finally {
			if (doShutdown) {
				context.shutdown();
			}
		}
	}

	/**
	 * Joins hex id, host, interval, username and password with '$'; the id is 0 when getId throws.
	 * Example: id 255, host h, interval 110, user u, password p gives ff$h$110$u$p.
	 */
	public String buildKey() {
		long id = 0;
		 try {
			id = getId();
		} catch (Exception e) {
		}
		return Long.toHexString(id) + '$'
			+ this.getHost() + '$'
			+ this.getInterval() +  '$'
			+ this.getUsername() + '$'
			+ this.getPassword();
	}

	public void clearAttributes() {
		// The next getAttributes call then builds a fresh SelfKeyStringMap.
		attributeMap = null;
	}

	/**
	 * @return  Returns the default interval.
	 */
	public static int getDefaultInterval() {
		return defaultInterval;
	}
	
	public Map getAttributes() {
		if (attributeMap == null) {
			attributeMap = new SelfKeyStringMap(attributeMapName, this);
		}
		return attributeMap;
	}

	public Pop3Account() {
		interval = defaultInterval;
	}

	public Pop3Account(UserAccount user, ExternalAccount account) throws Exception {
		super();
		this.interval = defaultInterval;
		// The owner is set before fromMailAccount copies the fields, and the remote id and name
		// come from the given user here, so the getters need no context lookup for this instance.
		this.setOwnerId(user.getId());
		this.fromMailAccount(account);
		
		this.remoteId = user.getUsername();
		this.remoteName = EmbeddedDatabase.getSessionManager().getDomain(user.getDomainId()).getName();
	}

	public String getDestFolder() {
		return this.destFolder;
	}

	public boolean isDaemon() {
		return this.daemon;
	}

	public boolean isDownloadNew() {
		return this.downloadNew;
	}

	public boolean isDeleteOnServer() {
		return this.deleteOnServer;
	}

	public int getInterval() {
		return this.interval;
	}

	public String getHost() {
		return this.host;
	}

	public String getPassword() {
		return this.password;
	}

	public String getUsername() {
		return this.username;
	}

	protected TableInfo getTableInfo() {
		return persistenceMapper;
	}

	public UserAccount getUserContext() throws Exception {
		return EmbeddedDatabase.getSessionManager().getUser(this.getOwnerId());
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
		this.markModified();
	}

	public long getOwnerId() {
		return this.ownerId;
	}

	protected RecordStore createSession() {
		return EmbeddedDatabase.getPersistencyFactory();
	}

	protected long generateId() throws Exception {
		return ServiceRegistry.getDigest().nextId();
	}

	protected void collectFieldNames(FieldNameVisitor visitor) {
		super.collectFieldNames(visitor);
		// Columns follow the order readFields and writeFields use, so port lines up with interval
		// and vdelete with deleteOnServer; a new column must be added in all three methods at the
		// same position.
		visitor.addFieldName("IDowneruser");
		visitor.addFieldName("username");
		// Database type code 4 gets the bare password column name; every other type gets it
		// double-quoted.
		if (DatabaseType.getDatabaseTypeCode() == 4)
			visitor.addFieldName("password");
		else
			visitor.addFieldName("\"password\"");
		visitor.addFieldName("host");
		visitor.addFieldName("port");
		visitor.addFieldName("vdelete");
		visitor.addFieldName("downloadnew");
		visitor.addFieldName("destfolder");
		visitor.addFieldName("daemon");
	}

	protected void readFields(PersistentReader reader) throws Exception {
		// The read order must match writeFields exactly, value for value.
		this.ownerId = reader.readLong();
		this.username = reader.readString();
		this.password = reader.readString();
		this.host = reader.readString();
		this.interval = reader.readInt();
		this.deleteOnServer = reader.readBoolean();
		this.downloadNew = reader.readBoolean();
		this.destFolder = reader.readString();
		this.daemon = reader.readBoolean();
	}

	protected void writeFields(PersistentWriter writer) throws Exception {
		// An owner id of 0 means setOwnerId was never called, so saving is refused before anything
		// is written.
		if (this.ownerId == 0L) {
			throw new Exception(
					"The owner was not set. Use the constructor FPersistentObject(User ownerUser) !!!!");
		} else {
			writer.writeLong(this.ownerId);
			writer.writeString(this.username);
			writer.writeString(this.password);
			writer.writeString(this.host);
			writer.writeInt(this.interval);
			writer.writeBoolean(this.deleteOnServer);
			writer.writeBoolean(this.downloadNew);
			writer.writeString(this.destFolder);
			writer.writeBoolean(this.daemon);
		}
	}

	public static String getAccountTableName() {
		return tableName;
	}

	protected String getTableName() {
		return tableName;
	}

	public ExternalAccount toMailAccount() throws Exception {
		// Username u and host h give the account label u@h.
		String user = this.getUsername() + "@" + this.getHost();
		ExternalAccount account = new ExternalAccount(user);
		account.setNodeId(this.getId());
		// Fields cross over under other names: deleteOnServer becomes the negated leaveOnServer,
		// downloadNew becomes enabled, daemon becomes useSsl, host becomes folder, destFolder
		// becomes host and interval becomes the port; fromMailAccount reverses each one.
		account.setLeaveOnServer(!this.isDeleteOnServer());
		account.setEnabled(this.isDownloadNew());
		account.setUseSsl(this.isDaemon());
		// the real password is never handed out, only the placeholder
		account.setPassword("valnorel_20020101YXZpwd");
		account.setFolder(this.getHost());
		account.setHost(this.getDestFolder());
		account.setUsername(this.getUsername());
		account.setPort(this.getInterval());
		return account;
	}

	public void fromMailAccount(ExternalAccount account) {
		this.markModified();
		this.username = account.getUsername();
		// keep the stored password when the placeholder comes back unchanged
		if (account.getPassword().compareTo("valnorel_20020101YXZpwd") != 0) {
			this.password = account.getPassword();
		}
		// Round trip example: host h and destFolder Inbox go out as folder h and host Inbox, and
		// come back here as host h and destFolder Inbox.
		this.host = account.getFolder();
		this.interval = account.getPort();
		this.deleteOnServer = !account.isLeaveOnServer();
		this.downloadNew = account.isEnabled();
		this.daemon = account.isUseSsl();
		this.destFolder = account.getHost();
	}
}
