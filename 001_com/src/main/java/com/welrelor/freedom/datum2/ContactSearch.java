/*
 * Builds and runs SQL over CONTACTDATUM joined with DATUM, limited to contacts whose parent is one
 * of the given node ids and filtered by text terms from a NodeSnapshot. count builds its own COUNT
 * query, while search gets its SQL from ContactPageQuery and binds parameters in the order the
 * current database type expects. Both share appendCriteria, so a term changed there affects
 * counting and paging alike.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.model.ContactFields;
import com.welrelor.freedom.model.NodeSnapshot;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.query.Query;
import com.welrelor.persistency.query.ResultSetQuery;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ContactSearch extends LikeClauseBuilder implements ContactFields {
    /**
     * Emits one parent placeholder per node; for 3 nodes the clause reads (D.IDparent=? OR
     * D.IDparent=? OR D.IDparent=?). One placeholder is emitted even when resultCount is 0.
     */
    private String buildCountSql(int resultCount, NodeSnapshot m){
        StringBuffer b = new StringBuffer("SELECT COUNT(*) FROM CONTACTDATUM AS MD INNER JOIN DATUM AS D ON MD.ID=D.ID WHERE (D.IDparent=?");
        for (int a=1;a<resultCount;a++){
            b.append(" OR D.IDparent=?");
        }
        b.append(")");
        appendCriteria(b, m);
        return b.toString();
    }

    public int count(long[] nodes, NodeSnapshot m) throws Exception{
        String sql = buildCountSql(nodes.length, m);
        ResultSetQuery stmt= new SqlUpdate(sql).createQuery();
        // JDBC parameters are 1-based; each node id fills the next placeholder in the order
        // buildCountSql created them.
        int c = 1;
        for( int a = 0; a < nodes.length; a++ ){
            stmt.setLong(c++, nodes[a]);
        }
        ResultSet rs=stmt.executeQuery2();
        // COUNT(*) returns a single row whose only column is the count.
        rs.next();
        return rs.getInt(1);
    }
    
    public ContactSearch(String[] p){
        super(p);
    }
    
    void appendCriteria(StringBuffer b, NodeSnapshot m){
        // The name term forms one AND group matching first, middle or last name, added only when
        // its text is non-empty.
        if (m.origin!=null && m.origin.getText().length()>0){
            b.append(" AND ("); 
            appendTextMatch(b, "MD.first", m.origin, "");
            appendTextMatch(b, "MD.middle", m.origin, " OR ");
            appendTextMatch(b, "MD.last", m.origin, " OR ");
            b.append(" )");
        }
        // Single-column terms go straight to appendTextMatch with an AND prefix; how a null or
        // empty term is handled is left to that method.
        appendTextMatch(b, "MD.company", m.target, " AND ");
        appendTextMatch(b, "MD.notes", m.anchor, " AND ");
        if (m.previous!=null && m.previous.getText().length()>0){
            b.append(" AND ("); 
            appendTextMatch(b, "MD.email", m.previous, "");
            appendTextMatch(b, "MD.email2", m.previous, " OR ");
            b.append(" )");           
        }
        if (m.next!=null && m.next.getText().length()>0){
            // The address term is OR-ed across all home and work address columns inside one AND
            // group.
            b.append(" AND (");
            appendTextMatch(b, "MD.address1", m.next, "");
            appendTextMatch(b, "MD.address2", m.next, " OR ");
            appendTextMatch(b, "MD.city", m.next, " OR ");
            appendTextMatch(b, "MD.postcode", m.next, " OR ");
            appendTextMatch(b, "MD.state", m.next, " OR ");
            appendTextMatch(b, "MD.country", m.next, " OR ");
            
            appendTextMatch(b, "MD.waddress1", m.next, "OR ");
            appendTextMatch(b, "MD.waddress2", m.next, " OR ");
            appendTextMatch(b, "MD.wcity", m.next, " OR ");
            appendTextMatch(b, "MD.wpostcode", m.next, " OR ");
            appendTextMatch(b, "MD.wstate", m.next, " OR ");
            appendTextMatch(b, "MD.wcountry", m.next, " OR "); 
            
            b.append(" )");
        }
        appendTextMatch(b, "MD.department", m.parentRef, " AND ");
        appendTextMatch(b, "MD.custom1", m.childRef, " AND ");
        appendTextMatch(b, "MD.custom2", m.leftRef, " AND ");
        appendTextMatch(b, "MD.custom3", m.rightRef, " AND ");
        appendTextMatch(b, "MD.custom4", m.sibling, " AND ");        
    }    
    public List search(int orderBy, int asc, long[] nodes, int offset, int limit, NodeSnapshot m) throws Exception {
        // A zero limit returns an empty list without touching the database.
        if (limit==0){
            return new ArrayList();
        }
        // orderBy indexes the inherited columns array; asc equal to 1 is passed as true, any other
        // value as false.
        Query q = new ContactPageQuery(this, nodes.length, columns[orderBy], asc == 1, offset, limit, m).createQuery();
        int c=1;
        
        // Parameter order depends on how each database type pages its results
        switch (DatabaseType.getDatabaseTypeCode()){
            // Type 0 binds the node ids twice in a row; with 2 nodes that fills parameters 1 to 4.
            case 0:
                for (int a=0;a<nodes.length;a++){
                    q.setLong(c++, nodes[a]);
                }
                for (int a=0;a<nodes.length;a++){
                    q.setLong(c++, nodes[a]);
                }
                break;
            case 2:
                // Type 2 takes offset and limit ahead of the node ids.
                q.setInt(c++, offset);
                q.setInt(c++, limit);
                for (int a=0;a<nodes.length;a++){
                    q.setLong(c++, nodes[a]);
                }
                break;
            case 1:
            case 4:
                // Types 1 and 4 take the node ids first, then limit, then offset; with 2 nodes,
                // limit goes to parameter 3 and offset to 4.
                for (int a=0;a<nodes.length;a++){
                    q.setLong(c++, nodes[a]);
                }
                q.setInt(c++, limit);
                q.setInt(c++, offset);
                break;
            case 3:
                // Type 3 binds only the node ids.
                for (int a=0;a<nodes.length;a++){
                    q.setLong(c++, nodes[a]);
                }
                break;
            default:
                throw new RuntimeException("Illegal db type: "+DatabaseType.getDatabaseTypeCode());
        }
        
        // Type 3 pages the rows through list(offset, limit); the other types return every row the
        // query yields.
        return DatabaseType.getDatabaseTypeCode()==3?q.list(offset, limit):q.all(); 
    }    
}
