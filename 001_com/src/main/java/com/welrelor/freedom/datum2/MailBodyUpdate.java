/*
 * Supplies the UPDATE statement for a mail body row; parameters bind as htmlbody, headers, then
 * ID.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.store.SqlQueryBase;

class MailBodyUpdate extends SqlQueryBase
{
	
	protected String createStatement() throws Exception
	{
		return "UPDATE MAIL_DATUM_BODY SET htmlbody=?, headers=? WHERE ID=?";
	}
}
