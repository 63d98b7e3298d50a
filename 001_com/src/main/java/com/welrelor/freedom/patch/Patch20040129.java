/*
 * Creates the CALENDARREMINDERDATUM table, with an ID and a required rtime, in the dialect of the
 * current database type code. In every branch, ID is the primary key and refers to DATUM(ID) with
 * cascading delete, so removing a DATUM row removes its reminder. Branches 0, 1 and 4 also index
 * rtime. An unknown code throws.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.store.SqlQuery;

public class Patch20040129 implements Patch {
	public void destroy() {
	}
	
	public void init(ServerContext server) throws Exception {
        server.getLogger().log(1,"Applying Patch 20040129...");
        // database type codes: 0 SQL Server, 1 PostgreSQL, 4 MySQL
        switch (DatabaseType.getDatabaseTypeCode()) {
        case 0:
            new SqlQuery("CREATE TABLE [dbo].[CALENDARREMINDERDATUM] ([ID] [bigint] NOT NULL ,[rtime] [datetime] NOT NULL) ON [PRIMARY]").createUpdate().executeUpdate();
            // Non-unique index: in this branch and the MySQL one, reminders may share the same
            // rtime.
            new SqlQuery("CREATE  INDEX [IX_CALENDARREMINDERTIME] ON [dbo].[CALENDARREMINDERDATUM]([rtime]) ON [PRIMARY]").createUpdate().executeUpdate();
            // The clustered primary key and the cascading foreign key are added only after the
            // table and its index exist.
            new SqlQuery("ALTER TABLE [dbo].[CALENDARREMINDERDATUM] WITH NOCHECK ADD CONSTRAINT [PK_CALENDARREMINDERDATUM] PRIMARY KEY  CLUSTERED ( [ID] )  ON [PRIMARY]").createUpdate().executeUpdate();
            new SqlQuery("ALTER TABLE [dbo].[CALENDARREMINDERDATUM] ADD CONSTRAINT [FK_CALENDARREMINDERDATUM_DATUM] FOREIGN KEY ( [ID] ) REFERENCES [dbo].[DATUM] ( [ID] ) ON DELETE CASCADE").createUpdate().executeUpdate();
            break;
            
        // Code 3 declares both constraints inline and adds no index on rtime.
        case 3:
            new SqlQuery("CREATE TABLE CALENDARREMINDERDATUM (ID bigint NOT NULL, rtime timestamp NOT NULL, CONSTRAINT PK_CALENDARREMINDERDATUM PRIMARY KEY (ID), CONSTRAINT FK_CALENDARREMINDERDATUM_DATUM FOREIGN KEY (ID) REFERENCES DATUM(ID) ON DELETE CASCADE)").createUpdate().executeUpdate();
            break;
        
        case 1:
            // PostgreSQL declares the cascading reference inline on id and the primary key as a
            // table constraint, then adds a btree index on rtime.
            new SqlQuery("CREATE TABLE calendarreminderdatum (id bigint NOT NULL REFERENCES datum (id) ON DELETE CASCADE,rtime timestamp NOT NULL, Constraint \"calendarreminderdatum_pkey\" Primary Key (\"id\"))").createUpdate().executeUpdate();
            new SqlQuery("CREATE INDEX ix_calendarremindertime ON calendarreminderdatum USING btree (rtime)").createUpdate().executeUpdate();
            break;
		case 4:
			// TYPE = INNODB is needed for MySQL to enforce the foreign key added in the last step
			// of this branch.
			new SqlQuery("CREATE TABLE CALENDARREMINDERDATUM (ID bigint NOT NULL, rtime datetime NOT NULL) TYPE = INNODB").createUpdate().executeUpdate();
			new SqlQuery("ALTER TABLE CALENDARREMINDERDATUM ADD PRIMARY KEY (ID);").createUpdate().executeUpdate();
			new SqlQuery("CREATE INDEX IX_CALENDARREMINDERDATUM ON CALENDARREMINDERDATUM (rtime)").createUpdate().executeUpdate();
			new SqlQuery("ALTER TABLE CALENDARREMINDERDATUM ADD CONSTRAINT FK_CALENDARREMINDERDATUM_DATUM FOREIGN KEY (ID) REFERENCES DATUM (ID) ON DELETE CASCADE").createUpdate().executeUpdate();
			break;
        default:
                throw new Exception("Unknown db type");
        }

	}
	
	
}
