package com.welrelor.freedom.datum2;

import com.welrelor.freedom.store.SqlQueryBase;

/**
 * An html mail body update statement.
 *
 */
class HtmlMailBodyUpdate
  extends SqlQueryBase
{
  protected String createStatement() throws Exception
  {
    // Parameters are bound in this order: body, htmlbody, headers, then the row ID.
    return "UPDATE MAIL_DATUM_BODY SET body=?, htmlbody=?, headers=? WHERE ID=?";
  }
}
