/*
 * Persists one mail filter match rule, made of a match type and a match string, as a TreeItem
 * record. Values come in from a MailFilterMatchDatum through copyFrom. bindValues writes them and
 * readColumns reads them back, each after the superclass's own values, and buildDatum hands them
 * out again. The public getters call ensureLoaded before returning a field, while copyFrom and
 * both setters call markModified.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFilterMatchDatum;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.util.TextUtils;

public class MailFilterMatchRecord extends TreeItem
{
    private String matchString;
    private int matchType;
    /**
     * A single metadata instance shared by every record; the static initializer creates it and
     * createPlan returns it.
     */
    private static TableMetadata tableMetadata;

    protected int getParentTypeId() { return 18; }
    /**
     * Logs strings2[0] and strings2[1] after the superclass's own description.
     */
    protected void describe(MessageSink sink)
    {
        super.describe(sink);
        sink.log(strings2[0]);
        sink.log(strings2[1]);
    }
    
    /**
     * Binding order is the superclass values, then matchType, then matchString. readColumns reads
     * in the same order, so the two methods must change together.
     */
    protected void bindValues(ParamSetter query) throws Exception 
    { 
        super.bindValues(query);
        query.setInt(matchType);
        query.setString(matchString);
    }

    protected void readColumns(RowReader resultSet) throws Exception 
    {
        super.readColumns(resultSet);
        matchType = resultSet.readInt();
        matchString = resultSet.readString();
    }
    
	protected TableMetadata createPlan() { return tableMetadata; }
    protected int getTypeCode() { return 19; }
    public String getTableName() { return strings2[2]; }

    /**
     * buildDatum reads through these getters rather than the fields, so it too passes through
     * ensureLoaded.
     */
    public String getMatchString() { ensureLoaded(); return matchString; }
    public int getMatchType() { ensureLoaded(); return matchType; }
    /**
     * The setters are private; outside code changes values through copyFrom.
     */
    private void setMatchString(String matchString) { this.matchString = matchString; markModified(); }
    private void setMatchType(int matchType) { this.matchType = matchType; markModified(); }

    static { tableMetadata = new TableMetadata(); }

    public MailFilterMatchRecord(MailFilterMatchDatum datum, UserAccount ownedBy) throws Exception 
    {
        super(datum, ownedBy);
        copyFrom(datum);
    }

    public MailFilterMatchRecord() {}

    /**
     * A null match string from the datum is stored as empty text through TextUtils.nullToEmpty.
     * The record is marked modified even when the values are unchanged.
     */
    public void copyFrom(MailFilterMatchDatum datum) 
    {
        matchType = datum.getMatchType();
        matchString = TextUtils.nullToEmpty(datum.getMatchString());
        markModified();
    }
    
    public Datum buildDatum(UserAccount user, ServerContext robot) throws Exception 
    {
        MailFilterMatchDatum datum = new MailFilterMatchDatum(getMatchString(), getMatchType());
        datum.setId(getId());
        return datum;
    }
    
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x20;
        }
        return chars;
    }
    // Decodes the XOR-obfuscated column names and table name
    private static String decode(char[] chars) {
        // The keys cycle by index modulo 5 through 28, 44, 74, 121, 32; index 5 wraps back to 28.
        for (int i = 0, n = chars.length; i < n; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 28;
                break;
            case 1:
                key = 44;
                break;
            case 2:
                key = 74;
                break;
            case 3:
                key = 121;
                break;
            default:
                key = 32;
                break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
    /**
     * Indexes 0 and 1 are logged by describe, and index 2 is returned as the table name.
     */
    private static String[] strings2 = {
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars(""))
    };
}
