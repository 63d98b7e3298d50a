/*
 * Holds a share record: an id, a name, an owner, an encoded properties map and eight
 * access-control slots. It persists them through TrackedRecordBase hooks. writeValues and onRead
 * walk the same fixed order, and subclasses insert their own values through writeExtra/readExtra
 * between the owner and the ACL slots; describe emits one entry per value in that order. Access
 * checks funnel into isAllowedAtIndex, which lets a handler whose id matches getRecordId() through
 * and otherwise asks the slot's ACLDatum, while ShareData conversion copies owner, properties and
 * slots in both directions.
 */
package com.welrelor.freedom.share;

import com.welrelor.data.MessageSink;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServiceFault;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.sql.TrackedRecordBase;
import com.welrelor.util.TaggedListCodec;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class AbstractShare extends TrackedRecordBase {
    private static final int MAX_ACL = 8;
    public static int sharedCount = 0;
    public static Item settings = null;
    private long shareId;
    private String shareName;
    private String ownerName;
    private String propertiesBlob;
    /**
     * Eight access-control slots indexed 0–7, where a null entry is an empty slot; isAllowed,
     * describe and the iterator all count to a literal 8 rather than reading this length.
     */
    private ACLDatum[] acls = new ACLDatum[8];
    private static String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    @Override
    protected void writeValues(ValueWriter valueWriter) throws Exception {
        // When Item.loopMode is nonzero the slot loop stops after its first pass, so only one ACL
        // value (always null) is written; onRead follows the same rule, so the two stay in step.
        int i = Item.loopMode;
        super.writeValues(valueWriter);
        // The order here must match onRead exactly: id, name, owner, subclass extras, the eight
        // ACL strings, then the properties blob.
        valueWriter.writeLong(this.shareId);
        valueWriter.writeString(this.shareName);
        valueWriter.writeString(this.ownerName);
        writeExtra(valueWriter);
        int i2 = 0;
        while (i2 < this.acls.length) {
            ACLDatum aCLDatum = this.acls[i2];
            String writeToString;
            if (aCLDatum != null) {
                // Each slot is stored as its string form, and an empty slot is written as null so
                // onRead can restore it as empty.
                writeToString = aCLDatum.writeToString();
                if (i != 0) {
                    writeToString = null;
                }
            } else {
                writeToString = null;
            }
            valueWriter.writeString(writeToString);
            i2++;
            if (i != 0) {
                break;
            }
        }
        valueWriter.writeString(this.propertiesBlob);
    }

    protected void readExtra(ResultReader resultReader) throws Exception {
    }

    protected void writeExtra(ValueWriter valueWriter) throws Exception {
    }

    protected void writeExtraNames(MessageSink messageSink) {
    }

    @Override
    protected void onRead(ResultReader resultReader) throws Exception {
        int i = Item.loopMode;
        super.onRead(resultReader);
        this.shareId = resultReader.readLong();
        this.shareName = resultReader.readString();
        this.ownerName = resultReader.readString();
        // readExtra must consume exactly what the subclass's writeExtra wrote, or every later
        // value would be read from the wrong position.
        readExtra(resultReader);
        int i2 = 0;
        while (i2 < this.acls.length) {
            String readString = resultReader.readString();
            if (readString != null) {
                // A non-null string is parsed back into an ACLDatum for the same slot index.
                this.acls[i2] = new ACLDatum(readString);
                if (i != 0) {
                    this.acls[i2] = null;
                }
            } else {
                this.acls[i2] = null;
            }
            i2++;
            if (i != 0) {
                break;
            }
        }
        this.propertiesBlob = resultReader.readString();
    }

    @Override
    protected void describe(MessageSink messageSink) {
        int i = Item.loopMode;
        super.describe(messageSink);
        // Emits one entry per value that writeValues writes, in the same order: three before the
        // subclass extras, then one per ACL slot suffixed with its index 0–7, then one for the
        // properties blob.
        messageSink.showMessage(strings[4]);
        messageSink.showMessage(strings[3]);
        messageSink.showMessage(strings[0]);
        writeExtraNames(messageSink);
        int i2 = 0;
        while (i2 < 8) {
            messageSink.showMessage(strings[2] + i2);
            i2++;
            if (i != 0) {
                break;
            }
        }
        messageSink.showMessage(strings[1]);
    }

    /**
     * The getters call onLoad() before reading their field.
     */
    public long getShareId() {
        onLoad();
        return this.shareId;
    }

    public String getShareName() {
        onLoad();
        return this.shareName;
    }

    public String getOwnerName() {
        onLoad();
        return this.ownerName;
    }

    /**
     * Only the link's id is taken, and like the other setters it then calls delete().
     */
    public void setFromItem(SharedLink sharedLink) throws Exception {
        this.shareId = sharedLink.getId();
        delete();
    }

    public void setShareId(long x) throws Exception {
        this.shareId = x;
        delete();
    }

    public void setShareName(String y) {
        this.shareName = y;
        delete();
    }

    public void setOwnerName(String z) {
        this.ownerName = z;
        delete();
    }

    /**
     * Decodes propertiesBlob with TaggedListCodec on each call.
     */
    public Map getProperties() throws Exception {
        onLoad();
        return TaggedListCodec.toMap(this.propertiesBlob);
    }

    public void setProperties(Map map) throws Exception {
        // Encodes the map into a new blob starting from null, so any earlier properties are
        // replaced, not merged. Unlike the other setters, it does not call delete().
        this.propertiesBlob = TaggedListCodec.putAll(null, map);
    }

    AbstractShare(SharedLink link, ShareData shareData, String str) throws Exception {
        // The share id comes from the link, and the account comes from link.resolve().
        this(link.getId(), link.resolve(), shareData, str);
    }

    AbstractShare(long x, UserAccount handler, ShareData shareData, String str) throws Exception {
        // The account goes to the base class before the setters run and before fromShareData,
        // which ends with resolve().touchModified().
        super(handler);
        setShareId(x);
        setShareName(str);
        fromShareData(shareData);
    }

    AbstractShare(UserAccount handler, ShareData shareData, String str) throws Exception {
        // A share created this way starts with share id 0.
        this(0, handler, shareData, str);
    }

    AbstractShare() {
    }

    public boolean isAllowedAt(UserAccount handler, String password, int accessType) throws Exception {
        // Type 1 checks every slot. Any other type checks only the slot at that index, so it must
        // be 0–7 or the array access throws.
        if (accessType == 1) {
            return isAllowed(handler, password);
        }
        return isAllowedAtIndex(handler, password, accessType);
    }

    private boolean isAllowedAtIndex(UserAccount handler, String password, int accessType) throws Exception {
        // A handler whose id equals getRecordId() is allowed at every index without consulting the
        // ACL. A null handler always goes to the slot check, and an empty slot denies.
        if (handler == null || handler.getId() != getRecordId()) {
            ACLDatum aCLDatum = this.acls[accessType];
            if (aCLDatum != null) {
                return aCLDatum.isAllowed(resolve(), handler, password);
            }
        } else {
            return true;
        }
        return false;
    }

    public boolean isAllowed(UserAccount handler, String password) throws Exception {
        int i = Item.loopMode;
        int i2 = 0;
        // Grants if any slot grants. For example, with only slot 3 filled and a handler not
        // matching the record id, indices 0–2 are empty and return false, so the result is slot
        // 3's answer.
        while (i2 < 8) {
            if (isAllowedAtIndex(handler, password, i2)) {
                return true;
            }
            i2++;
            if (i != 0) {
                break;
            }
        }
        return false;
    }

    public SharedLink getItem(int i) throws Exception {
        // Loads a record by this share's id and the given index, then casts it to SharedLink; a
        // record of another type throws ClassCastException.
        return (SharedLink) ObjectFactory.getInstance().loadRecord(getShareId(), i);
    }

    public void checkAccess(UserAccount handler, String str) throws Exception {
        if (!isAllowed(handler, str)) {
            // Fault code 0 marks a failed any-slot check; requireAccess uses code 2 for a failed
            // per-type check.
            throw new ServiceFault(0);
        }
    }

    public void requireAccess(UserAccount handler, String password, int accessType) throws Exception {
        if (!isAllowedAt(handler, password, accessType)) {
            throw new ServiceFault(2);
        }
    }

    public ShareData toShareData() throws Exception {
        int i = Item.loopMode;
        ShareData shareData = new ShareData();
        // ShareData.shareName is filled from ownerName, matching fromShareData, which sets
        // ownerName from shareData.shareName, so the pair round-trips.
        shareData.ID = getId();
        shareData.shareName = getOwnerName();
        int i2 = 0;
        while (i2 < this.acls.length) {
            // Only filled slots are copied, each at its own index.
            if (this.acls[i2] != null) {
                shareData.setACL(i2, this.acls[i2]);
            }
            i2++;
            if (i != 0) {
                break;
            }
        }
        shareData.setShareProperties(getProperties());
        return shareData;
    }

    public void fromShareData(ShareData shareData) throws Exception {
        int i = Item.loopMode;
        setOwnerName(shareData.shareName);
        setProperties(shareData.getShareProperties());
        int i2 = 0;
        while (i2 < this.acls.length) {
            // Every slot is replaced with shareData.getACL for its index, so no earlier ACL is
            // kept.
            this.acls[i2] = shareData.getACL(i2);
            i2++;
            if (i != 0) {
                break;
            }
        }
        // Calls touchModified() on the resolved account only after the owner, properties and all
        // slots have been copied.
        resolve().touchModified();
    }

    public boolean isAllowed(UserAccount handler) throws Exception {
        int i = Item.loopMode;
        int i2 = 0;
        while (i2 < this.acls.length) {
            ACLDatum aCLDatum = this.acls[i2];
            // A slot counts if it has a password, whatever the handler, or if it has no password
            // and its own isAllowed(handler) grants. For example, a single password-protected slot
            // makes this return true for any handler.
            if (aCLDatum == null || (aCLDatum.getPassword() == null && !aCLDatum.isAllowed(handler))) {
                i2++;
                if (i != 0) {
                    break;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    public boolean hasAccess(UserAccount handler) throws Exception {
        // Runs the any-slot check with a null password.
        return isAllowed(handler, null);
    }

    public Iterator aclIterator() {
        return new ACLIterator();
    }

    /**
     * Walks the non-empty ACL slots in index order. The next element is always fetched ahead, so
     * hasNext only tests current.
     */
    private class ACLIterator implements Iterator {
        private ACLDatum current;
        /**
         * Starts at -1 so the first advance() lands on slot 0.
         */
        private int index = -1;

        private ACLIterator() {
            advance();
        }

        private void advance() {
            int i = Item.loopMode;
            this.current = null;
            // Moves forward until a filled slot is found; reaching index 8 leaves current null,
            // which ends the iteration. With Item.loopMode nonzero it stops after one step, even
            // if that slot is empty.
            while (this.current == null) {
                this.index++;
                if (this.index == 8 && i == 0) {
                    return;
                }
                this.current = AbstractShare.this.acls[this.index];
                if (i != 0) {
                    return;
                }
            }
        }

        public boolean hasNext() {
            return this.current != null;
        }

        public Object next() {
            if (this.current != null) {
                ACLDatum aCLDatum = this.current;
                // Prefetches the following slot before handing back the current one.
                advance();
                return aCLDatum;
            }
            throw new NoSuchElementException();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private static char[] toChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length < 2) {
            // Input shorter than two chars has its first char XORed with the same value that
            // decode uses at every fifth position.
            charArray[0] = (char) (charArray[0] ^ 16);
        }
        return charArray;
    }

    // Reverses the XOR mask applied to string constants.
    private static String decode(char[] cArr) {
        int i;
        int length = cArr.length;
        // Each char is XORed with a key picked by its position modulo 5, and the result is
        // interned.
        for (int i2 = 0; length > i2; i2++) {
            switch (i2 % 5) {
                case 0:
                    i = 125;
                    break;
                case 1:
                    i = 63;
                    break;
                case 2:
                    i = 47;
                    break;
                case 3:
                    i = 73;
                    break;
                default:
                    i = 16;
                    break;
            }
            cArr[i2] = (char) (cArr[i2] ^ i);
        }
        return new String(cArr).intern();
    }
}
