/*
 * Creates the WLISTADDRESS table, with a bigint ID and a required address, in the SQL dialect that
 * the current database type code selects. Every branch makes ID the primary key and links it to
 * DATUM(ID) so that deleting a DATUM row removes its row here. Branches 0, 1 and 4 also add a
 * unique index on address. An unrecognised code throws instead of creating anything.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.store.SqlQuery;

public class Patch20031229b implements Patch {
	public void destroy() {
	}
	
	public void init(ServerContext server) throws Exception {
        server.getLogger().log(1,"Applying Patch 20031229b...");
        // database type codes: 0 SQL Server, 1 PostgreSQL, 4 MySQL
        switch (DatabaseType.getDatabaseTypeCode()) {
        case 0:
            // The table must exist first; the unique index, the clustered primary key and the
            // cascading foreign key are then layered on in separate statements.
            new SqlQuery("CREATE TABLE [dbo].[WLISTADDRESS] ([ID] [bigint] NOT NULL ,[address] [nvarchar] (255) NOT NULL) ON [PRIMARY]").createUpdate().executeUpdate();
            new SqlQuery("CREATE  UNIQUE  INDEX [IX_WLISTADDRESS] ON [dbo].[WLISTADDRESS]([address]) ON [PRIMARY]").createUpdate().executeUpdate();
            new SqlQuery("ALTER TABLE [dbo].[WLISTADDRESS] WITH NOCHECK ADD CONSTRAINT [PK_WLISTADDRESS] PRIMARY KEY  CLUSTERED ( [ID] )  ON [PRIMARY]").createUpdate().executeUpdate();
            new SqlQuery("ALTER TABLE [dbo].[WLISTADDRESS] ADD CONSTRAINT [FK_WLISTADDRESS_DATUM] FOREIGN KEY ( [ID] ) REFERENCES [dbo].[DATUM] ( [ID] ) ON DELETE CASCADE").createUpdate().executeUpdate();
            break;
            
        // Code 3 declares the primary key and the cascading foreign key inline in a single
        // statement and adds no unique index on address.
        case 3:
            new SqlQuery("CREATE TABLE WLISTADDRESS (ID bigint NOT NULL, address varchar(255) NOT NULL, CONSTRAINT PK_WLISTADDRESS PRIMARY KEY (ID), CONSTRAINT FK_WLISTADDRESS_DATUM FOREIGN KEY (ID) REFERENCES DATUM(ID) ON DELETE CASCADE)").createUpdate().executeUpdate();
            break;
        
        case 1:
            new SqlQuery("CREATE TABLE wlistaddress (id bigint NOT NULL,address varchar(255) NOT NULL, Constraint \"wlistaddress_pkey\" Primary Key (\"id\"))").createUpdate().executeUpdate();
            new SqlQuery("CREATE UNIQUE INDEX ix_wlistaddress ON wlistaddress USING btree (address)").createUpdate().executeUpdate();

            // The link to datum is built from three constraint triggers rather than a FOREIGN KEY
            // clause: this one checks inserts and updates on wlistaddress, the next cascades
            // deletes from datum, and the last handles updates of datum.
            new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_wlistaddress_datum\" AFTER INSERT OR UPDATE ON \"wlistaddress\"  FROM \"datum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE \"RI_FKey_check_ins\" ('fk_domain_community', 'wlistaddress', 'datum', 'UNSPECIFIED', 'id', 'id')").createUpdate().executeUpdate();
            new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_wlistaddress_datum\" AFTER DELETE ON \"datum\"  FROM \"wlistaddress\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE \"RI_FKey_cascade_del\" ('fk_domain_community', 'wlistaddress', 'datum', 'UNSPECIFIED', 'id', 'id')").createUpdate().executeUpdate();
            new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_wlistaddress_datum\" AFTER UPDATE ON \"datum\"  FROM \"wlistaddress\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE \"RI_FKey_noaction_upd\" ('fk_domain_community', 'wlistaddress', 'datum', 'UNSPECIFIED', 'id', 'id')").createUpdate().executeUpdate();
            break;
		case 4:
			// TYPE = INNODB selects the InnoDB engine, which MySQL needs to enforce the foreign
			// key added at the end of this branch.
			new SqlQuery("CREATE TABLE WLISTADDRESS (ID bigint NOT NULL, address varchar(255) NOT NULL) TYPE = INNODB").createUpdate().executeUpdate();
			new SqlQuery("ALTER TABLE WLISTADDRESS ADD PRIMARY KEY (ID);").createUpdate().executeUpdate();
			new SqlQuery("CREATE UNIQUE INDEX IX_WLISTADDRESS ON WLISTADDRESS (address)").createUpdate().executeUpdate();
			new SqlQuery("ALTER TABLE WLISTADDRESS ADD CONSTRAINT FK_WLISTADDRESS_DATUM FOREIGN KEY (ID) REFERENCES DATUM (ID) ON DELETE CASCADE").createUpdate().executeUpdate();
			break;
        default:
                // Any other code throws, so no table is created for a database this switch does
                // not know.
                throw new Exception("Unknown db type");
        }

	}
	
	
}
