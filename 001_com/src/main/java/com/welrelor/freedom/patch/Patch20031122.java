/*
 * Adds MAILDATUM.nvattachments and fills it with each mail's attachment count, minus one where the
 * mail has a message.html attachment. It first copies nattachments, then lowers the count.
 * Database type codes 0 and 1 do this with a single subquery update, and any other code uses a
 * row-by-row loop. For example, a mail with nattachments 3, one of them message.html, ends with
 * nvattachments 2.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.query.StatementQuery;
import com.welrelor.persistency.query.UpdateQuery;

import java.sql.ResultSet;

/**
 * Adds the nvattachments column to MAILDATUM, counting the attachments other than message.html
 * 
 */
public class Patch20031122 implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20031122...");

			if( DatabaseType.getDatabaseTypeCode() == 0 ) {	   
				new SqlQuery("ALTER TABLE MAILDATUM ADD nvattachments INT").prepare().executeUpdate();
			} else {
		     		new SqlQuery("ALTER TABLE MAILDATUM ADD COLUMN nvattachments INT").prepare().executeUpdate();
			}

			// The copy must come before either decrement, because the decrement subtracts from
			// nvattachments itself.
			new SqlQuery("UPDATE MAILDATUM SET nvattachments=nattachments").prepare().executeUpdate();

			// other databases update the rows one at a time instead of using a subquery
			if( DatabaseType.getDatabaseTypeCode() != 0 
			&& DatabaseType.getDatabaseTypeCode() != 1 ) {

    		    ResultSet results = new SqlUpdate( "SELECT IDparentdatum FROM ATTACHMENT WHERE name='message.html'" ).prepare().executeQuery();
			    StatementQuery update = new SqlQuery( "UPDATE MAILDATUM SET nvattachments=(nvattachments-1) WHERE ID=?" );
		 	    while( results.next() ) {
		            long id = results.getLong(1);
	   	            // The statement is prepared again for each parent id, bound to that id and
	   	            // run. A dot goes to standard output per row as progress.
	   	            UpdateQuery q = update.prepare();
        	        q.setLong( 1, id );
               	    q.executeUpdate();
					System.out.print( '.' );
			    }
				System.out.println();
   	            results.close();

			} else {
		 		new SqlQuery( "UPDATE MAILDATUM SET nvattachments=(nvattachments-1) WHERE ID IN (SELECT IDparentdatum "
					+ "FROM ATTACHMENT WHERE name='message.html')" ).prepare().executeUpdate();
			}

    }

}
