/*
 * Adds a user-domain level above communities and users: it creates a domain table, registers one
 * default domain under a newly drawn id, and attaches every existing COMMUNITY and USERS row to
 * that domain through a new IDDomain column. init stores the context, logs, and calls create.
 * create branches on the database type code (0, 1 or 2) and runs a fixed sequence of statements
 * for that engine. The unique indexes on community name and username are rebuilt on (IDDomain,
 * name), so uniqueness now holds within a domain rather than across the whole table. A
 * DOMAIN_NUMUSERS view is added that reports the user count of each domain.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.Registrar;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20030209 implements Patch
{
	private ServerContext m_cs;

	public Patch20030209() {}

	public void init(ServerContext cs)
		throws Exception
	{
		m_cs = cs;
		cs.getLogger().log(1, "Applying Patch 20030209...");
		// create runs after the log line, and any exception it raises propagates out of init.
		create();
	}

	public void destroy() { }

	private void create() throws Exception
	{
		// The id is drawn once and reused for the domain row and for every UPDATE that fills
		// IDDomain, so all existing communities and users end up in that single domain. It is
		// drawn before the switch, so an unknown type code still consumes an id before the
		// exception is thrown.
		long userDomainId = ServiceRegistry.getDigest().nextId();

		switch (DatabaseType.getDatabaseTypeCode())
		{
		case 0: // SQL Server
			new SqlQuery("CREATE TABLE [dbo].[USERDOMAIN] ([ID] [bigint] NOT NULL ,[name] [nvarchar] (50) NOT NULL ,[description] [nvarchar] (2048) NOT NULL ,[lastStatusChangeDate] [datetime] NOT NULL ,[status] [int] NOT NULL ,[diskUsage] [bigint] NOT NULL ,[diskQuota] [bigint] NOT NULL ,[diskQuotaSoft] [bigint] NOT NULL, [creationDate] [datetime] NOT NULL) ON [PRIMARY]")
				.prepare().execute();

			// The domain row must exist before the foreign keys further down are added, because
			// those constraints are checked against the IDDomain values already written.
			insertDomain(userDomainId);

			// The column is added nullable so it can be added to a populated table, and the
			// following UPDATE then fills it. The literal id is concatenated into the SQL text as
			// a number.
			new SqlQuery("ALTER TABLE COMMUNITY ADD IDDomain bigint").prepare().execute();
			new SqlQuery("UPDATE COMMUNITY set IDDomain="+userDomainId).prepare().execute();
			// The old unique index covers the name alone and is dropped before it is recreated
			// with the same name on (IDDomain, name). The same community name can then appear in
			// two domains but not twice in one domain.
			new SqlQuery("DROP INDEX COMMUNITY.IX_COMMUNITY").prepare().execute();
			new SqlQuery("CREATE  UNIQUE  INDEX [IX_COMMUNITY] ON [dbo].[COMMUNITY]([IDDomain],[name]) ON [PRIMARY]").prepare().execute();
			new SqlQuery("ALTER TABLE USERS ADD IDDomain bigint").prepare().execute();
			new SqlQuery("UPDATE USERS set IDDomain="+userDomainId).prepare().execute();
			new SqlQuery("DROP INDEX USERS.IX_USERS_USERNAME").prepare().execute();
			new SqlQuery("CREATE  UNIQUE  INDEX [IX_USERS_USERNAME] ON [dbo].[USERS]([IDDomain],[username]) ON [PRIMARY]").prepare().execute();
			// WITH NOCHECK means rows already in USERDOMAIN are not validated against the new
			// primary key when it is added.
			new SqlQuery("ALTER TABLE [dbo].[USERDOMAIN] WITH NOCHECK ADD CONSTRAINT [PK_USERDOMAIN] PRIMARY KEY  CLUSTERED ( [ID] )  ON [PRIMARY]").prepare().execute();
			// Deleting a domain cascades to its communities, while the USERS key below has no ON
			// DELETE clause, so a domain that still has users cannot be deleted.
			new SqlQuery("ALTER TABLE [dbo].[COMMUNITY] ADD CONSTRAINT [FK_COMMUNITY_USERDOMAIN] FOREIGN KEY ( [IDDomain] ) REFERENCES [dbo].[USERDOMAIN] ( [ID] ) ON DELETE CASCADE").prepare().execute();
			new SqlQuery("ALTER TABLE [dbo].[USERS] ADD CONSTRAINT [FK_USERS_USERDOMAIN] FOREIGN KEY ( [IDDomain] ) REFERENCES [dbo].[USERDOMAIN] ( [ID] )").prepare().execute();
			new SqlQuery("CREATE UNIQUE INDEX [IX_DOMAIN] ON [dbo].[USERDOMAIN]([name]) ON [PRIMARY]").prepare().execute();
			// ISNULL turns the missing count of a domain with no users into 0 rather than NULL.
			new SqlQuery("CREATE VIEW DOMAIN_NUMUSERS AS SELECT C.*, ISNULL(CU.numusers,0) AS numusers FROM USERDOMAIN AS C LEFT JOIN (SELECT IDDomain AS ID, COUNT(*) AS numusers FROM USERS GROUP BY IDDomain) AS CU ON C.ID = CU.ID").prepare().execute();
			break;

		case 1: // PostgreSQL
			// Unlike the SQL Server branch, the primary key is declared inside CREATE TABLE.
			new SqlQuery("CREATE TABLE userdomain (id bigint NOT NULL,name text NOT NULL,description text NOT NULL,laststatuschangedate timestamp with time zone NOT NULL,status integer NOT NULL,diskusage bigint NOT NULL,diskquota bigint NOT NULL,diskquotasoft bigint NOT NULL,creationdate timestamp with time zone NOT NULL,Constraint \"userdomain_pkey\" Primary Key (\"id\"))").prepare().execute();

			insertDomain(userDomainId);

			new SqlQuery("ALTER TABLE community ADD IDDomain bigint").prepare().execute();
			new SqlQuery("UPDATE community set IDDomain="+userDomainId).prepare().execute();
			new SqlQuery("DROP INDEX IX_COMMUNITY").prepare().execute();
			new SqlQuery("CREATE UNIQUE INDEX ix_community ON community USING btree (IDDomain,name)").prepare().execute();
			new SqlQuery("ALTER TABLE users ADD IDDomain bigint").prepare().execute();
			new SqlQuery("UPDATE users set IDDomain="+userDomainId).prepare().execute();
			new SqlQuery("DROP INDEX IX_USERS_USERNAME").prepare().execute();
			new SqlQuery("CREATE UNIQUE INDEX ix_users_username ON users USING btree (IDDomain,username)").prepare().execute();
			// Three triggers that share one name act as the community foreign key. On insert or
			// update of community, the domain must exist. Deleting a domain deletes its
			// communities, and changing a referenced domain id is rejected.
			new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_domain_community\" AFTER INSERT OR UPDATE ON \"community\"  FROM \"userdomain\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE \"RI_FKey_check_ins\" ('fk_domain_community', 'community', 'userdomain', 'UNSPECIFIED', 'iddomain', 'id')").prepare().execute(); 
			new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_domain_community\" AFTER DELETE ON \"userdomain\"  FROM \"community\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE \"RI_FKey_cascade_del\" ('fk_domain_community', 'community', 'userdomain', 'UNSPECIFIED', 'iddomain', 'id')").prepare().execute(); 
			new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_domain_community\" AFTER UPDATE ON \"userdomain\"  FROM \"community\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE \"RI_FKey_noaction_upd\" ('fk_domain_community', 'community', 'userdomain', 'UNSPECIFIED', 'iddomain', 'id')").prepare().execute(); 
			// For users, deleting or changing a domain id that is still referenced is rejected.
			new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_domain_users\" AFTER INSERT OR UPDATE ON \"users\"  FROM \"userdomain\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE \"RI_FKey_check_ins\" ('fk_domain_users', 'users', 'userdomain', 'UNSPECIFIED', 'iddomain', 'id')").prepare().execute(); 
			new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_domain_users\" AFTER DELETE ON \"userdomain\"  FROM \"users\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE \"RI_FKey_noaction_del\" ('fk_domain_users', 'users', 'userdomain', 'UNSPECIFIED', 'iddomain', 'id')").prepare().execute(); 
			new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_domain_users\" AFTER UPDATE ON \"userdomain\"  FROM \"users\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE PROCEDURE \"RI_FKey_noaction_upd\" ('fk_domain_users', 'users', 'userdomain', 'UNSPECIFIED', 'iddomain', 'id')").prepare().execute(); 
			new SqlQuery("CREATE UNIQUE INDEX ix_userdomain ON userdomain USING btree (name)").prepare().execute();
			// The CASE expression does the same job as ISNULL in the SQL Server view: a domain
			// without users reports 0.
			new SqlQuery("CREATE VIEW DOMAIN_NUMUSERS AS SELECT C.*, (CASE WHEN CU.numusers IS NULL THEN 0 ELSE CU.numusers END) AS numusers FROM userdomain AS C LEFT JOIN (SELECT IDDomain AS ID, COUNT(*) AS numusers FROM USERS GROUP BY IDDomain) AS CU ON C.ID = CU.ID").prepare().execute();
			break;

		case 2: // HSQLDB
			new SqlQuery("CREATE TABLE USERDOMAIN(ID BIGINT NOT NULL PRIMARY KEY,NAME LONGVARCHAR NOT NULL,DESCRIPTION LONGVARCHAR NOT NULL,LASTSTATUSCHANGEDATE TIMESTAMP NOT NULL,STATUS INTEGER NOT NULL,DISKUSAGE BIGINT NOT NULL,DISKQUOTA BIGINT NOT NULL,DISKQUOTASOFT BIGINT NOT NULL,CREATIONDATE TIMESTAMP NOT NULL)").prepare().execute();

			insertDomain(userDomainId);

			// COMMUNITY is rebuilt by copying its rows into CTEMP, dropping the original and
			// renaming the copy. INSERT ... SELECT * only works if the columns of CTEMP match
			// COMMUNITY in number and order.
			new SqlQuery("CREATE TABLE CTEMP(ID BIGINT NOT NULL PRIMARY KEY,NAME LONGVARCHAR NOT NULL,DESCRIPTION LONGVARCHAR NOT NULL,IDUSERMANAGER BIGINT NOT NULL,LASTSTATUSCHANGEDATE TIMESTAMP NOT NULL,STATUS INTEGER NOT NULL,DISKUSAGE BIGINT NOT NULL,DISKQUOTA BIGINT NOT NULL,DISKQUOTASOFT BIGINT NOT NULL,CREATIONDATE TIMESTAMP)").prepare().execute();
			new SqlQuery("INSERT INTO CTEMP SELECT * FROM COMMUNITY").prepare().execute();

			// Delete the FK constraint before deleting COMMUNITY table
			new SqlQuery("alter table users drop constraint FK_USERS_COMMUNITY").prepare().execute();

			// This drop succeeds only because the USERS foreign key that references COMMUNITY was
			// removed just before.
			new SqlQuery("drop table community").prepare().execute();

			new SqlQuery("ALTER TABLE CTEMP RENAME TO COMMUNITY").prepare().execute();

			// UTEMP declares FK_USERS_COMMUNITY against the renamed COMMUNITY, which restores the
			// constraint dropped earlier. Its column list must match USERS for the SELECT * copy
			// to work.
			new SqlQuery("CREATE TABLE UTEMP(ID BIGINT NOT NULL PRIMARY KEY,IDCOMMUNITY BIGINT NOT NULL,USERNAME LONGVARCHAR NOT NULL,PASSWORDHASH INTEGER NOT NULL,DISKUSAGE BIGINT NOT NULL,DISKQUOTA BIGINT NOT NULL,DISKQUOTASOFT BIGINT NOT NULL,LASTLOGIN TIMESTAMP NOT NULL,CREATION TIMESTAMP NOT NULL,PASSWORDCHANGEDATE TIMESTAMP NOT NULL,LASTSTATUSCHANGEDATE TIMESTAMP NOT NULL,STATUS INTEGER NOT NULL,CONSTRAINT FK_USERS_COMMUNITY FOREIGN KEY(IDCOMMUNITY) REFERENCES COMMUNITY(ID) ON DELETE CASCADE)").prepare().execute();
			new SqlQuery("INSERT INTO UTEMP SELECT * FROM USERS").prepare().execute();

			// Every table listed here has a foreign key to USERS, and these keys must be dropped
			// before DROP TABLE USERS. They are recreated with the same names and ON DELETE
			// CASCADE once UTEMP has been renamed.
			new SqlQuery("ALTER TABLE DATUM DROP CONSTRAINT FK_DATUM_USERS").prepare().execute();
			new SqlQuery("ALTER TABLE BASESHAREDATA DROP CONSTRAINT FK_BASESHAREDATA_USERS").prepare().execute();
			new SqlQuery("ALTER TABLE POP3ACCOUNTS DROP CONSTRAINT FK_SIMPLEMAILACCOUNTS_USERS").prepare().execute();
			new SqlQuery("ALTER TABLE USERS_PRETTYNAMES DROP CONSTRAINT FK_USERS_PRETTYNAMES_USERS").prepare().execute();
			new SqlQuery("ALTER TABLE USERS_ZPATHS DROP CONSTRAINT FK_USER_ZPATHS_USERS").prepare().execute();
			new SqlQuery("ALTER TABLE WOMBATAPPDATUM_ASSOCIATIONS DROP CONSTRAINT FK_WOMBATAPPDATUM_ASSOCIATIONS_USERS").prepare().execute();

			new SqlQuery("DROP TABLE USERS").prepare().execute();
			new SqlQuery("ALTER TABLE UTEMP RENAME TO USERS").prepare().execute();

			new SqlQuery("ALTER TABLE DATUM ADD CONSTRAINT FK_DATUM_USERS FOREIGN KEY(IDOWNERUSER) REFERENCES USERS(ID) ON DELETE CASCADE").prepare().execute();
			new SqlQuery("ALTER TABLE BASESHAREDATA ADD CONSTRAINT FK_BASESHAREDATA_USERS FOREIGN KEY(IDOWNERUSER) REFERENCES USERS(ID) ON DELETE CASCADE").prepare().execute();
			new SqlQuery("ALTER TABLE POP3ACCOUNTS ADD CONSTRAINT FK_SIMPLEMAILACCOUNTS_USERS FOREIGN KEY(IDOWNERUSER) REFERENCES USERS(ID) ON DELETE CASCADE").prepare().execute();
			new SqlQuery("ALTER TABLE USERS_PRETTYNAMES ADD CONSTRAINT FK_USERS_PRETTYNAMES_USERS FOREIGN KEY(IDPARENT) REFERENCES USERS(ID) ON DELETE CASCADE").prepare().execute();
			new SqlQuery("ALTER TABLE USERS_ZPATHS ADD CONSTRAINT FK_USER_ZPATHS_USERS FOREIGN KEY(IDPARENT) REFERENCES USERS(ID) ON DELETE CASCADE").prepare().execute();
			new SqlQuery("ALTER TABLE WOMBATAPPDATUM_ASSOCIATIONS ADD CONSTRAINT FK_WOMBATAPPDATUM_ASSOCIATIONS_USERS FOREIGN KEY(IDOWNERUSER) REFERENCES USERS(ID) ON DELETE CASCADE").prepare().execute();


			// IDDOMAIN is added only after both tables have been rebuilt, so the copies above keep
			// their original column layout. It is then filled with the single domain id.
			new SqlQuery("ALTER TABLE COMMUNITY ADD COLUMN IDDOMAIN BIGINT").prepare().execute();
			new SqlQuery("UPDATE COMMUNITY set IDDOMAIN="+userDomainId).prepare().execute();

			new SqlQuery("CREATE UNIQUE INDEX IX_COMMUNITY ON COMMUNITY(IDDOMAIN,NAME)").prepare().execute();

			new SqlQuery("ALTER TABLE USERS ADD COLUMN IDDOMAIN BIGINT").prepare().execute();
			new SqlQuery("UPDATE USERS set IDDOMAIN="+userDomainId).prepare().execute();
			new SqlQuery("CREATE UNIQUE INDEX IX_USERS_USERNAME ON USERS(IDDOMAIN,USERNAME)").prepare().execute();

			new SqlQuery("ALTER TABLE COMMUNITY ADD CONSTRAINT FK_USERDOMAIN_COMMUNITY FOREIGN KEY (IDDOMAIN) REFERENCES USERDOMAIN(ID) ON DELETE CASCADE").prepare().execute();
			// There is no cascade here, matching the other engines: users block deletion of their
			// domain.
			new SqlQuery("ALTER TABLE USERS ADD CONSTRAINT FK_USERDOMAIN_USERS FOREIGN KEY (IDDOMAIN) REFERENCES USERDOMAIN(ID)").prepare().execute();
			new SqlQuery("CREATE UNIQUE INDEX IX_DOMAIN ON USERDOMAIN(NAME)").prepare().execute();
			// The LEFT JOIN keeps domains without users, and IFNULL reports their count as 0.
			new SqlQuery("CREATE VIEW DOMAIN_NUMUSERS AS SELECT C.*, IFNULL(CU.numusers,0) AS numusers FROM USERDOMAIN AS C LEFT JOIN (SELECT IDDomain AS ID, COUNT(*) AS numusers FROM USERS GROUP BY IDDomain) AS CU ON C.ID = CU.ID").prepare().execute();
			break;
		default:
			// This exception is thrown before any statement has run.
			throw new Exception("Unknown db type");
		}

		/* HSQLDB: write the changes to disk */
		if (DatabaseType.getDatabaseTypeCode()==2)
		{
			new SqlQuery("CHECKPOINT").prepare().execute();
		}
	}

	/**
	 * Creates the default domain row under the given id through Registrar. It is called in each
	 * branch directly after the domain table has been created.
	 */
	private void insertDomain(long domainId)
		throws Exception
	{
		Registrar.createDefaultDomain(domainId, true);
	}

}
