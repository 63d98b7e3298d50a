/*
 * Supplies SQL rewriting body and headers of one MAIL_DATUM_BODY row, with ID bound last at
 * position three.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.store.SqlQueryBase;

/**
 * A mail body update statement.
 *
 */
class MailBodyUpdate2
  extends SqlQueryBase
{
  protected String createStatement()
    throws Exception
  {
    return "UPDATE MAIL_DATUM_BODY SET body=?, headers=? WHERE ID=?";
  }
}
