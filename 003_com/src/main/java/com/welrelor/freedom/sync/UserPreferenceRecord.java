package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserPreferenceDatum;

/**
 * Storage for a user preference value.
 */
public class UserPreferenceRecord extends com.welrelor.freedom.share.Item
{
	public static final String typeName = toChars2(toChars(""));

	// preference value
	private String value;

	// additional preference value
	private String extra;

	private static QueryInfo descriptor = new QueryInfo();

	@Override
	protected int getParentType() {
		return -1;
	}

	/**
	 * Overridden in order to write values to the
	 * database.
	 */
	@Override
	protected void writeValues(ValueWriter out) throws Exception {
		super.writeValues(out);
		out.writeString(value);

		out.writeString(extra);
	}

	/**
	 * Overridden in order to read values from the
	 * database.
	 */
	@Override
	protected void onRead(ResultReader in) throws Exception {
		super.onRead(in);
		value = in.readString();

		extra = in.readString();
	}

	/**
	 * Describes the database operations.
	 */
	@Override
	protected void describe(MessageSink log) {
		super.describe(log);
		log.showMessage(strings8[0]);
		log.showMessage(strings8[1]);
	}

	/**
	 * @return the preference value
	 */
	public String getValue() {
		ensureLoaded();
		return value;
	}


	/**
	 * Sets the preference value
	 */
	public void setValue(String value) {
		this.value = value;
		markDirty();
	}

	/**
	 * @return the additional preference value
	 */
	public String getExtra() {
		ensureLoaded();
		return extra;
	}


	/**
	 * Sets the additional preference value
	 */
	public void setExtra(String extra) {
		this.extra = extra;
		markDirty();
	}

	@Override
	protected QueryInfo createQueryInfo() {
		return descriptor;
	}

	@Override
	protected int schemaVersion() {
		return 0xf;
	}

	@Override
	public String getTableName() {
		return typeName;
	}

	/**
	 * Create a copy of the datum for transmission.
	 */
	@Override
	public Datum createDatum(UserAccount user, ServerContext context)
		throws Exception {
		UserPreferenceDatum datum = new UserPreferenceDatum(getName(), getValue());
		datum.setId(getId());
		return datum;
	}

	/**
	 * No arg ctor.
	 */
	public UserPreferenceRecord() {
	}

	/**
	 * Creation ctor.
	 */
	public UserPreferenceRecord(UserAccount user, UserPreferenceDatum datum)
		throws Exception {
		super(datum, user);
		setValue(datum.getValue());
	}

	private static String toChars2(char[] in) {
		int length = in.length;
		for (int i = 0; (length = in.length) > i; i++) {
			in[i] ^= (new int[] {
				64,
				59,
				112,
				6,
				93}
				)[i%5];
		}
		return new String(in).intern();
	}

	private static char[] toChars(String in) {
		char[] chars = in.toCharArray();

		if (chars.length < 2) {
			chars[0] = (char)(chars[0]^93);

		}
		return chars;
	}

	private static String[] strings8 = new String[] {
		toChars2(toChars("")),
		toChars2(toChars(""))
	};

}
