/*
 * Supplies SQL inserting one MAIL_DATUM_BODY row from four positional values in table column
 * order.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.store.SqlQueryBase;

/**
 * A mail body insert statement.
 *
 */
class MailBodyInsert
  extends SqlQueryBase
{
  protected String createStatement() throws Exception
  {
    return "INSERT INTO MAIL_DATUM_BODY VALUES(?,?,?,?)";
  }
}
