/*
 * Adds an IDparent column to MAILDATUM and fills it from the matching DATUM row, using SQL written
 * for each database type code. Codes 0, 1 and 4 alter the table in place, fill it with an update
 * joined on ID and index the new column. Code 3 instead rebuilds both mail tables through
 * temporary copies, and any other code leaves the schema unchanged.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

/* Add an IDparent column to MAILDATUM, copied from DATUM */
public class Patch20040209 implements Patch {
	
	public void destroy() throws Exception { }

	public void init(ServerContext context) throws Exception {	
		context.getLogger().log(1, "Applying Patch 20040209...");
		switch (DatabaseType.getDatabaseTypeCode()) {
		case 0:
			new SqlQuery("ALTER TABLE MAILDATUM ADD IDparent bigint").createQuery().executeQuery2();
			// Uses the UPDATE with FROM join form; code 1 gets the same result with a correlated
			// subquery.
			new SqlQuery("UPDATE MAILDATUM SET IDparent=d.IDparent FROM MAILDATUM m, DATUM d WHERE m.ID=d.ID").createQuery().executeQuery2();
			new SqlQuery("CREATE INDEX [IX_MAILDATUMIDPARENT] ON [dbo].[MAILDATUM]([IDparent]) ON [PRIMARY]").createQuery().executeQuery2();
			break;
		case 1:
			new SqlQuery("ALTER TABLE MAILDATUM ADD COLUMN IDparent bigint").createQuery().executeQuery2();
			new SqlQuery("UPDATE MAILDATUM SET IDParent=(SELECT IDparent FROM DATUM WHERE DATUM.ID=MAILDATUM.ID)").createQuery().executeQuery2();
			new SqlQuery("CREATE INDEX ix_maildatumidparent ON MAILDATUM USING btree (IDparent)").createQuery().executeQuery2();
			break;
		case 3:
			// TEMP lists the mail columns followed by IDParent, so its order must match MAILDATUM
			// once the column is added below.
			new SqlQuery("CREATE TABLE TEMP (ID bigint, FFROM VARCHAR,FTO VARCHAR,FCC VARCHAR,FBCC VARCHAR,FSUBJECT VARCHAR,FDATE TIMESTAMP,FREAD BOOLEAN,NATTACHMENTS INTEGER,FSIZE BIGINT,HASHTML BOOLEAN,REPLYTO VARCHAR,POP3ID VARCHAR,nvattachments INTEGER,IDParent bigint)").createQuery().executeQuery2();
			// The inner join leaves out mail rows that have no matching DATUM row, so they are not
			// reinserted later.
			new SqlQuery("INSERT INTO TEMP SELECT M.*, D.IDParent FROM MAILDATUM M JOIN DATUM D on M.ID=D.ID").createQuery().executeQuery2();
			new SqlQuery("CREATE TABLE TEMPBODY (ID bigint, BODY VARCHAR,HTMLBODY VARCHAR,HEADERS LONGVARCHAR)").createQuery().executeQuery2();
			// Bodies are copied out before MAIL_DATUM_BODY is emptied and are restored only after
			// MAILDATUM is refilled.
			new SqlQuery("INSERT INTO TEMPBODY SELECT * FROM MAIL_DATUM_BODY").createQuery().executeQuery2();
			// The column must exist before INSERT SELECT * FROM TEMP, or the column counts differ.
			new SqlQuery("ALTER TABLE MAILDATUM ADD COLUMN IDparent bigint").createQuery().executeQuery2();
			new SqlQuery("DELETE FROM MAILDATUM").createQuery().executeQuery2();
			new SqlQuery("DELETE FROM MAIL_DATUM_BODY").createQuery().executeQuery2();
			new SqlQuery("INSERT INTO MAILDATUM SELECT * FROM TEMP").createQuery().executeQuery2();
			new SqlQuery("DROP TABLE TEMP").createQuery().executeQuery2();
			new SqlQuery("INSERT INTO MAIL_DATUM_BODY SELECT * FROM TEMPBODY").createQuery().executeQuery2();
			new SqlQuery("DROP TABLE TEMPBODY").createQuery().executeQuery2();
			break;
		case 4:
			new SqlQuery("ALTER TABLE MAILDATUM ADD COLUMN IDparent bigint").createQuery().executeQuery2();
			new SqlQuery("UPDATE MAILDATUM, DATUM SET MAILDATUM.IDparent=DATUM.IDParent WHERE MAILDATUM.ID=DATUM.ID").createQuery().executeQuery2();
			new SqlQuery("CREATE INDEX IX_MAILDATUMIDPARENT ON MAILDATUM (IDparent)").createQuery().executeQuery2();
			break;
		default:
			break;
		}
	}
}
