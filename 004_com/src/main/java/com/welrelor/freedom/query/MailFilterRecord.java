/*
 * Tree node for one mail filter, whose parent has type 17 and whose children may have types 20 and
 * 19. It adds a priority and a stop-processing flag to the fields TreeItem manages. Values arrive
 * from a MailFilterDatum through loadDatum or from a row through readColumns, and they leave
 * through buildDatum or bindValues. Setters and loadDatum call requestUpdate after changing a
 * field, while the getters call ensureLoaded before returning one.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.user.UserAccount;

public class MailFilterRecord extends TreeItem
{
    private int priority;
    private boolean stopProcessing;

    /**
     * Index 0 is the table name returned by getTableName; describe logs indexes 1 and 2.
     */
    private static String[] literals = new String[]
    {
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars(""))

    };

    private void setStopProcessing(boolean stopProcessing)
    {
        this.stopProcessing = stopProcessing;
        requestUpdate();
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
        requestUpdate();
    }

    public int getTypeCode()
    {
        return 18;
    }

    protected TableMetadata createPlan()
    {
        return tableMetadata;
    }

    private static TableMetadata tableMetadata = new TableMetadata();

    protected int getParentTypeId()
    {
        return 17;
    }

    protected int[] getChildTypes()
    {
        return typeCodes;
    }

    private static final int[] typeCodes = new int[]
    {
        20,
        19
    };

    public int getPriority()
    {
        ensureLoaded();
        return priority;
    }

    public boolean getStopProcessing()
    {
        ensureLoaded();
        return stopProcessing;
    }

    /**
     * The same datum is first handed to the superclass constructor, and then loadDatum copies this
     * class's fields from it, which also requests an update.
     */
    public MailFilterRecord(MailFilterDatum data, UserAccount account) throws Exception
    {
        super(data, account);
        loadDatum(data);
    }

    public MailFilterRecord()
    {
    }

    /**
     * Sets the name through setName and the two fields directly, then requests a single update for
     * all three.
     */
    public void loadDatum(MailFilterDatum datum)
    {
        setName(datum.getName());
        priority = datum.getPriority();
        stopProcessing = datum.getStopProcessing();
        requestUpdate();
    }

    /**
     * Reads priority and the stop flag through the getters, so ensureLoaded runs before either
     * value is copied.
     */
    public Datum buildDatum(UserAccount account, ServerContext serverContext) throws Exception
    {
        MailFilterDatum result = new MailFilterDatum(getName());
        result.setId(getId());
        result.setPriority(getPriority());
        result.setStopProcessing(getStopProcessing());
        return result;
    }

    /**
     * Adds two entries to the sink after the superclass's entries; bindValues and readColumns
     * likewise handle two values after the superclass's.
     */
    protected void describe(MessageSink sink)
    {
        super.describe(sink);
        sink.log(literals[1]);
        sink.log(literals[2]);
    }

    /**
     * Binds priority, then the stop flag, after the superclass's values. readColumns reads them in
     * this same order, so the two methods must change together.
     */
    protected void bindValues(ParamSetter setter) throws Exception
    {
        super.bindValues(setter);
        setter.setInt(priority);
        setter.setBoolean(stopProcessing);
    }

    protected void readColumns(RowReader reader) throws Exception
    {
        super.readColumns(reader);
        priority = reader.readInt();
        stopProcessing = reader.readBoolean();
    }

    public String getTableName()
    {
        return literals[0];
    }

    /**
     * A single-character value is XORed with 0x3d here, while decode applies 0x20 at position 0,
     * so that character carries both keys.
     */
    private static char[] toXorChars(String value)
    {
        char[] chars = value.toCharArray();
        if(chars.length < 2)
            chars[0] ^= 0x3d;
        return chars;
    }

    /**
     * XORs each character with one of five keys chosen by position modulo 5, so position 3 uses
     * 0x2a, and returns the interned result.
     */
    private static String decode(char[] chars)
    {
        for(int i = 0, n = chars.length; i < n; i++)
        {
            switch(i % 5)
            {
                case 0:
                    chars[i] = (char)(chars[i] ^ 0x20);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 0x2b);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 0x1e);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 0x2a);
                    break;
                case 4:
                    chars[i] = (char)(chars[i] ^ 0x3d);
                    break;
            }
        }
        return new String(chars).intern();
    }

}
