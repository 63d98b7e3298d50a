/*
 * Persistent record of a shareable calendar that adds description, color code and resource id to
 * ShareableDatum. bindValues and readColumns handle those three columns in the same order after
 * the base columns, and describe logs three matching entries. initialize fills the fields from a
 * CalendarDatum, and buildDatum goes the other way, adding share data, link data and access flags.
 * Setters flag changes through requestUpdate and getters call ensureLoaded. Name changes and
 * deletes are refused whenever isReadOnly is true.
 */
package com.welrelor.freedom.query;

import com.welrelor.freedom.attachments.ShareableDatum;
import com.welrelor.freedom.attachments.SharedItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.util.WrappedThrowable;

public class SharedCalendarDatum extends ShareableDatum {

	protected int getParentTypeId() {
		return 8;
	}

	protected int[] getChildTypes() {
		// Child type ids 10 and 23, from a static array shared by all instances.
		return SharedCalendarDatum.typeIds;
	}

	protected TableMetadata createPlan() {
		// Returns the one static TableMetadata instance on every call.
		return SharedCalendarDatum.tableMetadata;
	}

	protected void describe(MessageSink sink) {
		super.describe(sink);
		sink.log(strings[3]);
		sink.log(strings[2]);
		sink.log(strings[1]);
	}

	/**
	 * The order description, color code, resource id must match readColumns, and both follow the
	 * base class columns; changing one method without the other misaligns the columns.
	 */
	protected void bindValues(ParamSetter databindings) throws Exception {
		super.bindValues(databindings);
		databindings.setString(description);
		databindings.setString(colorCode);
		databindings.setLong(resourceId);
	}

	protected void readColumns(RowReader columnreader) throws Exception {
		super.readColumns(columnreader);
		description = columnreader.readString();
		colorCode = columnreader.readString();
		resourceId = columnreader.readLong();
	}

	protected int getTypeCode() {
		return 9;
	}

	public String getTableName() {
		return SharedCalendarDatum.TYPE_NAME;
	}

	/**
	 * Private; only initialize sets the description.
	 */
	private void setDescription(String s) {
		description = s;
		requestUpdate();
	}

	public String getDescription() {
		ensureLoaded();
		return description;
	}

	public void setResourceId(long l) {
		resourceId = l;
		requestUpdate();
	}

	public long getResourceId() {
		ensureLoaded();
		return resourceId;
	}

	public void setColorCode(String s) {
		colorCode = s;
		requestUpdate();
	}

	public String getColorCode() {
		ensureLoaded();
		return colorCode;
	}

	public void setName(String s) {
		boolean readOnly;
		try {
			readOnly = isReadOnly();
		} catch (Exception exception) {
			throw new WrappedThrowable(exception);
		}
		// Setting the current name again is allowed even when read-only; a different name raises
		// FreedomSecurityException, wrapped because setName declares no checked exceptions.
		if (readOnly && !s.equals(getName())) {
			throw new WrappedThrowable(new FreedomSecurityException(
					strings[4]));
		}
		super.setName(s);
	}

	protected void beforeDelete() throws Exception {
		// The base class check runs first; the read-only check then stops the delete by throwing.
		super.beforeDelete();
		if (isReadOnly()) {
			throw new FreedomSecurityException(strings[0]);
		}
	}

	public SharedCalendarDatum() throws Exception {
	}

	public SharedCalendarDatum(CalendarDatum calendardatum,
			UserAccount useraccount) throws Exception {
		super(calendardatum, useraccount);
	}

	protected void initialize(Datum datum, UserAccount useraccount)
			throws Exception {
		super.initialize(datum, useraccount);
		CalendarDatum calendardatum = (CalendarDatum) datum;
		setDescription(calendardatum.description);
		setColorCode(calendardatum.getColorCode());
		setResourceId(calendardatum.idresource);
	}

	public boolean isReadOnly() {
		// As written this always returns false, so the guards in setName and beforeDelete only
		// take effect if a subclass overrides it.
		return false;
	}

	public String getDatumType() {
		return strings[5];
	}

	public Datum buildDatum(UserAccount useraccount, ServerContext servercontext)
			throws Exception {
		boolean flag = Config.fallThrough;
		CalendarDatum calendardatum = new CalendarDatum(getName());
		// Share data is copied only for a calendar that is itself shared.
		if (isShared()) {
			calendardatum.getShareSettings().shareData = getShares();
		}
		SharedItem shareditem = getLinkedShare();
		// With a linked share, each of the 8 access flags is asked from the shared item using this
		// account and the link password; canChange and canCreate follow flag 2 and canDelete
		// follows flag 4.
		if (shareditem != null) {
			LinkData linkdata = toLinkData();
			calendardatum.getShareSettings().linkData = linkdata;
			for (int i = 0; i < 8; i++) {
				calendardatum.getShareSettings().accessFlags[i] = shareditem
						.isAllowed(getAccount(), linkdata.linkPassword, i);
				if (flag) {
					break;
				}
			}
			calendardatum.canChange = calendardatum.canCreate = calendardatum
					.getShareSettings().accessFlags[2];
			calendardatum.canDelete = calendardatum.getShareSettings().accessFlags[4];
		}
		// Without a linked share the calendar is fully accessible: all 8 flags and all three
		// permissions are set to true.
		if (shareditem == null || flag) {
			for (int j = 0; j < 8; j++) {
				calendardatum.getShareSettings().accessFlags[j] = true;
				calendardatum.canChange = calendardatum.canCreate = true;
				calendardatum.canDelete = true;
				if (flag) {
					break;
				}
			}
		}
		// The built datum takes this record's key as its id, so it refers back to the stored row.
		calendardatum.setId(getKey());
		calendardatum.description = getDescription();
		calendardatum.setColorCode(getColorCode());
		calendardatum.idresource = getResourceId();
		return calendardatum;
	}

	protected String getStoreName() {
		return strings[6];
	}

	// Reverses the position-keyed XOR applied to embedded strings.
	private static String decode(char[] xored) {
		    int mod;
		    for (int length = xored.length, i = 0; length > i; i++) {
		      xored[i] = (char) (xored[i] ^ (((mod = i % 5) == 0) ? 104
		          : ((mod == 1) ? 21 : ((mod == 2) ? 89
		          : ((mod == 3) ? 71 : 39)))));
		    }
		    return new String(xored).intern();
		  }

	private static char[] toXorChars(String s) {
		final char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 39);
		}
		return cs;
	}
	
	public static final String TYPE_NAME = decode(toXorChars(""));
	private String description = "";
	private long resourceId;
	private static String[] strings = {
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")) };

	private static final int typeIds[] = { 10, 23 };

	private static TableMetadata tableMetadata = new TableMetadata();

	private String colorCode;

}
