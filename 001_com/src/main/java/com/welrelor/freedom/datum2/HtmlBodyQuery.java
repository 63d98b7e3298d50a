/*
 * Supplies SQL selecting the htmlbody column of one MAIL_DATUM_BODY row by ID.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.store.SqlUpdateBase;

/**
 * An html body query.
 *
 */
class HtmlBodyQuery
  extends SqlUpdateBase
{
  protected String createStatement()
    throws Exception
  {
    return "SELECT htmlbody FROM MAIL_DATUM_BODY WHERE ID=?";
  }
}
