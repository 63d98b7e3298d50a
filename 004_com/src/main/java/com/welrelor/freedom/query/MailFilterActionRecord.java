/*
 * Stores one mail filter action as a tree item: an integer action code, a destination folder name
 * and two free-form parameters. bindValues writes them and readColumns reads them in the same
 * order after the superclass columns, and describe logs one label per column. A change to any one
 * of these three methods needs the same change in the other two. load copies from a
 * MailFilterActionDatum, and buildDatum rebuilds one through the getters, each of which calls
 * ensureLoaded before returning its field.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFilterActionDatum;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.util.TextUtils;

public class MailFilterActionRecord extends TreeItem {
	private static String[] labels = new String[] { decode(toXorChars("")), decode(toXorChars("")),
			decode(toXorChars("")), decode(toXorChars("")) };

	public static final String typeName = decode(toXorChars(""));

	private String destFolder;
	private int action;
	private String param1;
	private String param2;

	protected TableMetadata createPlan() {
		return tableMetadata;
	}

	/**
	 * Shared by every record of this type.
	 */
	private static TableMetadata tableMetadata = new TableMetadata();

	protected int getParentTypeId() {
		return 18;
	}

	protected void describe(MessageSink ms) {
		super.describe(ms);
		ms.log(labels[1]);
		ms.log(labels[2]);
		// Labels are logged in the order 1, 2, 0, 3, one per column bound in bindValues.
		ms.log(labels[0]);
		ms.log(labels[3]);
	}

	protected int getTypeCode() {
		return 20;
	}

	protected void bindValues(ParamSetter ps) throws Exception {
		super.bindValues(ps);
		// Column order is action, destination folder, param1, param2, and readColumns must read
		// them in this same order.
		ps.setInt(action);
		ps.setString(destFolder);
		ps.setString(param1);
		ps.setString(param2);
	}

	protected void readColumns(RowReader rr) throws Exception {
		super.readColumns(rr);
		action = rr.readInt();
		destFolder = rr.readString();
		param1 = rr.readString();
		param2 = rr.readString();
	}

	public String getTableName() {
		return typeName;
	}

	public String getDestFolder() {
		ensureLoaded();
		return destFolder;
	}

	public int getAction() {
		ensureLoaded();
		return action;
	}

	public String getParam1() {
		ensureLoaded();
		return param1;
	}

	public String getParam2() {
		ensureLoaded();
		return param2;
	}

	private void setDestFolder(String dest) {
		this.destFolder = dest;
		markModified();
	}

	private void setParam1(String p1) {
		this.param1 = p1;
		markModified();
	}

	private void setParam2(String p2) {
		this.param2 = p2;
		markModified();
	}

	private void setAction(int action) {
		this.action = action;
		markModified();
	}

	public MailFilterActionRecord(MailFilterActionDatum filterAction, UserAccount b)
			throws Exception {
		super(filterAction, b);

		load(filterAction);
	}

	public MailFilterActionRecord() {
	}

	public void load(MailFilterActionDatum filterRule) {
		setName(filterRule.getName());
		// Fields are assigned directly rather than through the setters, so markModified runs only
		// once, at the end of the whole update.
		action = filterRule.getAction();

		destFolder = TextUtils.nullToEmpty(filterRule.getDestFolderName());
		param1 = TextUtils.nullToEmpty(filterRule.getParam1());
		param2 = TextUtils.nullToEmpty(filterRule.getParam2());

		markModified();
	}

	public Datum buildDatum(UserAccount owner, ServerContext sc) throws Exception {
		// Name and action go to the constructor; id, folder and both parameters are set afterwards
		// from the getters, each of which calls ensureLoaded first.
		MailFilterActionDatum load = new MailFilterActionDatum(getName(), getAction());
		load.setId(getId());
		load.setDestFoldername(getDestFolder());
		load.setParam1(getParam1());
		load.setParam2(getParam2());

		return load;
	}

	private static char[] toXorChars(String s) {
		char[] result = s.toCharArray();
		if (result.length < 2) {
			result[0] ^= (char) 49;
		}

		return result;
	}

	private static String decode(char[] protect) {
		// Each char is changed in place by an operation picked by its index modulo 5, and the
		// result is interned.
		for (int i = 0, z = protect.length; z > i; i++) {
			switch (i % 5) {
			case 0:
				protect[i] ^= (char) 49;
				break;
			case 1:
				protect[i] ^= (char) 78;
				break;
			case 2:
				protect[i] ^= (char) 20;
				break;
			case 3:
				protect[i] ^= (char) 13;
				break;
			default:
				protect[i] ^= (char) 49;
			}
		}

		return new String(protect).intern();
	}
}
