/*
 * Finds contacts that match a ContactSearchParameters filter, either as one page of rows through
 * loadContacts or as a total through countContacts. Both get their filter text from
 * appendConditions: loadContacts through the inner SearchStatement's getQuery, and countContacts
 * through buildWhereClause. So a page and its count apply the same conditions. Each then binds the
 * range values to the first placeholders and any set date bounds after them, in the order
 * appendConditions writes their criteria. The SQL fragments come from two static string tables,
 * filled once at class load by XOR-ing character arrays with a key that repeats every five
 * characters.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.RecordRegistry;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.RangeQueryBase;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.attachments.RequestFactory;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ContactSearchQuery extends SearchQueryBase implements ContactFields
{
	public ContactSearchQuery(String[] queryFragment)
	{
		super(queryFragment);
	}

	/**
	 * Returns at most limit contacts starting at offset, ordered by the field chosen with
	 * orderField. SearchStatement produces the statement text first and the values are bound here
	 * afterwards, so the number of placeholders it writes must equal the number of values bound
	 * below.
	 */
	public List loadContacts(int orderField, int orderDirection, long[] range, 
		int offset, int limit, ContactSearchParameters searchParams) throws Exception
	{
        // A zero limit returns at once, before any statement is prepared or connection opened.
        if (limit == 0)
            return new ArrayList();
        
		// orderField indexes ContactFields.fieldNames directly, so it must be a valid index or an
		// ArrayIndexOutOfBoundsException is thrown; the chosen name is placed into the statement
		// text. orderDirection 1 selects one closing fragment in getQuery and any other value
		// selects the other. range.length sets how many repeated placeholder fragments are
		// written.
		QueryExecutor query = new SearchStatement(range.length, ContactFields.fieldNames[orderField], orderDirection == 1, offset, limit, searchParams).prepareExecutor(
             					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        // i is declared outside the loop so that, once the range is bound to positions 1 to
        // range.length, it points at the first free position for the date bounds.
        int i = 1;
        for(; i <= range.length; i++)
            query.setLong(i, range[i - 1]);

		// Only non-null bounds take a position, always in the order createdBefore, createdAfter,
		// lastChangedBefore, lastChangedAfter, which is the order appendConditions passes them to
		// appendDateCriteria. Example: three range values with only createdAfter and
		// lastChangedBefore set binds the values to positions 1 to 3, createdAfter to 4 and
		// lastChangedBefore to 5.
		if(searchParams.createdBefore != null)
			query.setLongAt(i++, searchParams.createdBefore.getTime());
		
		if(searchParams.createdAfter != null)
			query.setLongAt(i++, searchParams.createdAfter.getTime());
		
		if(searchParams.lastChangedBefore != null)
			query.setLongAt(i++, searchParams.lastChangedBefore.getTime());
		
		if(searchParams.lastChangedAfter != null)
			query.setLongAt(i++, searchParams.lastChangedAfter.getTime());
	
		// offset and limit go to fetchRange here as well as to the SearchStatement constructor.
		return query.fetchRange(offset, limit);
	}
	
	/**
	 * Writes every filter criterion into sqlBuf. Both buildWhereClause and
	 * SearchStatement.getQuery call it, so a change here alters both the count query and the page
	 * query. A group of several fragments tested against one expression is written only when that
	 * expression is non-null and has a non-empty expression string, and each group is bracketed by
	 * strings[11] and strings[1].
	 */
	private void appendConditions(StringBuffer sqlBuf, ContactSearchParameters searchParams)
    {
		// Inside a group the first appendStringCriteria call passes an empty last argument and the
		// rest pass strings[26]; the single-fragment criteria further down pass strings[17]
		// instead.
		if (searchParams.firstMiddleLastEmail != null && searchParams.firstMiddleLastEmail.getExpression().length() > 0) {
			sqlBuf.append(strings[11]);
			appendStringCriteria(sqlBuf, strings[22], searchParams.firstMiddleLastEmail, "");
			appendStringCriteria(sqlBuf, strings[37], searchParams.firstMiddleLastEmail, strings[26]);
			appendStringCriteria(sqlBuf, strings[8], searchParams.firstMiddleLastEmail, strings[26]);
			appendStringCriteria(sqlBuf, strings[35], searchParams.firstMiddleLastEmail, strings[26]);
			appendStringCriteria(sqlBuf, strings[33], searchParams.firstMiddleLastEmail, strings[26]);
			sqlBuf.append(strings[1]);
		}
		if (searchParams.firstMiddleLast != null && searchParams.firstMiddleLast.getExpression().length() > 0) {
			sqlBuf.append(strings[11]);
			appendStringCriteria(sqlBuf, strings[22], searchParams.firstMiddleLast, "");
			appendStringCriteria(sqlBuf, strings[37], searchParams.firstMiddleLast, strings[26]);
			appendStringCriteria(sqlBuf, strings[8], searchParams.firstMiddleLast, strings[26]);
			sqlBuf.append(strings[1]);
		}
		appendStringCriteria(sqlBuf, strings[14], searchParams.company, strings[17]);
		appendStringCriteria(sqlBuf, strings[30], searchParams.notes, strings[17]);
		if (searchParams.email != null && searchParams.email.getExpression().length() > 0) {
			sqlBuf.append(strings[11]);
			appendStringCriteria(sqlBuf, strings[35], searchParams.email, "");
			appendStringCriteria(sqlBuf, strings[33], searchParams.email, strings[26]);
			sqlBuf.append(strings[1]);
		}
		if (searchParams.phone != null && searchParams.phone.getExpression().length() > 0) {
			sqlBuf.append(strings[11]);
			appendStringCriteria(sqlBuf, strings[34], searchParams.phone, "");
			appendStringCriteria(sqlBuf, strings[13], searchParams.phone, strings[26]);
			appendStringCriteria(sqlBuf, strings[42], searchParams.phone, strings[26]);
			appendStringCriteria(sqlBuf, strings[27], searchParams.phone, strings[26]);
			appendStringCriteria(sqlBuf, strings[46], searchParams.phone, strings[26]);
			appendStringCriteria(sqlBuf, strings[29], searchParams.phone, strings[26]);
			appendStringCriteria(sqlBuf, strings[12], searchParams.phone, strings[26]);
			sqlBuf.append(strings[1]);
		}
		if (searchParams.address != null && searchParams.address.getExpression().length() > 0) {
			sqlBuf.append(strings[11]);
			appendStringCriteria(sqlBuf, strings[16], searchParams.address, "");
			appendStringCriteria(sqlBuf, strings[21], searchParams.address, strings[26]);
			appendStringCriteria(sqlBuf, strings[36], searchParams.address, strings[26]);
			appendStringCriteria(sqlBuf, strings[18], searchParams.address, strings[26]);
			appendStringCriteria(sqlBuf, strings[23], searchParams.address, strings[26]);
			appendStringCriteria(sqlBuf, strings[43], searchParams.address, strings[26]);
			appendStringCriteria(sqlBuf, strings[9], searchParams.address, strings[26]);
			// This address fragment alone takes strings[32] as its last argument rather than
			// strings[26].
			appendStringCriteria(sqlBuf, strings[31], searchParams.address, strings[32]);
			appendStringCriteria(sqlBuf, strings[10], searchParams.address, strings[26]);
			appendStringCriteria(sqlBuf, strings[20], searchParams.address, strings[26]);
			appendStringCriteria(sqlBuf, strings[4], searchParams.address, strings[26]);
			appendStringCriteria(sqlBuf, strings[19], searchParams.address, strings[26]);
			appendStringCriteria(sqlBuf, strings[47], searchParams.address, strings[26]);
			appendStringCriteria(sqlBuf, strings[24], searchParams.address, strings[26]);
			sqlBuf.append(strings[1]);
		}
		appendStringCriteria(sqlBuf, strings[0], searchParams.department, strings[17]);
		appendStringCriteria(sqlBuf, strings[6], searchParams.custom1, strings[17]);
		appendStringCriteria(sqlBuf, strings[2], searchParams.custom2, strings[17]);
		appendStringCriteria(sqlBuf, strings[25], searchParams.custom3, strings[17]);
		appendStringCriteria(sqlBuf, strings[38], searchParams.custom4, strings[17]);   
		appendStringCriteria(sqlBuf, strings[5], searchParams.office, strings[17]);         
		appendStringCriteria(sqlBuf, strings[45], searchParams.manager, strings[17]);
		appendStringCriteria(sqlBuf, strings[3], searchParams.assistant, strings[17]);
		appendStringCriteria(sqlBuf, strings[15], searchParams.spouse, strings[17]);
		appendStringCriteria(sqlBuf, strings[39], searchParams.nickname, strings[17]);
		appendStringCriteria(sqlBuf, strings[28], searchParams.profession, strings[17]);
		appendStringCriteria(sqlBuf, strings[7], searchParams.birthDay, strings[17]);
		appendStringCriteria(sqlBuf, strings[41], searchParams.anniversary, strings[17]);
		// The before and after bounds of one date share a fragment (strings[44] for the creation
		// pair, strings[40] for the last-change pair) and differ only in the value passed. Their
		// order here fixes the order of the date placeholders bound in loadContacts and
		// countContacts.
		appendDateCriteria(sqlBuf, strings[44], searchParams.createdBefore, strings[17]);
		appendDateCriteria(sqlBuf, strings[44], searchParams.createdAfter, strings[17]);
		appendDateCriteria(sqlBuf, strings[40], searchParams.lastChangedBefore, strings[17]);
		appendDateCriteria(sqlBuf, strings[40], searchParams.lastChangedAfter, strings[17]);
	}

	/**
	 * Builds the count statement text: strings[49], then strings[48] once per range value after
	 * the first, then the shared conditions. A count of 3 appends strings[48] twice, and a count
	 * of 0 or 1 appends it not at all.
	 */
	private String buildWhereClause(int count, ContactSearchParameters searchParams)
    {			
		StringBuffer sqlBuf = new StringBuffer(strings[49]);
		for(int i = 1; i < count; i++)
			sqlBuf.append(strings[48]);
		sqlBuf.append("");

        appendConditions(sqlBuf, searchParams);
        
		return sqlBuf.toString();
	}

	/**
	 * Returns how many contacts match, binding parameters exactly as loadContacts does; the two
	 * binding sequences must stay in step with each other and with appendConditions.
	 */
	public int countContacts(long[] range, ContactSearchParameters searchParams) throws Exception
    {
		ResultSetSource query =new SimpleQuery(buildWhereClause(range.length, searchParams)).prepare();
        int i = 1;
        for(; i <= range.length; i++)
            query.setLong(i, range[i - 1]);

		if(searchParams.createdBefore != null)
			query.setLongAt(i++, searchParams.createdBefore.getTime());
		
		if(searchParams.createdAfter != null)
			query.setLongAt(i++, searchParams.createdAfter.getTime());
		
		if(searchParams.lastChangedBefore != null)
			query.setLongAt(i++, searchParams.lastChangedBefore.getTime());
		
		if(searchParams.lastChangedAfter != null)
			query.setLongAt(i++, searchParams.lastChangedAfter.getTime());

        // Column 1 of the first row is taken as the total, so the statement is expected to return
        // a row holding the count.
        ResultSet results = query.queryResults();
        results.next();
        return results.getInt(1);
	}
	
    ////////////////////////////////////////        
    // Inner classes
    ////////////////////////////////////////        
	private class SearchStatement extends RangeQueryBase
    {
		/**
		 * The filters, paging values and ordering are captured at construction and are read only
		 * later, when getQuery builds the text.
		 */
		private ContactSearchParameters searchParams;
		/**
		 * When true, getQuery closes the statement with statementStrings[1]; otherwise it uses
		 * statementStrings[5].
		 */
		private boolean distinct;
        /**
         * Number of range values; getQuery writes statementStrings[6] once for each value after
         * the first.
         */
        int placeholderCount;
        private int offset;
        private int limit;
        private String orderBy;

        
        SearchStatement(int placeholderCount, String orderBy, boolean distinct, int offset, 
        		int limit, ContactSearchParameters searchParams)
        {
        	this.limit = limit;
        	this.offset = offset;
        	this.placeholderCount = placeholderCount;
        	this.distinct = distinct;
        	this.searchParams = searchParams;
        	this.orderBy = orderBy;
        }
        
        /**
         * Supplies the registry this statement runs against, taken from
         * RequestFactory.getInstance().
         */
        protected RecordRegistry openConnection() throws Exception
        {
            return RequestFactory.getInstance();
        }
        
        /**
         * Builds the conditions first so the same text fits either dialect's layout: the head
         * statementStrings[3], statementStrings[6] repeated placeholderCount - 1 times (once for
         * two range values), then statementStrings[0], the conditions, a dialect separator, the
         * order-by name and the closing fragment.
         */
        protected String getQuery()
        {
            StringBuffer sqlBuf = new StringBuffer();
			appendConditions(sqlBuf, searchParams);
            String whereClause = sqlBuf.toString();
        	// Dialect code 3 puts statementStrings[4] between the conditions and the order-by
        	// name, and any other code puts statementStrings[2] there. The two branches otherwise
        	// build the same layout, so a layout change must be made in both.
        	switch(DatabaseDialect.getDialectCode())
			{
			case 3:
			    String sql = statementStrings[3];
			    String tail = statementStrings[0] + whereClause + statementStrings[4] + orderBy + "" +
					(distinct ? statementStrings[1] : statementStrings[5]);
			    sqlBuf = new StringBuffer(sql);
			    for(int i = 1; i < placeholderCount; i++)
			    	sqlBuf.append(statementStrings[6]);
			    sqlBuf.append(tail);
			    return sqlBuf.toString();
			default:
			    sql = statementStrings[3];
			    tail = statementStrings[0] + whereClause + statementStrings[2] 
			        + orderBy + (distinct ? statementStrings[1] : statementStrings[5]);
			    sqlBuf = new StringBuffer(sql);
			    for(int i = 1; i < placeholderCount; i++)
			        sqlBuf.append(statementStrings[6]);
			    sqlBuf.append(tail);
			    return sqlBuf.toString();
			}
        }

        /**
         * Copies the string into a new char array. When the array has fewer than two characters,
         * its first character is XOR-ed with 0x52 before the main pass.
         */
        private static char[] toStatementChars(String str) {
            char[] chars = str.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x52;
            }
            return chars;
        }

        // Decodes the XOR-obfuscated SQL fragments of this statement
        private static String decodeStatementString(char[] chars) {
            // Each character is XOR-ed in place with a key chosen by its index modulo 5 (121, 14,
            // 106, 5, 82); for index 7, 7 % 5 = 2 gives key 106.
            for (int i = 0, n = chars.length; i < n; i++) {
                int key;
                switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 82;
                    break;
                }
                chars[i] ^= key;
            }
            // Interning returns the canonical String instance, so equal fragments share one
            // object.
            return new String(chars).intern();
        }

        /**
         * Built once when the class is initialised; getQuery reads indexes 0 to 6.
         */
        private static String[] statementStrings = {
            decodeStatementString(toStatementChars("")),
            decodeStatementString(toStatementChars("")),
            decodeStatementString(toStatementChars("")),
            decodeStatementString(toStatementChars("")),
            decodeStatementString(toStatementChars("")),
            decodeStatementString(toStatementChars("")),
            decodeStatementString(toStatementChars(""))
        };
    }

    /**
     * Same preparation as toStatementChars, but a single leading character is XOR-ed with 60.
     */
    private static char [] toXorChars(String str) {
        char [] chars = str.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 60;
        }
        return chars;
    }
    // Decodes the XOR-obfuscated SQL fragments of the string table
    private static String xorDecode(char [] chars) {
        // The keys cycle by index modulo 5 through 31, 55, 43, 9, 60; index 4 gets 60 and index 5
        // starts again at 31.
        for (int i = 0, n = chars.length; i < n; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 31;
                break;
            case 1:
                key = 55;
                break;
            case 2:
                key = 43;
                break;
            case 3:
                key = 9;
                break;
            default:
                key = 60;
                break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
    /**
     * Read by index from appendConditions and buildWhereClause, up to strings[49].
     */
    private static String [] strings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),            
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),            
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),            
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),            
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),            
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),            
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),            
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),            
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };
}
