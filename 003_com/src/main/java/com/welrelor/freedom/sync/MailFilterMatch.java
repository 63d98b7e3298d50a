/*
 * Searches nothing itself: it holds one mail-filter match condition (a match type, a match string
 * and a negate flag) and moves it between a stored row, a MailFilterMatchDatum and the public
 * getters. onRead and writeValues handle the three fields in the same order, after the Item base
 * class has handled its own. The datum constructor and load copy fields in from a datum, and
 * createDatum builds one back through the getters. The columns strings and tableName are masked
 * constants unpacked once at class load by decode.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFilterMatchDatum;
import com.welrelor.freedom.share.Item;
import com.welrelor.util.StringUtils;

/**
 * This class represents one match of a mail filter.
 */
public class MailFilterMatch extends Item {
    private String matchString;
    
    private int matchType;
    
    /**
     * Three masked constants decoded once at class load; describe emits them in the order 1, 2, 0,
     * not in array order.
     */
    private static String[] columns;

    static {
        String[] init = new String[3];
        init[0] = decode(toChars(""));
        init[1] = decode(toChars(""));
        init[2] = decode(toChars(""));
        columns = init;
    }

    public static final String tableName = decode(toChars(""));
    /**
     * One QueryInfo shared by every instance; createQueryInfo returns this same object instead of
     * building a new one per item.
     */
    private static QueryInfo metadata;
    static {
        metadata = new QueryInfo();
    }

    @Override
    protected int getParentType() {
        return 18;
    }

    @Override
    protected void describe(MessageSink v) {
        // The base entries are emitted first, so this class's three always follow them.
        super.describe(v);
        v.showMessage(columns[1]);
        v.showMessage(columns[2]);
        v.showMessage(columns[0]);
    }

    @Override
    protected void writeValues(ValueWriter sw) throws Exception {
        // The order written here (int type, string, boolean flag) must match onRead exactly;
        // swapping any two would make reads take the wrong values from the row.
        super.writeValues(sw);
        sw.writeInt(matchType);
        sw.writeString(matchString);
        sw.writeBoolean(negateCondition);
    }

    @Override
    protected void onRead(ResultReader qr) throws Exception {
        // Reads after the base fields, in the same order writeValues wrote them.
        super.onRead(qr);
        matchType = qr.readInt();
        matchString = qr.readString();
        negateCondition = qr.readBoolean();
    }

    @Override
    protected QueryInfo createQueryInfo() {
        return metadata;
    }

    @Override
    protected int schemaVersion() {
        return 19;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    public String getMatchString() {
        // Each getter calls ensureLoaded before reading its field; createDatum goes through these
        // getters rather than the raw fields for that reason.
        ensureLoaded();
        return matchString;
    }

    public int getMatchType() {
        ensureLoaded();
        return matchType;
    }

    public boolean isNegateCondition() {
        ensureLoaded();
        return negateCondition;
    }

    private void setMatchString(String matchString)
    {
        // Setters are private, so outside code changes the fields only through load or onRead.
        this.matchString = matchString;

        markModified();
    }

    private void setMatchType(int matchType)
    {
        this.matchType = matchType;

        markModified();
    }

    /**
     * Declared after the methods that use it, which Java allows; it is stored and read with the
     * other two fields.
     */
    private boolean negateCondition;

    public MailFilterMatch(MailFilterMatchDatum d, UserAccount user) throws Exception {
        // The base constructor takes what it needs from d first, then load copies the three match
        // fields.
        super(d, user);
        load(d);
    }

    /**
     * Leaves matchString null, matchType 0 and negateCondition false until onRead or load fills
     * them.
     */
    public MailFilterMatch() {
    }

    public void load(MailFilterMatchDatum d){
        this.matchType =  d.getMatchType();
        // A null match string from the datum is stored as an empty string, so the getter never
        // returns null after a load.
        this.matchString = StringUtils.nullToEmpty(d.getMatchString());
        this.negateCondition = d.isNegateCondition();

        // Marks the object modified so the copied values are treated as changed state by the base
        // class.
        markModified();
    }

    @Override
    public Datum createDatum(UserAccount owner, ServerContext server) throws Exception {
        // Uses the getters so ensureLoaded runs first, and copies the id so the datum refers to
        // the same record.
        MailFilterMatchDatum d = new MailFilterMatchDatum(getMatchString(), getMatchType(), isNegateCondition());
        d.setId(getId());
        return d;
    }

    // Applies the short-string mask to an encoded constant.
    private static char[] toChars(String encoded) {
        // Only arrays shorter than two characters have their first character XORed with 'R';
        // longer input passes through unchanged.
        char[] cs = encoded.toCharArray();
        if (cs.length < 2)
            cs[0]^='R';
        return cs;
    }

    // Decodes a masked string constant.
    private static String decode(char[] cs) {
        // XORs each character in place with one of five keys picked by index mod 5 (10, 36, 97,
        // 20, 82); for example, index 7 gives 7 % 5 = 2 and uses key 97. The result is interned,
        // so equal constants share one String.
        int i=0, l = cs.length;
        while (l > i) {
            switch (i % 5) {
                case 0 : {
                    cs[i] ^= (char)10;
                    break;
                }
                case 1 : {
                    cs[i] ^= (char)36;
                    break;
                }
                case 2 : {
                    cs[i] ^= (char)97;
                    break;
                }
                case 3 : {
                    cs[i] ^= (char)20;
                    break;
                }
                default : {
                    cs[i] ^= (char)82;
                }
            }
            // The array length never changes, so the loop runs exactly cs.length times.
            l = cs.length;
            i++;
        }
        return (new String(cs)).intern();
    }

}
