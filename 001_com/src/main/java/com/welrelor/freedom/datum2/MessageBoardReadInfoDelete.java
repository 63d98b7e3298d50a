package com.welrelor.freedom.datum2;

import com.welrelor.freedom.store.SqlQueryBase;

/**
 * A MessageBoard read info delete statement.
 * 
 * @see SqlQueryBase
 *
 */
class MessageBoardReadInfoDelete
    extends SqlQueryBase
{

  protected String createStatement() throws Exception
  {
    // Removes every row whose pvalue matches, which can be more than one.
    return "DELETE FROM MESSAGEBOARDDATUM_READINFO WHERE pvalue=?";
  }
}
