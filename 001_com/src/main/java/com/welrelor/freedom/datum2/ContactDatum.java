/*
 * Holds a contact's fields as a name-to-string map, plus a lazily built collection of attachment
 * children, and converts between the transfer Contact and stored rows. fromTransfer, used by the
 * constructor, fills the map from Contact attributes and syncs attachments, while createView goes
 * the other way. Persistence walks FIELD_NAMES in one fixed order for declaring, reading and
 * writing columns, so all three loops must stay aligned.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.datum.DatumCollection;
import com.welrelor.freedom.datum.HasDatumCollection;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.ContactFields;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;
import com.welrelor.util.WrappedRuntimeException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ContactDatum extends Datum implements ContactFields, HasDatumCollection {
    private DatumCollection owner;

    private static TableInfo schema2 = new TableInfo();
    /**
     * Folder key passed to syncWith when attachments come from a transfer object.
     */
    public static final String folderKey = "/Cts//";
    /**
     * Null until first written or read; setField and writeExtraFields create it on demand.
     */
    Map fields;


    public TreeNode createView(UserAccount ua, ServerContext server) throws Exception {
        Contact c = new Contact();
        Iterator iter = fields.entrySet().iterator();
        while (iter.hasNext()){
            Map.Entry entry = (Map.Entry)iter.next();
            c.setAttribute((String)entry.getKey(), (String)entry.getValue());          
        }
        c.setNodeId(getId());
        // Attachments come from the child collection, which getChildren creates if absent.
        c.setAttachments(getChildren().getDatumArray());
        return c;        
    }

    public String getField(String name) {
        checkSession();
        return (String)fields.get(name);
    }

    protected Datum cloneUnder(Datum parent) throws Exception {
        try{
            ContactDatum copy = (ContactDatum)super.cloneUnder(parent);
            // The copy gets its own collection built from this contact's children instead of
            // sharing this object's owner.
            copy.setOwner(getChildren().copyFor(copy, copy.getUserContext()));
            return copy;
        }catch(Exception ex){
            throw new WrappedRuntimeException(ex);
        }
    }
    
    void setOwner(DatumCollection owner){
        this.owner = owner;
    }
    /**
     * Removes all attachments. Any exception from the removal is rethrown wrapped as a runtime
     * exception.
     */
    public void saveAttachments(UserAccount ua, ServerContext sc) {
        try{
            getChildren().removeAll(ua, sc);
        }catch(Exception ex){
            throw new WrappedRuntimeException(ex);
        }
    }

    public void fromTransfer(Contact c, UserAccount me, UserAccount ua, ServerContext server) throws Exception{
        // Starts from an empty map so attributes missing from the transfer object do not survive
        // from an earlier state.
        initFields();
        Hashtable t = c.getAttributes();
        Enumeration iter = t.keys();
        while (iter.hasMoreElements()){
            String key = (String)iter.nextElement();
            // Going through setField drops empty or null attribute values instead of storing them.
            setField(key, (String)t.get(key));
        }
        getChildren().syncWith(c.getAttachments(), ua, me, folderKey);
    }

    public void setField(String name, String value) throws Exception {
        ensureFields();
        // An empty or null value removes the key, so the map holds only non-empty strings;
        // setField("city", "") deletes any stored city.
        if (value==null||value.length()==0){
            fields.remove(name);
        }else{
            fields.put(name, value);
        }
        markModified();

    }

    private void ensureFields(){
        if (fields==null){
            initFields();
        }
    }

    private void initFields(){
        fields = new HashMap();
    }

    public ContactDatum(Contact ct, UserAccount me, UserAccount ua, ServerContext server) throws Exception {
        super(ct, ua);
        fromTransfer(ct, me, ua, server);
    }

    public ContactDatum(){
    }

    protected int getType() {
        return 1;
    }

    public String getTableName2(){
        return "CONTACTDATUM";
    }

    public DatumCollection getChildren() throws Exception {
        // Built on first use and kept, so later calls see the same children.
        if( owner == null ) {
            owner = new DatumCollection(this);
        }
        return owner;
    }
    protected TableInfo getMetadata(){
        return schema2;
    }
    protected void checkIdMatches(PersistentReader r) throws Exception {
        super.checkIdMatches(r);
        // Resets the map before reading so fields from a previous load do not linger.
        initFields();
        for (int a=0;a<FIELD_NAMES.length;a++){
            readField(r, FIELD_NAMES[a]);
        }
    }

    private void readField(PersistentReader r, String name) throws Exception {
        String value = r.readString();
        // Null columns are skipped, so a field written as null comes back as an absent key rather
        // than a stored null.
        if (value != null){
            fields.put(name, value);
        }
    }
    protected void writeExtraFields(PersistentWriter w) throws Exception {
        super.writeExtraFields(w);
        ensureFields();
        for (int a=0;a<FIELD_NAMES.length;a++){
            // Absent fields are written as null; together with readField this keeps empty fields
            // absent across a save and reload.
            w.writeString((String)fields.get(FIELD_NAMES[a]));
        }
    }



    protected void declareIdField(FieldNameVisitor v) {
        super.declareIdField(v);
        for (int a=0;a<FIELD_NAMES.length;a++){
            v.addFieldName(FIELD_NAMES[a]);
        }
    }


}
