/*
 * Persists one mail filter action as a stored item with four fields: an action code, a destination
 * folder name and two parameters. writeValues and onRead handle these in one fixed order, after
 * the base item's own fields. Each getter calls ensureLoaded first, so it works on an item that
 * has not yet been read. copyFrom fills the fields from a MailFilterActionDatum and createDatum
 * builds one back, so the record converts both ways.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFilterActionDatum;
import com.welrelor.freedom.share.Item;
import com.welrelor.util.StringUtils;

/** Stored record form of a MailFilterActionDatum.
 *
 * @see com.welrelor.freedom.common.MailFilterActionDatum
 *
 */
public class MailFilterActionRecord extends Item {
	private String DestFolderName;
	private int action;
	private String param1;
	private String param2;

	/**
	 * Table name for these records, which getTableName returns.
	 */
	public static final String TYPE_NAME = decode(stringToChars(""));

	/**
	 * Messages used by describe, shown in the order index 3, 1, 2, 0.
	 */
	private static String[] strings = {decode(stringToChars("")), decode(stringToChars("")),
			decode(stringToChars("")), decode(stringToChars(""))};

	/**
	 * One QueryInfo is shared by every instance and returned by createQueryInfo.
	 */
	private static QueryInfo factory = new QueryInfo();



	@Override
	protected int getParentType()
	{
		// Fixed parent-type code that the base item class asks for.
		return 18;
	}

	@Override
	protected QueryInfo createQueryInfo()
	{
		return factory;
	}

  @Override
  protected void describe(MessageSink sink)
  {
    // The base description comes first, followed by this type's four messages.
    super.describe(sink);
    sink.showMessage(strings[3]);
    sink.showMessage(strings[1]);
     sink.showMessage(strings[2]);
     sink.showMessage(strings[0]);
		}

		@Override
		protected void writeValues(ValueWriter w) throws Exception
		{
			super.writeValues(w);
			// This order (action, folder name, param1, param2) must match onRead, or stored rows
			// are read into the wrong fields.
			w.writeInt(action);
			w.writeString(DestFolderName);
			w.writeString(param1);
			w.writeString(param2);
		}

		@Override
		protected void onRead(ResultReader r) throws Exception
		{
			super.onRead(r);
			action = r.readInt();
			DestFolderName = r.readString();
			param1 = r.readString();
			param2 = r.readString();
		}

		@Override
		protected int schemaVersion()
		{
			// Version number reported for the layout that writeValues writes.
			return 20;
		}

		@Override
		public String getTableName() {
			return TYPE_NAME;
		}
	public String getDestFolderName() {
		// Stored values are loaded first if the item has not yet been read.
		ensureLoaded();
		return DestFolderName;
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

	/**
	 * Each setter marks the item modified so the change is saved with it.
	 */
	private void setDestFolderName(String v) {
		DestFolderName = v;
		markModified();
	}
	private void setParam1(String v) {
		param1 = v;
		markModified();

	}
	private void setParam2(String v) {
		param2 = v;
		markModified();
	}
	private void setAction(int v) {
		action = v;
		markModified();
	}

	/** Constructs an Item from a datum .
	 *
	 *
	 * @param account The owner of the item
	 */
	public MailFilterActionRecord(MailFilterActionDatum datum, UserAccount account) throws Exception {
		// The base constructor takes the datum and the owner, and copyFrom then sets this record's
		// own fields.
		super(datum, account);
		copyFrom(datum);
	}

	/**
	 * Fields stay unset until onRead fills them.
	 */
	public MailFilterActionRecord(){};

	public void copyFrom(MailFilterActionDatum datum)
	{
		setName(datum.getName());
		// Fields are set directly rather than through the setters, and markModified is called once
		// at the end. A null folder name or parameter becomes an empty string, so values copied
		// from a datum are never null.
		this.action = datum.getAction();
		this.DestFolderName = StringUtils.nullToEmpty(datum.getDestFolderName());
		this.param1 = StringUtils.nullToEmpty(datum.getParam1());
		this.param2 = StringUtils.nullToEmpty(datum.getParam2());

		markModified();
	}

	/** Constructs a datum from an Item.
	 *
	 *
	 * @param userAccount The owner of the item
	 */
	@Override
	public Datum createDatum(UserAccount userAccount, ServerContext server) throws Exception {
		// The getters are used here, not the fields, so an unloaded record is read before the
		// datum is filled.
		MailFilterActionDatum datum = new MailFilterActionDatum(getName4(), getAction());
		datum.setId(getId());

		datum.setDestFoldername(getDestFolderName());
		datum.setParam1(getParam1());
		datum.setParam2(getParam2());

		return datum;
	}
	
	private static char[] stringToChars(String val){
  	char[] result = val.toCharArray();
  	if(result.length < 2){
  		// A single-character value gets an extra xor with 4 here before decode runs.
  		result[0] = (char)(result[0] ^ 4);   // key for short strings
  	}
  	return result;
  }
  
  // undoes the repeating five-value xor mask of the stored strings
  private static String decode(char[] vals){
  	int i = 0;
  	for(;i<vals.length;i++){
  		// The keys cycle every five characters: 92, 89, 44, 71, then 4.
  		switch (i%5) {
  		case 0: 
  			vals[i] = (char)(vals[i] ^ 92);
  			break;
  		case 1:
  			vals[i] = (char)(vals[i] ^ 89);
  			break;
  		case 2:
  			vals[i] = (char)(vals[i] ^ 44);
  			break;
  		case 3:
  			vals[i] = (char)(vals[i] ^ 71);
  			break;
  		default: 
  			vals[i] = (char)(vals[i] ^ 4);
  			break;
  		}
  	}
  	return new String(vals).intern();
  }
}
