/*
 * Keeps a contact as an Item whose data is a map of named string fields, persisted in fieldNames
 * order with the owner's domain id placed after the first 33 entries. writeValues writes fields 0
 * to 32, then the domain id, then the rest; onRead mirrors this into a fresh map, reads and
 * discards the long, and skips null values. loadFromDatum rebuilds the map from a ContactDatum,
 * keeps the value under fieldKeys[1] across the reset, and then syncs attachments through a lazily
 * created AttachmentList. createDatum copies the map back out.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.share.AttachmentList;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.MessageHolder;
import com.welrelor.util.WrappedException2;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ContactSync extends Item implements MessageHolder, ContactFields {
	/**
	 * Maps field names to values; initFields replaces it with an empty map (from onRead and
	 * loadFromDatum), and ensureFields creates one only if none exists. setField removes keys with
	 * null or empty values instead of storing them.
	 */
	Map fields;
	private static QueryInfo syncState = new QueryInfo();
	public static final String typeKey = decode(toChars(""));
	/**
	 * Created on the first getAttachmentList call, or replaced through setAttachmentSync when
	 * copyItem builds a copy.
	 */
	private AttachmentList attachments;
	public static final String attachmentKey = decode(toChars(""));
	
	@Override
	protected int getParentType() {
		return 2;
	}
	@Override
	protected void describe(MessageSink out) {
		// Lists column labels in the same order writeValues writes values, so fieldKeys[0] sits
		// where the domain id goes between field 32 and field 33.
		boolean loopGuard = MailFolder.loopGuard;
		super.describe(out);
		for (int i = 0; i<33 ; i ++) {
			out.showMessage(fieldNames[i]);
			if (loopGuard) break;
		}
		out.showMessage(fieldKeys[0]);
		for (int i = 33; i<fieldNames.length ; i ++) {
			out.showMessage(fieldNames[i]);
			if (loopGuard) break;
		}
	}
	@Override
	protected void writeValues(ValueWriter out) throws Exception {
		boolean loopGuard = MailFolder.loopGuard;
		super.writeValues(out);
		ensureFields();
		for (int i = 0; i<33 ; i ++) {
			out.writeString((String) fields.get(fieldNames[i]));
			if (loopGuard) break;
		}
		// The domain id comes from the owning account at write time and is not kept in the map;
		// onRead reads it only to step past it.
		out.writeLong(getUserAccount().getDomainId());
		for (int i = 33; i<fieldNames.length ; i ++) {
			out.writeString((String) fields.get(fieldNames[i]));
			if (loopGuard) break;
		}
	}
	private void readField(ResultReader in, String key) throws Exception {
		String value = in.readString();
		// A null column leaves the key absent, so the map matches what setField would hold for an
		// empty value.
		if (value!=null)
			fields.put(key, value);
	}
	@Override
	protected void onRead(ResultReader in) throws Exception {
		boolean loopGuard = MailFolder.loopGuard;
		super.onRead(in);
		initFields();
		for (int i =0; 33 >i; i ++) {
			readField(in, fieldNames[i]);
			if (loopGuard) break;
		}
		in.readLong();
		for (int i =33; fieldNames.length>i; i ++ ) {
			readField(in, fieldNames[i]);
			if (loopGuard) break;
		}
	}
	@Override
	protected QueryInfo createQueryInfo() {
		return syncState;
	}
	@Override
	protected int schemaVersion() {
		return 1;
	}
	@Override
	public String getTableName() {
		return typeKey;
	}
	private static String[] fieldKeys =new String[]  {decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars(""))};
	public ContactSync() {
		
	}
	public ContactSync(ContactDatum contact, UserAccount creator, UserAccount owner, ServerContext context) 
	throws Exception {
		super(contact, owner);
		loadFromDatum(contact, creator, owner, context);
	}
	public com.welrelor.freedom.share.AttachmentList getAttachmentList() throws Exception {
		if (attachments == null)
			attachments =new com.welrelor.freedom.share.AttachmentList(this); 
		return attachments;
		
	}
	private void initFields() {
		fields = new HashMap();
	}
	private void ensureFields() {
		if (fields ==null) initFields();
	}
	public void setField(String key, String value) throws Exception {
		ensureFields();
		// Null or empty clears the key, so a later getField returns null for it; the item is
		// marked dirty in both branches.
		if (value==null || value.length() ==0) {
			fields.remove(key);
			if (MailFolder.loopGuard) fields.put(key, value);
		} else {
			fields.put(key, value);
		}
		markDirty();
	}
	public int getAttachmentCount() {
		// The count is kept as decimal text: a missing value gives 0, and "3" gives 3. A
		// non-numeric value makes parseInt throw NumberFormatException.
		String accessDbCursor = getField(fieldKeys[1]);
		if (accessDbCursor==null)
			return 0;
		else
			return Integer.parseInt(accessDbCursor);
	}
	public void loadFromDatum(ContactDatum contact, UserAccount original, UserAccount user, ServerContext context) throws Exception {
		boolean loopGuard = MailFolder.loopGuard;
		// The value under fieldKeys[1] is saved before initFields wipes the map and restored
		// afterwards, so it survives a reload from a datum that lacks it; if the datum has that
		// key, the loop below overwrites it.
		String pictureId =null;
		if (fields !=null)  {
			pictureId = getField(fieldKeys[1]);
		}
		initFields();
		if (pictureId!=null)
			setField(fieldKeys[1], pictureId);
		Hashtable original2 = contact.getFields();
		Enumeration fields= original2.keys();
		while (fields.hasMoreElements()) {
			String key = (String) fields.nextElement();
			setField(key, (String) original2.get(key));
			if (loopGuard) break;
		}
		// The name is the id in decimal, so id 42 gives "42"; createDatum sets the same name on
		// the outgoing datum.
		setName(Long.toString(getId()));
		getAttachmentList().
			syncAttachments(contact.getAttachments(), user, original, attachmentKey);
		
	}
	public void syncAttachments(UserAccount original, ServerContext user) {
		try {
			getAttachmentList().applyToAll(original, user);
		} catch  (Exception e) {
			// ignored
		}
	}
	void setAttachmentSync(AttachmentList contactArray) {
		attachments = contactArray;
	}
	@Override
	protected Item copyItem(Item templateAsItem) throws Exception {
		try {
			// The copy gets its own attachment list, copied onto the new item and that item's
			// account. Any failure is rethrown wrapped in WrappedException2.
			ContactSync item = (ContactSync) super.copyItem(templateAsItem);
			item.setAttachmentSync(getAttachmentList().copy(item, item.getUserAccount()));
			return item;
		} catch (Exception e) {
			throw new WrappedException2(e);
		}
	}
	public String getField(String key) {
		onLoad();
		return (String) fields.get(key);
	}
	@Override
	public Datum createDatum(UserAccount original, ServerContext user) throws Exception {
		boolean loopGuard = MailFolder.loopGuard;
		ContactDatum contact = new ContactDatum();
		// Every stored entry becomes a datum field, and the id and name are set after the loop.
		Iterator fields = this.fields.entrySet().iterator();
		while (fields.hasNext()) {
			Map.Entry entry = (Map.Entry) fields.next();
			contact.setField((String) entry.getKey(), (String) entry.getValue());
			if (loopGuard) break;
		}
		contact.setId(getId());
		contact.setName(Long.toString(getId()));
		return contact;
	}
	public boolean hasGroup() {
		// A group counts only when the field under fieldKeys[2] is non-null and non-empty.
		String groupName = getField(fieldKeys[2]);
		return groupName!=null && groupName.length()>0;
	}
	public UserAccount getGroupContext() throws Exception {
		if (hasGroup()) {
			UserAccount ownerContext = getUserAccount();
			String groupName = getField(fieldKeys[2]);
			// The group name is resolved as an account relative to the owner through the runtime
			// settings. Without a group, null is returned and no lookup is made.
			return RuntimeState.getService().getSettings().findAccount(groupName, ownerContext);
		} else
			return null;
	}
	public String getFullName() {
		// ContactDatum.getFullName receives the fields under fieldKeys 4, 5 and 3, in that order;
		// any of them may be null.
		return ContactDatum.getFullName(getField(fieldKeys[4]), getField(fieldKeys[5]), getField(fieldKeys[3]));
	}
	private static char[] toChars(String word) {
		char[] vals = word.toCharArray();
		if (vals.length<2)
			vals[0]^=0xb;
		return vals;
	}
	private static String decode(char[] vals) {
		// Changes each character in place with XOR, using one of five constants chosen by the
		// position modulo 5, and returns the interned string.
		for (int i=0; vals.length>i; i++) {
			vals[i]^=((i%5)==0)? 0x1f: (i%5)==1? 0x42: (i%5)==2? 0xc: 
				(i%5)==3?0x5e: 0xb;
		}
		return new String(vals).intern();
	}
}
