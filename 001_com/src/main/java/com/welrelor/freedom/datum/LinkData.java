/*
 * Records one user's link to a share held by another account: the owner's name, the share group,
 * the share name, a link password and a linkDatumId, stored in the LINKDATA table. The constructor
 * takes these values from a TitledValue, toTitledValue gives the owner and share name back, and
 * getShareOwner resolves the owner's name to an account. Reads go through checkSession and setters
 * through markModified. The column list, readFields and writeFields share one order.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.TitledValue;
import com.welrelor.freedom.store.UserOwnedEntity;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;

public class LinkData extends  UserOwnedEntity{

    private static TableInfo tableInfo = new TableInfo();

    static final String TABLE_NAME = "LINKDATA";

    private String shareGroup;

    private String linkPassword;

    private String shareName;

    private String shareOwnerName;

    private long linkDatumId;


    public LinkData() {
    }
    public UserAccount getAccount () throws Exception {
	    return this.getUserContext();

    }

    /**
     * Looks the owner up by the stored name through the session manager, passing this link's user
     * context. collectLinks deletes a link child when this call throws.
     */
    public UserAccount getShareOwner () throws Exception {
	    com.welrelor.freedom.accounts.DomainDao eDB = EmbeddedDatabase.getSessionManager();
	    return eDB.findAccount(this.getShareOwnerName(), this.getUserContext());
    }

    /**
     * key becomes the owner name, value the share name and title the link password. linkDatumId
     * stays 0 until setLinkDatumId is called.
     */
    public LinkData ( TitledValue tv, String grp, UserAccount ua) throws Exception {
	    super(ua);
        this.setShareOwnerName(tv.key);
        this.setShareGroup( grp );
        this.setShareName(tv.value);
        this.setLinkPassword(tv.title);

    }

    /**
     * Fills only value and key; the title, group and password are not copied back.
     */
    public TitledValue toTitledValue () throws Exception  {
        	TitledValue tv = new TitledValue();
        	tv.value = this.getShareName();
        	tv.key = this.getShareOwnerName();
        return tv;
    }

    protected TableInfo getTableInfo() {
        return tableInfo;
    }

    private void setShareGroup( String shareGroup) {
        this.shareGroup = shareGroup;
        markModified();
    }

    public void setLinkPassword( String linkPassword) {
        this.linkPassword = linkPassword;
        markModified();
    }

    private void setShareName( String shareName) {
        this.shareName = shareName;
        markModified();
    }

    private void setShareOwnerName( String shareOwnerName) {
        this.shareOwnerName = shareOwnerName;
        markModified();
    }

    /**
     * Package-private, so only classes in this package set the id.
     */
    void setLinkDatumId( long linkDatumId) {
        this.linkDatumId = linkDatumId;
        markModified();
    }

    public String getShareGroup( ) {
        checkSession();
        return shareGroup;
    }

    public String getLinkPassword( ) {
        checkSession();
        return linkPassword;
    }

    public String getShareName( ) {
        checkSession();
        return shareName;
    }

    public String getShareOwnerName( ) {
        checkSession();
        return shareOwnerName;
    }

    public long getLinkDatumId( ) {
        checkSession();
        return linkDatumId;
    }



        /**
         * The order here must match readFields and writeFields: IDlinkDatum, shareownername,
         * sharegroup, sharename, linkpassword, after the superclass columns.
         */
        protected void collectFieldNames( FieldNameVisitor fieldNameVisitor1 ) {
                        super.collectFieldNames( fieldNameVisitor1 );
                        fieldNameVisitor1.addFieldName( "IDlinkDatum" );
                        fieldNameVisitor1.addFieldName( "shareownername" );
                        fieldNameVisitor1.addFieldName( "sharegroup" );
                        fieldNameVisitor1.addFieldName( "sharename" );
                        fieldNameVisitor1.addFieldName( "linkpassword" );
                    }

                    protected String getTableName() {
                        return TABLE_NAME;
                    }

                    protected void readFields( PersistentReader persistentReader1 ) throws Exception {
                        super.readFields( persistentReader1 );
                        linkDatumId = persistentReader1.readLong();
                        shareOwnerName = persistentReader1.readString();
                        shareGroup = persistentReader1.readString();
                        shareName = persistentReader1.readString();
                        linkPassword = persistentReader1.readString();
                    }

                    protected void writeFields( PersistentWriter persistentWriter ) throws Exception {
                        super.writeFields( persistentWriter );
                        persistentWriter.writeLong( linkDatumId );
                        persistentWriter.writeString( shareOwnerName );
                        persistentWriter.writeString( shareGroup );
                        persistentWriter.writeString( shareName );
                        persistentWriter.writeString( linkPassword );
                    }
                }
