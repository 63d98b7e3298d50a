/*
 * Converts USERS.passwordHash from its stored byte form to an INTEGER. A temporary phash2 column
 * is added, and each row's first four hash bytes are packed into an int and written there.
 * passwordHash is then retyped, filled from phash2 and made NOT NULL, and phash2 is dropped. init
 * runs the inner classes' statements in a fixed order, because each step relies on the columns the
 * previous one left.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQueryBase;
import com.welrelor.freedom.store.SqlUpdateBase;


import java.sql.ResultSet;

public class Patch20010821
  implements Patch
{
  public void destroy()
  {
  }

  public void init(ServerContext context) throws Exception{
    context.getLogger().log(1, "Applying Patch 20010821...");

    // phash2 has to exist before the row loop below, which writes into it.
    Patch20010821.PatchQuery1 q1 = new Patch20010821.PatchQuery1();
    com.welrelor.persistency.query.UpdateQuery upd1 = q1.prepare();
    upd1.execute();

    Patch20010821.SelectQuery select = new Patch20010821.SelectQuery();
    Patch20010821.UpdateQuery update2 = new Patch20010821.UpdateQuery();

    // The rows are read one at a time while the per-row updates go out. The finally block closes
    // the result set even when an update fails.
    ResultSet rs = select.prepare().executeQuery();
    try {

    while (rs.next()) {
      long id = rs.getLong(1);
      byte[] bval = rs.getBytes(2);
      // Combine the first four bytes of the stored hash into an int, least significant first
      int hashvalue = 0;
      // Bytes 01 02 03 04 give 1 + (2<<8) + (3<<16) + (4<<24) = 67305985. A fourth byte of 0x80 or
      // more makes the int negative, and a value shorter than four bytes throws.
      for (int i = 0; i < 4; i++) {
        int val = bval[i] & 0xff;
        hashvalue += (val << i * 8);
      }

      com.welrelor.persistency.query.UpdateQuery updUpdate = update2.prepare();
      // Parameter 1 is phash2 and parameter 2 is ID, matching the order of the placeholders in the
      // UPDATE statement.
      updUpdate.setLong(2, id);
      updUpdate.setInt(1, hashvalue);
      int c = updUpdate.executeUpdate();
      // Any row count other than one aborts the patch, and the message carries that row's ID.
      if (c != 1) {
        throw new Exception("execute()!=1 [ID=" + id + "]");
      }
    }
    } finally {
      rs.close();
    }

    Patch20010821.PatchQuery2 q2 = new Patch20010821.PatchQuery2();
    com.welrelor.persistency.query.UpdateQuery upd2 = q2.prepare();
    upd2.execute();

    // This copy runs only after PatchQuery2 has retyped passwordHash as a nullable INTEGER.
    Patch20010821.PatchQuery3 q3 = new Patch20010821.PatchQuery3();
    com.welrelor.persistency.query.UpdateQuery upd3 = q3.prepare();
    upd3.execute();

    Patch20010821.PatchQuery4 q4 = new Patch20010821.PatchQuery4();
    com.welrelor.persistency.query.UpdateQuery upd4 = q4.prepare();
    upd4.execute();

    Patch20010821.PatchQuery5 q5 = new Patch20010821.PatchQuery5();
    com.welrelor.persistency.query.UpdateQuery upd5 = q5.prepare();
    upd5.execute();
  }

  class UpdateQuery extends SqlQueryBase
  {
    protected String createStatement()
      throws Exception{
      return "UPDATE USERS SET phash2=? WHERE ID=?";
    }
  }

  class PatchQuery5 extends SqlQueryBase
  {
    protected String createStatement()
      throws Exception{
      return "ALTER TABLE USERS ALTER COLUMN passwordHash INTEGER NOT NULL";
    }
  }

  class PatchQuery4 extends SqlQueryBase
  {
    protected String createStatement()
      throws Exception{
      return "ALTER TABLE USERS DROP COLUMN phash2";
    }
  }

  class PatchQuery3 extends SqlQueryBase
  {
    protected String createStatement()
      throws Exception{
      return "UPDATE USERS SET passwordHash=[phash2]";
    }
  }

  class PatchQuery2 extends SqlQueryBase
  {
    protected String createStatement()
      throws Exception{
      return "ALTER TABLE USERS ALTER COLUMN passwordHash INTEGER NULL";
    }
  }

  class SelectQuery extends SqlUpdateBase
  {
    protected String createStatement()
      throws Exception{
      return "SELECT ID, passwordHash FROM USERS";
    }
  }

  class PatchQuery1 extends SqlQueryBase
  {
    protected String createStatement()
      throws Exception{
      return "ALTER TABLE USERS ADD phash2 INTEGER; ";
    }
  }
}
