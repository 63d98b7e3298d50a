package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.persistency.query.ResultSetSelectQuery;

import java.sql.ResultSet;

/* Deletes all messageboard read info entries which refer to a non existing post. */
public class Patch20040202a implements Patch {

	public void destroy() throws Exception { }

	/**
	 * Deletes read-info rows whose pvalue has no matching DATUM row.
	 */
	public void init(ServerContext context) throws Exception {
		context.getLogger().log(1, "Applying Patch 20040202a...");
		switch (DatabaseType.getDatabaseTypeCode()) {
		// Checks each row on its own and gathers the orphan IDs into one OR list. For orphans 7
		// and 9 the filter becomes " ID=7 OR  ID=9".
		case 4:
			StringBuffer whereClause = new StringBuffer();
			int count = 0; // number of rows to delete
			ResultSetSelectQuery selectQ = new SqlUpdate("SELECT ID FROM DATUM WHERE ID=?"); 
			ResultSetSelectQuery qStm = new SqlUpdate("SELECT ID,pvalue FROM MESSAGEBOARDDATUM_READINFO");
			ResultSet message = qStm.createQuery().executeQuery2();
			while(message.next()) {
				long id = message.getLong(1);
				long pvalue = message.getLong(2);
				ResultSetQuery q2 = selectQ.createQuery();
				q2.setLong(1, pvalue);
				ResultSet datum = q2.executeQuery2();
				if( !datum.next() ) {
					if(count > 0) whereClause.append(" OR ");
					whereClause.append(" ID="+id);
					count++;
				}
				datum.close();
			}
			message.close();
			// With no orphans no DELETE is sent, because "WHERE " followed by nothing is not valid
			// SQL.
			if(count > 0) {
				// Now try and delete the offending rows.
				String stm = "DELETE FROM MESSAGEBOARDDATUM_READINFO WHERE "+whereClause.toString(); 
				SqlQuery u = new SqlQuery(stm);
				ResultSetQuery qq = u.createQuery();
				qq.executeQuery2(); // No need to record the result.
			}
			break;

		default:
		// Unlike case 4, this also removes rows whose DATUM exists but is not of TYPE 3.
		String whereClause2 = "DELETE FROM MESSAGEBOARDDATUM_READINFO WHERE pvalue NOT IN (SELECT ID FROM DATUM WHERE TYPE=3)";
			SqlQuery u = new SqlQuery(whereClause2);
			ResultSetQuery qq = u.createQuery();
			qq.executeQuery2(); // No need to record the result.
		break;
		}
	}
}
