/*
 * Adds an nattachments column to MESSAGEDATUM and MAILDATUM and fills it from ATTACHMENT. Both
 * ALTER statements must run first so the UPDATEs have a column to set.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;

/** Add fields to table MESSAGEDATUM and MAILDATUM, and populate these with existing nAttachments */
public class Patch20020320 implements Patch {
	public void destroy() {
	}
	public void init(ServerContext server) throws Exception {
		server.getLogger().log(1, "Applying Patch 20020320...");
		new SqlQuery("ALTER TABLE MESSAGEDATUM ADD nattachments int").createUpdate().executeUpdate();
		new SqlQuery("ALTER TABLE MAILDATUM ADD nattachments int").createUpdate().executeUpdate();
		// The correlated COUNT gives each row with a positive ID its number of attachments, or 0
		// when it has none. Rows with ID 0 or below keep NULL.
		new SqlQuery("UPDATE MESSAGEDATUM SET nattachments=(SELECT COUNT(*) FROM attachment WHERE IDparentdatum=MESSAGEDATUM.ID) WHERE ID>0").createUpdate().executeUpdate();
		new SqlQuery("UPDATE MAILDATUM SET nattachments=(SELECT COUNT(*) FROM attachment WHERE IDparentdatum=MAILDATUM.ID) WHERE ID>0").createUpdate().executeUpdate();
	}
}
