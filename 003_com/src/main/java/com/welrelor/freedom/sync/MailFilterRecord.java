/*
 * Stores a mail filter as an item with three values of its own: a priority, a stop-processing
 * switch and a match-combination code. writeValues and onRead handle them in the same int,
 * boolean, int order after the base item's values, so the two methods must change together.
 * Getters call ensureLoaded before returning a field, setters and copyFrom call markDirty, and
 * createDatum turns the record back into a MailFilterDatum.
 */
package com.welrelor.freedom.sync;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.share.Item;
import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;

public class MailFilterRecord extends Item
{
    private int priority;
    private boolean stopProcessing;
    private int matchCombination;
    public static final String tableName;
    /**
     * getSupportedTypes returns this array itself, so every caller receives the same instance.
     */
    private static final int columns[] = {20, 19};
    /**
     * A single QueryInfo shared by all instances through createQueryInfo.
     */
    private static QueryInfo meta = new QueryInfo();

    @Override
    public String getTableName()
    {
        return tableName;
    }

    @Override
    protected int getParentType() {
        return 17;
    }

    @Override
    protected int[] getSupportedTypes() {
        return columns;
    }

    @Override
    protected int schemaVersion() {
        return 18;
    }

    @Override
    protected void describe(MessageSink sink)
    {
        super.describe(sink);
        // Column names are shown in index order 0, 2, 1, after whatever the base class shows.
        sink.showMessage(columnNames[0]);
        sink.showMessage(columnNames[2]);
        sink.showMessage(columnNames[1]);
    }

    @Override
    protected void writeValues(ValueWriter s) throws Exception
    {
        super.writeValues(s);
        // Written after the base values in int, boolean, int order; onRead reads them back in that
        // same order.
        s.writeInt(priority);
        s.writeBoolean(stopProcessing);
        s.writeInt(matchCombination);
    }

    public int getPriority()
    {
        // ensureLoaded runs before the field is read, as in the other two getters.
        ensureLoaded();
        return priority;
    }

    public boolean getStopProcessing()
    {
        ensureLoaded();
        return stopProcessing;
    }

    public int getMatchCombination()
    {
        ensureLoaded();
        return matchCombination;
    }

    @Override
    protected void onRead(ResultReader fh)
            throws Exception
    {
        super.onRead(fh);
        priority = fh.readInt();
        stopProcessing = fh.readBoolean();
        matchCombination = fh.readInt();
    }

    @Override
    protected QueryInfo createQueryInfo() {
        return meta;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
        markDirty();
    }

    private void setStopProcessing(boolean stopProcessing)
    {
        this.stopProcessing = stopProcessing;
        markDirty();
    }

    public MailFilterRecord(MailFilterDatum from, UserAccount account)
            throws Exception
    {
        super(from, account);
        // copyFrom runs after the base constructor, so the name and all three values come from the
        // same datum.
        copyFrom(from);
    }

    public MailFilterRecord()
    {
    }

    /**
     * Fields are assigned directly rather than through the setters, and markDirty is called once
     * after all of them are copied.
     */
    public void copyFrom(MailFilterDatum from)
    {
        setName(from.getName());
        priority = from.getPriority();
        stopProcessing = from.getStopProcessing();
        matchCombination = from.getMatchCombination();
        markDirty();
    }

    @Override
    public Datum createDatum(UserAccount account, ServerContext context) throws Exception
    {
        // Values go through the getters, so ensureLoaded runs before they are copied; the record's
        // id is carried over too.
        MailFilterDatum mailFilterDatum = new MailFilterDatum(getName());
        mailFilterDatum.setId(getId());
        mailFilterDatum.setPriority(getPriority());
        mailFilterDatum.setStopProcessing(getStopProcessing());
        mailFilterDatum.setMatchCombination(getMatchCombination());
        return mailFilterDatum;
    }

    private static String columnNames[] = new String[] {
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
    };

    // Decodes the obfuscated string constants of this class.
    private static char[] stringToChars(String s)
    {
        char[] chars = s.toCharArray();
        // For a one-character input this XOR with 0x2c combines with decode's 0x32 at position 0,
        // a net XOR of 0x1e.
        if (chars.length < 2)
            chars[0] ^= 0x2c;
        return chars;
    }

    /**
     * Keys by position modulo 5 are 0x32, 0x69, 0x2c, 0x29 and 0x2c; positions 2 and 4 share a
     * key. The result is interned.
     */
    private static String decode(char[] chars)
    {
        StringBuilder sb = new StringBuilder();
        int length = chars.length;
        for (int i = 0; i < length; i++)
        {
            char c = chars[i];
            switch (i % 5)
            {
                default:
                    c = (char) ((int) c ^ 0x2c);
                    break;
                case 3:
                    c = (char) ((int) c ^ 0x29);
                    break;
                case 2:
                    c = (char) ((int) c ^ 0x2c);
                    break;
                case 1:
                    c = (char) ((int) c ^ 0x69);
                    break;
                case 0:
                    c = (char) ((int) c ^ 0x32);
                    break;
            }
            sb.append(c);
        }
        return sb.toString().intern();
    }

    /**
     * Static initializers run in textual order, so this assignment happens after meta and
     * columnNames are set.
     */
    static
    {
        tableName = decode(stringToChars(""));
    }

}
