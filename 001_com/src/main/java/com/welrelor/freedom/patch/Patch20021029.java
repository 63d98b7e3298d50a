/*
 * Creates the MAILFILTERDATUM table, which holds a priority and a stop flag for each ID. Each ID
 * must exist in DATUM, and its row disappears when that DATUM row is deleted. init keeps the
 * context, logs, and calls create, which issues the DDL for the current database type code. SQL
 * Server builds the table, then the clustered primary key, then the cascading foreign key.
 * PostgreSQL declares the key inline and enforces the reference with three constraint triggers,
 * and HSQLDB states everything in one table definition. Any other code throws without creating
 * anything.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20021029 implements Patch 
{
    private ServerContext server;
    
    public void destroy()
    {
    }
    
    public void init(ServerContext server) throws Exception 
    {
        this.server = server;
        
        server.getLogger().log(1, "Applying Patch 20021029...");
        
        create();
    }
    
    private void create() throws Exception 
    {
        // Each branch builds the same logical table in a different dialect, so a column change
        // here has to be made in all three branches.
        switch (DatabaseType.getDatabaseTypeCode()) 
        {
        // The primary key and foreign key are added by later ALTER statements. This order is
        // required because each ALTER needs the table to exist already.
        case 0: // SQL Server
            {
                //Main table
                new SqlQuery("CREATE TABLE [dbo].[MAILFILTERDATUM] ("
                             +"[ID] [bigint] NOT NULL ,"
                             +"[priority] [int] NOT NULL ,"
                             +"[stop] [bit] NOT NULL "
                             +") ON [PRIMARY]").prepareUpdate().executeUpdate();
                
                //create the primary key
                new SqlQuery("ALTER TABLE [dbo].[MAILFILTERDATUM] WITH NOCHECK ADD"
                             +" CONSTRAINT [PK_MAILFILTERDATUM] PRIMARY KEY  CLUSTERED"
                             +" ( "
                             +"[ID]"
                             +" ) "
                             +" ON [PRIMARY]").prepareUpdate().executeUpdate();
                
                //create the foreign key
                new SqlQuery("ALTER TABLE [dbo].[MAILFILTERDATUM] ADD"
                             +" CONSTRAINT [FK_MAILFILTERDATUM_DATUM] FOREIGN KEY"
                             +" ( "
                             +"[ID]"
                             +" ) REFERENCES [dbo].[DATUM]"
                             +" ( "
                             +"[ID]"
                             +" ) ON DELETE CASCADE").prepareUpdate().executeUpdate();
                break;
            }
        // PostgreSQL creates the table with its key inline, then the triggers. The first trigger
        // rejects an insert or update whose id has no row in datum.
        case 1: // PostgreSQL
            {
                //main table
                new SqlQuery("CREATE TABLE mailfilterdatum ("
                             +"id bigint NOT NULL,"
                             +"priority integer NOT NULL,"
                             +"stop boolean NOT NULL,"
                             +"Constraint \"mailfilterdatum_pkey\" Primary Key (\"id\")"
                             +")").prepareUpdate().executeUpdate();

                //create triggers
                new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_mailfilterdatum_datum\" AFTER INSERT OR UPDATE"
                             +" ON \"mailfilterdatum\"  "
                             +"FROM \"datum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW "
                             +"EXECUTE PROCEDURE \"RI_FKey_check_ins\" ('fk_mailfilterdatum_datum', 'mailfilterdatum', 'datum', "
                             +"'UNSPECIFIED', 'id', 'id')").prepareUpdate().executeUpdate();
                // On deletion of a datum row, this trigger deletes the matching mailfilterdatum
                // row. That gives the cascade the other branches declare with ON DELETE CASCADE.
                new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_mailfilterdatum_datum\" AFTER DELETE ON \"datum\"  "
                             +"FROM \"mailfilterdatum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE "
                             +"PROCEDURE \"RI_FKey_cascade_del\" ('fk_mailfilterdatum_datum', 'mailfilterdatum', 'datum', "
                             +"'UNSPECIFIED', 'id', 'id')").prepareUpdate().executeUpdate();
                // On datum updates, the no-action function rejects changing an id that a filter
                // row still references.
                new SqlQuery("CREATE CONSTRAINT TRIGGER \"fk_mailfilterdatum_datum\" AFTER UPDATE ON \"datum\"  FROM "
                             +"\"mailfilterdatum\" NOT DEFERRABLE INITIALLY IMMEDIATE FOR EACH ROW EXECUTE "
                             +"PROCEDURE \"RI_FKey_noaction_upd\" ('fk_mailfilterdatum_datum', 'mailfilterdatum', 'datum', "
                             +"'UNSPECIFIED', 'id', 'id')").prepareUpdate().executeUpdate();
                break;
            }
        // HSQLDB declares the primary key, the foreign key and the cascade in the single CREATE
        // statement.
        case 2: // HSQLDB
            {
                // A CACHED table keeps its rows on disk rather than holding the whole table in
                // memory.
                new SqlQuery("CREATE CACHED TABLE MAILFILTERDATUM"
                             +"("
                             +"ID BIGINT NOT NULL PRIMARY KEY,"
                             +"PRIORITY INTEGER NOT NULL,"
                             +"STOP BIT NOT NULL,"
                             +"CONSTRAINT FK_MAILFILTERDATUM_DATUM FOREIGN KEY(ID) REFERENCES DATUM(ID) ON DELETE CASCADE"
                             +")").prepareUpdate().executeUpdate();
                // This refers to the new table by name, so it must run after the CREATE statement.
                new SqlQuery("SET TABLE MAILFILTERDATUM INDEX '-1 0'").prepareUpdate().executeUpdate();
                break;
            }
        // Any code other than 0, 1 or 2 ends here before a statement runs.
        default:
            throw new Exception("Unknown db type");
        }
    }
}
