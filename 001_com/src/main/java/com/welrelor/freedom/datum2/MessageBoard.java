/*
 * Represents a shareable message board and tracks which messages have been read through a map
 * backed by the MESSAGEBOARDDATUM_READINFO table. The map is created lazily on first access, and
 * markRead, markUnread and isRead all go through it. countUnread queries the database directly
 * instead, with one query form for database type 4 and another for every other type.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.ShareableDatum;
import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.store.LongKeyMap;
import com.welrelor.freedom.store.SqlUpdateBase;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.TableInfo;
import com.welrelor.persistency.query.ResultSetQuery;

import java.sql.ResultSet;
import java.util.Map;

public class MessageBoard extends ShareableDatum {
    /**
     * Both statements are static, so every board shares them.
     */
    private static SqlUpdateBase unreadCountStatement = new UnreadCountStatement();
    private static SqlUpdateBase readInfoCountStatement = new ReadInfoCountStatement();
    /**
     * Keyed by message id; created by loadReadInfo and not replaced afterwards.
     */
    protected Map readInfo;

    
    public MessageBoard() {
        
    }
    
    
    protected String getDatumType() {
        return "messageboard";
    }
    
    
    public Map getReadInfo() throws Exception{
        loadReadInfo();
        return readInfo;
    }    
    
    public int countUnread(ServerContext sc, MessageBoard mbm) throws Exception{
        if (mbm==null){
            // Without a separate board, both the messages and the read records come from this
            // board.
            mbm=this;
        }
        // Database type 4 subtracts the read entries from the child count
        if (DatabaseType.getDatabaseTypeCode()==4){
            // Read records are counted for this board and subtracted from the children of mbm; 10
            // children with 3 read records gives 7.
            ResultSetQuery stmt=readInfoCountStatement.createQuery();
            stmt.setLong(1, getId());
            ResultSet rs=stmt.executeQuery2();
            rs.next();  
            int count=rs.getInt(1);            
            return mbm.countChildren()-count;            
        }else{
            ResultSetQuery stmt=unreadCountStatement.createQuery();
            // The first parameter selects the messages under mbm, the second the board whose read
            // records exclude them.
            stmt.setLong(1, mbm.getId());
            stmt.setLong(2, getId());               
            ResultSet rs=stmt.executeQuery2();
            rs.next();       
            return rs.getInt(1);
        }
    }    
        
    public void markUnread(long id) throws Exception{
        getReadInfo().remove(new Long(id));
    }
    
    public boolean isRead(long id) throws Exception{
        return getReadInfo().containsKey(new Long(id));
    }    
    
    public void markRead(long id) throws Exception{
        Long l=new Long(id);
        // The id serves as both key and value; isRead checks only whether the key is present.
        getReadInfo().put(l, l);        
    }
    
    private void loadReadInfo() throws Exception{
        if (readInfo==null){
            // The map is bound to this board and the read-info table; it is built once and reused
            // by every later call.
            readInfo=new LongKeyMap("MESSAGEBOARDDATUM_READINFO", this);
        }
    }
    
    /**
     * Shares are set only once the board is persisted. The rights (count) are the linked share's
     * permissions, or -1 (all) when the board is not linked.
     */
    public TreeNode createView(UserAccount ua, ServerContext server) throws Exception {
        
        MessageBoardCollection m = new MessageBoardCollection(getName6());
        if (isPersisted()){
            m.getSharing().shares=getShares();
        }    
        if (isLinked()){
            m.getSharing().link=getShareRules();
            m.getSharing().count=getLinkedShare().getPermissions();
        }else{
            m.getSharing().count=-1;
        }
        m.setNodeId(getId());
        return m;
    }  
    public String getShareGroup(){
        return "MBoards";
    }

    public MessageBoard(MessageBoardCollection mb, UserAccount ua) throws Exception {
        super(mb, ua);
    }
    
    protected int getType() {
        return 4;
    }
    public String getTableName2() {
        return null;
    }
    protected TableInfo getMetadata() {
        return null;
    }    


}
