/*
 * Supplies SQL reading the body and headers columns of one MAIL_DATUM_BODY row by ID.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.store.SqlUpdateBase;

/**
 * A mail body query.
 *
 */
class MailBodyQuery
  extends SqlUpdateBase
{
  protected String createStatement()
    throws Exception
  {
    return "SELECT body, headers FROM MAIL_DATUM_BODY WHERE ID=?";
  }
}
