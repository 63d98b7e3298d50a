/*
 * Creates the USER_PREFERENCES table, keyed by ID, with a text pvalue column and a foreign key
 * from ID to DATUM. The SQL is written separately for each known database type string. An unknown
 * type throws before any statement runs.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20011119
  implements Patch
{
  public void destroy()
    throws Exception
  {
  }

  public void init(ServerContext context) throws Exception{
    context.getLogger().log(1, "Applying Patch 20011119...");
      String dbtype = DatabaseType.getDatabaseType();
      // This branch needs three statements: the table, then its clustered primary key, then the
      // foreign key. Only this branch declares ON DELETE CASCADE, so deleting a DATUM row also
      // removes its preference row.
      if (dbtype.equals("SQLSERVER_2000")) {
        SqlQuery q = new SqlQuery("CREATE TABLE [dbo].[USER_PREFERENCES] ( [ID] [bigint] NOT NULL , [pvalue] [text] COLLATE SQL_Latin1_General_CP1_CI_AS NOT NULL)  ON [PRIMARY] TEXTIMAGE_ON [PRIMARY]");

        q.prepare().execute();

        q = new SqlQuery("ALTER TABLE [dbo].[USER_PREFERENCES] WITH NOCHECK ADD CONSTRAINT [PK_USER_PREFERENCES] PRIMARY KEY  CLUSTERED ( [ID] )  ON [PRIMARY]");

        q.prepare().execute();

        q = new SqlQuery("ALTER TABLE [dbo].[USER_PREFERENCES] ADD CONSTRAINT [FK_USER_PREFERENCES_DATUM] FOREIGN KEY ( [ID]\t) REFERENCES [dbo].[DATUM] ( [ID] ) ON DELETE CASCADE");

        q.prepare().execute();
      } else if (dbtype.equals("POSTGRESQL_7")) {
        // Both constraints are declared inline in one CREATE TABLE, in this branch and in the HSQL
        // branch that follows.
        SqlQuery q = new SqlQuery("CREATE TABLE \"user_preferences\" ( \"id\" int8 NOT NULL, \"pvalue\" text NOT NULL, CONSTRAINT \"user_preferences_pkey\" PRIMARY KEY (\"id\"), CONSTRAINT \"fk_user_references_datum\" FOREIGN KEY (id) REFERENCES \"datum\" (id) );");

        q.prepare().execute();
      } else if (dbtype.equals("HYPERSONICSQL1_6")) {
        SqlQuery q = new SqlQuery("CREATE TABLE USER_PREFERENCES ( ID BIGINT NOT NULL, PVALUE LONGVARCHAR NOT NULL, CONSTRAINT USER_PREFERENCES_PKEY PRIMARY KEY (ID), CONSTRAINT FK_USER_REFERENCES_DATUM FOREIGN KEY (ID) REFERENCES DATUM (ID) );");

        q.prepare().execute();
      } else {
        throw new Exception("DB type unknown: ".concat(String.valueOf(dbtype)));
      }
  }
}
