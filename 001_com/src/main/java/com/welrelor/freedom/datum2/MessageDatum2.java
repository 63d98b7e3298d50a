/*
 * Stores a message posted to a board: metadata columns for sender, subject, date, attachment
 * count, size and an HTML flag, plus header and body text in a separate body row. The constructor
 * syncs or copies attachments, takes the HTML body from an attachment named message.html, computes
 * the stored size and charges the header size to the owner's usage. insertRow writes the body row
 * after the base row, and beforeDelete releases usage and attachments, then runs its delete
 * statement keyed by this id. Header and body sit in transient fields, outside the metadata
 * columns written by writeExtraFields.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.datum.BaseAttachment;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.datum.DatumCollection;
import com.welrelor.freedom.datum.HasDatumCollection;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.MessageBoard;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.store.SqlQueryBase;
import com.welrelor.freedom.store.SqlUpdateBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.persistency.query.UpdateQuery;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtil;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Iterator;

public class MessageDatum2 extends Datum implements HasDatumCollection {
    
    public static final String TABLE_NAME2 = "MESSAGEDATUM";
        
    public static String folderKey = "/Mbm//";
    
    private static SqlQueryBase deleteStatement;
    private static SqlQueryBase insertStatement;
    private static SqlUpdateBase cachedBodyStatement;
    private static SqlUpdateBase bodyStatement;
        

    /**
     * Guards saveAttachments so usage is released once per instance; being transient it is not
     * persisted.
     */
    private transient boolean saved = false;
    /**
     * Cached body text; getBody fills it from the database when null.
     */
    private transient String body;
    private transient String header;
    private DatumCollection attachments;
    private static TableInfo persistence = new TableInfo();
    
    private boolean hasHtml;        
    private long size;
    private int attachmentCount;
    private long date;
    private String subject;
    private String from;
    static {
        bodyStatement = new MessageBodyQuery();
        cachedBodyStatement = new MessageHtmlBodyQuery();
        insertStatement = new MessageBodyInsertQuery();
        deleteStatement= new MessageBoardReadInfoDelete();
    }
    protected void insertRow(Connection cn) throws Exception {
        // The base row is inserted first; the body row is then keyed by the same id, bound in the
        // order id, header, body.
        super.insertRow(cn);
        UpdateQuery q = insertStatement.createUpdate();
        int c = 1;
        q.setLong(c++, getId());
        q.setString(c++, header);
        q.setString(c++, body);
        q.executeUpdate();
    }    
    protected void beforeDelete() throws Exception {
        // Attachments are handled before the delete statement runs and before the base delete.
        saveAttachments(getUserContext(), ServiceRegistry.getContext());                
        UpdateQuery q = deleteStatement.createUpdate();
        q.setLong(1, getId());
        q.executeUpdate();     
        super.beforeDelete();
    }            
    public void saveAttachments(UserAccount ua, ServerContext sc)  throws Exception{
        if (!saved){
            // The recorded size covers attachments plus twice the header length, and all of it is
            // subtracted from the account's usage.
            ua.adjustUsage(-getSize());
            getChildren().updateAll(ua, sc, false);
            saved=true;        
        }      
    }    
    
    public String loadBody(UserAccount ua, ResourceStore rStore) throws Exception{
        ResultSetQuery stmt=bodyStatement.createQuery();
        stmt.setLong(1, getId());
        ResultSet rs=stmt.executeQuery2();
        // A missing body row raises an error rather than returning null.
        if (!rs.next()){
            throw new Exception("Body not found for message: id="+getId());
        }
        return rs.getString(1);              
    }
    
    // Only the first attachment is checked for the HTML body
    private String loadHtmlBody(UserAccount ua, ResourceStore rStore) throws Exception{
        Iterator iter = getChildren().iterator();
        if (iter.hasNext()){
            BaseAttachment a = (BaseAttachment)iter.next();
            // The name is compared ignoring case; any other first attachment, or none at all,
            // yields null.
            if (a.getDisplayName().equalsIgnoreCase("message.html")){ 
                CharArrayWriter writer=new CharArrayWriter();
                Reader reader=rStore.openTextReader(ua, a.getInternalFilePath());                             
                // The whole file is read into memory through a 512-unit buffer.
                new StreamCopier(512).copy(reader, writer);
                reader.close();
                return writer.toString();
            }
        }
        return null;
    }
    
    public String getBody(UserAccount ua, ResourceStore rStore) throws Exception{
        // The body is fetched once and cached in the transient field for later calls.
        if (body==null){
            ResultSetQuery stmt=cachedBodyStatement.createQuery();
            stmt.setLong(1, getId());
            ResultSet rs=stmt.executeQuery2();
            if (!rs.next()){
                throw new Exception("Body not found for message: id="+getId());
            }
            body=rs.getString(1);      
            rs.close();
        }
        return body;
    }
    private void setHeaderAndBody(String header, String body) throws Exception{
        this.header=TextUtil.normalize(header);   
        this.body=TextUtil.normalize(body);
        // hasHtml is true only when the normalized HTML body is non-empty.
        setHasHtml(this.body.length()>0);               
    }
    
    public DatumCollection getChildren() throws Exception {
        if( attachments == null ){
            attachments = new DatumCollection(this);
        }
        return attachments;
    }
    public TreeNode createView(UserAccount ua, ServerContext server) throws Exception {
        MessageBoard b = new MessageBoard();
        b.created=getDate();
        b.address=getFrom();
        // The transfer fields are reused: address carries the stored from value, sender the
        // subject, pinned the HTML flag and sequence the size.
        b.sender=getSubject();
        long id=getId();        
        b.setNodeId(id);
        b.setName(Long.toString(id));
        b.pinned=isHasHtml();
        b.sequence=getSize();        
        // Attachments are loaded for the view only when the stored count is positive.
        if (getAttachmentCount()>0){
            b.setAttachments(getChildren().getDatumArray());
        }
        return b;
    }
    public MessageDatum2(UserAccount ua, UserAccount owner, ServerContext ss, MessageBoard mb, DatumCollection copyAttachments) throws Exception {
        super(mb, owner);
        setFrom(mb.address);
        setSubject(TextUtil.normalize(mb.sender));
        setDate(System.currentTimeMillis());       
        long totalSize=0;                
        // With no collection to copy, attachments come from the transfer object and are synced
        // into this message's folder.
        if (copyAttachments==null){
            Attachment2[] attachments=mb.getAttachments();
            if (attachments!=null && attachments.length>0){
                totalSize+=getChildren().syncWith(mb.getAttachments(), owner, ua, folderKey);
                setAttachmentCount(attachments.length);
            }else{
                setAttachmentCount(0);    
            }            
        }else{
            // With a collection given, it is copied under this message, and the count and size are
            // taken from the copy.
            this.attachments=copyAttachments.copyFor(this, owner, folderKey);
            setAttachmentCount(this.attachments.size());
            totalSize+=this.attachments.getTotalSize();
        }
        // Must run after the attachments are in place, because loadHtmlBody reads the first child;
        // the transfer body becomes the header and the message.html content becomes the body.
        setHeaderAndBody(TextUtil.normalize(mb.body), loadHtmlBody(owner, ss.getResourceStore()));        
        // Two units per character are charged: a 100-character header counts as 200.
        int bodyHeaderSize=header.length()*2;
        setSize(totalSize+bodyHeaderSize);   
        // Only the header charge is added here; saveAttachments later subtracts the whole stored
        // size.
        owner.adjustUsage((long) bodyHeaderSize);           
    }
    
    public MessageDatum2(UserAccount ua, UserAccount owner, ServerContext ss, MessageBoard mb) throws Exception {
        this(ua, owner, ss, mb, null);
    }    
    
    public MessageDatum2() {        
    }
    
    private void setHasHtml(boolean v) {
        hasHtml = v;
        markModified();
    }
    
    private void setSize(long v) {
        size = v;
        markModified();
    }
    
    private void setAttachmentCount(int v) {
        attachmentCount = v;
        markModified();
    }
    
    private void setDate(long v) {
        date = v;
        markModified();
    }
    
    private void setSubject(String v) {
        subject = v;
        markModified();
    }
    
    private void setFrom(String v) {
        from = v;
        markModified();
    }
    
    /**
     * Each getter checks the session before returning the stored value.
     */
    public boolean isHasHtml() {
        checkSession();
        return hasHtml;
    }
    
    public long getSize() {
        checkSession();
        return size;
    }
    
    public int getAttachmentCount() {
        checkSession();
        return attachmentCount;
    }
    
    public long getDate() {
        checkSession();
        return date;
    }
    
    public String getSubject() {
        checkSession();
        return subject;
    }
    
    public String getFrom() {
        checkSession();
        return from;
    }
    protected int getType() {
        return 3;
    }
    public String getTableName2() {
        return TABLE_NAME2;
    }
    protected TableInfo getMetadata() {
        return persistence;
    }
    /**
     * Column order must match checkIdMatches and writeExtraFields: fromfield, subject, datefield,
     * nattachments, fsize, hashtml.
     */
    protected void declareIdField(FieldNameVisitor v) {
        super.declareIdField(v);
        v.addFieldName("fromfield");
        v.addFieldName("subject");
        v.addFieldName("datefield");
        v.addFieldName("nattachments");
        v.addFieldName("fsize");
        v.addFieldName("hashtml");
    }
    protected void checkIdMatches(PersistentReader r) throws Exception {
        super.checkIdMatches(r);
        from = r.readString();
        subject = r.readString();
        date = r.readTimeMillis();
        attachmentCount = r.readInt();
        size = r.readLong();
        hasHtml = r.readBoolean();
    }
    protected void writeExtraFields(PersistentWriter w) throws Exception {
        super.writeExtraFields(w);
        w.writeString(from);
        w.writeString(subject);
        w.writeTimestamp(date);
        w.writeInt(attachmentCount);
        w.writeLong(size);
        w.writeBoolean(hasHtml);
    }

}
