/*
 * Fills ATTACHMENT.size for every attachment row. For each row it looks up the owning account,
 * asks the resource store for getLastModified on the attachment path, and writes that number back
 * through Patch20020204aUpdateQuery. It needs the size column that Patch20020204 adds. Afterwards
 * the server is reloaded and the column is summed, so the log shows the total as read next to the
 * total as stored.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.persistency.query.ResultSetSelectQuery;
import com.welrelor.persistency.query.UpdateQuery;

import java.sql.ResultSet;

/** Add correct attachment sizes according to actual file sizes. */
public class Patch20020204a implements Patch {
	public void destroy() {
	}
	public void init(ServerContext server) throws Exception {
		server.getLogger().log(1, "Applying Patch 20020204a...");

		DomainDao domain = server.getSecurityManager();
		ResourceStore resourceStore = server.getResourceStore();

		ResultSetSelectQuery selectQuery = new SqlUpdate("SELECT * FROM ATTACHMENT");
		Patch20020204aUpdateQuery updateQuery = new Patch20020204aUpdateQuery(this);

		ResultSetQuery resultQuery = selectQuery.createQuery();
		ResultSet rs = resultQuery.executeQuery2();
		long totalSize = 0;
		while (rs.next()) {
			// Columns are read by position from SELECT *, so this relies on ATTACHMENT holding the
			// ID in column 1, the owning user's ID in column 3 and the path in column 6.
			long idattachment = rs.getLong(1);
			long iduser = rs.getLong(3);
			String path = rs.getString(6);
			UserAccount account = domain.findUserByKey(iduser);
			long size;
			try {
				// Any failure from the store, such as a missing file, stores 0 for that attachment
				// and the loop carries on.
				size = resourceStore.getLastModified(account, path);
			} catch (Exception e) {
				// On error assume zero size.
				size = 0;
			}
			totalSize += size;
			// Update
			UpdateQuery update = updateQuery.prepare();
			// Binding order follows the UPDATE text: parameter 1 is the size and parameter 2 the
			// attachment ID.
			update.setLong(1, size);
			update.setLong(2, idattachment);
			update.executeUpdate();
			server.getLogger().log(2, "  updated attachment " + idattachment
				+ " for user " + account.getName()
				+ " SIZE= " + size);
		}
		server.getLogger().log(1, "Total size of attachments, as read: " + totalSize);

		server.reload();

		// Verify total size.
		ResultSetQuery sumQuery = new SqlUpdate("SELECT SUM(size) FROM ATTACHMENT").createQuery();
		ResultSet rsd = sumQuery.executeQuery2();
		// SUM returns one row even for an empty ATTACHMENT table, holding NULL, which getLong
		// reads as 0.
		if (rsd.next()) {
			long sumSize = rsd.getLong(1);
			server.getLogger().log(1, "Total size of attachments, as per db: " + sumSize);
		} else {
			server.getLogger().log(1, "No attachments");
		}
	}
}
