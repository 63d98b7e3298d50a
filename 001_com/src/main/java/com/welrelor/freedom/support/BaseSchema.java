package com.welrelor.freedom.support;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Creates the base schema in a database that has none yet (no PROPERTIES table), before
 * DatabaseType reads the DATABASE row: runs the script /resources/schema/base-NAME.sql of the
 * database named by the JDBC URL, stores the DATABASE row, and records as run the patches whose
 * tables and columns the script already holds. The other patches run as on any start.
 */
public class BaseSchema
{
  /** JDBC URL prefix, script name, DATABASE value. Only the embedded database has a script. */
  private static final String[][] databases = {
      {"jdbc:mckoi:", "mckoi", "MCKOI_101"}};

  /** The patches that the base schema already holds (schema changes, and data moves between columns it lacks). */
  private static final String[] appliedPatches = {
      "20010813", "20010815", "20010821", "20010822", "20010912", "20011119", "20011221", "20020107",
      "20020204", "20020318", "20020320", "20020516", "20020516a", "20020516b", "20020518", "20020518a",
      "20020518b", "20020601a", "20020606", "20020925", "20021026", "20021029", "20021029a", "20021029b",
      "20021104", "20021104a", "20030209", "20030224", "20030302", "20030304", "20030322", "20030405",
      "20030604", "20030604a", "20030617", "20030921", "20031004", "20031122", "20031122a", "20031130",
      "20031223a", "20031229b", "20031231", "20040102", "20040108", "20040108a", "20040108b", "20040113",
      "20040123", "20040124", "20040129", "20040209", "20040226", "20040226a"};

  /**
   * Returns true when it created the schema; false when the database already has one, or when no
   * script is written for it. Commits on the connection.
   */
  public static boolean createIfMissing(Connection con, String url) throws Exception
  {
    String[] database = null;
    for (int i = 0; i < databases.length; i++)
    {
      if (url.startsWith(databases[i][0])) database = databases[i];
    }
    if (database == null || hasTable(con, "PROPERTIES")) return false;

    InputStream in = BaseSchema.class.getResourceAsStream("/resources/schema/base-" + database[1] + ".sql");
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    Statement st = con.createStatement();
    StringBuffer sql = new StringBuffer();
    for (String line = reader.readLine(); line != null; line = reader.readLine())
    {
      if (line.startsWith("--")) continue;
      sql.append(line).append('\n');
      if (line.trim().endsWith(";"))
      {
        String statement = sql.toString().trim();
        st.execute(statement.substring(0, statement.length() - 1));
        sql.setLength(0);
      }
    }
    reader.close();
    st.close();

    PreparedStatement insert = con.prepareStatement("INSERT INTO PROPERTIES (pkey, pvalue) VALUES (?, ?)");
    insert.setString(1, "DATABASE");
    insert.setString(2, database[2]);
    insert.executeUpdate();
    // the value that bootstrap/PropertyInsertStatement stores for a patch that has run
    for (int i = 0; i < appliedPatches.length; i++)
    {
      insert.setString(1, "com.welrelor.freedom.patch.Patch" + appliedPatches[i]);
      insert.setString(2, "TRUE");
      insert.executeUpdate();
    }
    insert.close();
    con.commit();
    return true;
  }

  private static boolean hasTable(Connection con, String name) throws Exception
  {
    DatabaseMetaData meta = con.getMetaData();
    ResultSet rs = meta.getTables(null, null, name, null);
    boolean found = rs.next();
    rs.close();
    return found;
  }
}
