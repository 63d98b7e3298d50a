/*
 * Searches calendar entries in a set of folders, either returning one page of matching rows or
 * counting all matches. Both paths build their query text from the same criteria. appendCriteria
 * turns a CalendarSearchParameters into filter text; buildWhere prefixes it for the count, and the
 * inner PagedSearchStatement wraps it for the paged fetch. Callers then bind one long per folder
 * id, followed by one long per non-null date, in the order the date criteria were appended. Fixed
 * text fragments are kept in static string arrays that xorDecode builds when the class loads.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.RecordRegistry;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.common.CalendarSearchParameters;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.RangeQueryBase;
import com.welrelor.freedom.persistence.SimpleQuery;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class CalendarSearchQuery extends SearchQueryBase implements ContactFields
{

    /**
     * Indexed by folder type alongside fieldNames; the chosen entry becomes the quoted flag of
     * PagedSearchStatement.
     */
    private boolean[] activeFlags;

    /**
     * Fragments used by appendCriteria and buildWhere. The indexes in those methods refer to this
     * array, not to the inner class's array of the same name.
     */
    private static String[] literals = new String[]
    {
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

    /**
     * fieldNames and activeFlags need an entry for every folder type that search is called with,
     * since search indexes both by it.
     */
    public CalendarSearchQuery(String[] fieldNames, boolean[] activeFlags)
    {
        super(fieldNames);
        this.activeFlags = activeFlags;
    }

    /**
     * Returns up to count rows starting at start, taken from the table fieldNames[folderType]; a
     * matchFolder of 1 selects the distinct form of the statement.
     */
    public List search(int folderType, int matchFolder, long[] folderIds, int start, int count,
        CalendarSearchParameters params) throws Exception
    {
        // A zero count returns an empty list without building or running any statement.
        if (count == 0)
        {
            return new ArrayList();
        }
        // Argument order maps folderIds.length to the placeholder count, fieldNames[folderType] to
        // the table name, activeFlags[folderType] to quoted and matchFolder == 1 to distinct.
        PagedSearchStatement statement = new PagedSearchStatement(
            folderIds.length, super.fieldNames[
            folderType], activeFlags[folderType], matchFolder == 1,
            start, count, params);
        // Parameter positions start at 1 and pos advances after each bind, so with two folder ids
        // and only createdAfter set, the ids go to 1 and 2 and the date to 3.
        int pos = 1;
        QueryExecutor executor = statement.prepareExecutor(ResultSet.TYPE_SCROLL_SENSITIVE,
            ResultSet.CONCUR_READ_ONLY);
        //bind folder ids
        for (int i = 0; i < folderIds.length; i++)
        {
            executor.setLong(pos++, folderIds[i]);
        }
        // Dates are bound in the order appendCriteria appends them: created before, created after,
        // last changed before, last changed after. Reordering either side shifts every later
        // parameter.
        if (params.getCreatedBefore() != null)
        {
            executor.setLongAt(pos++, params.getCreatedBefore().getTime());
        }
        if (params.getCreatedAfter() != null)
        {
            executor.setLongAt(pos++, params.getCreatedAfter().getTime());
        }
        if (params.getLastChangedBefore() != null)
        {
            executor.setLongAt(pos++, params.getLastChangedBefore().getTime());
        }
        if (params.getLastChangedAfter() != null)
        {
            executor.setLongAt(pos++, params.getLastChangedAfter().getTime());
        }
        return executor.fetchRange(start, count);
    }

    /**
     * Appends the filter conditions to query. Text criteria are written into the text through
     * appendStringCriteria; each non-null date only adds a condition, whose value the caller binds
     * afterwards.
     */
    private void appendCriteria(StringBuffer query, CalendarSearchParameters p)
    {
        // An any-field value is matched against title, location and description, and the separate
        // per-field values are then ignored. Inside the group opened by literals[12], the first
        // term gets an empty separator and the others get literals[11].
        if (p.getAny() != null)
        {
            query.append(literals[12]);
            appendStringCriteria(query, literals[7], p.getAny(), "");
            appendStringCriteria(query, literals[8], p.getAny(), literals[11]);
            appendStringCriteria(query, literals[4], p.getAny(), literals[11]);
            query.append("");
        }
        else
        {
            appendStringCriteria(query, literals[7], p.getTitle(), literals[2]);
            appendStringCriteria(query, literals[8], p.getLocation(), literals[2]);
            appendStringCriteria(query, literals[4], p.getDescription(), literals[2]);
        }
        // Created-before and created-after share one field; appendDateCriteria picks the
        // comparison from each parameter's type.
        appendDateCriteria(query, literals[9], p.getCreatedBefore(), literals[2]);
        appendDateCriteria(query, literals[9], p.getCreatedAfter(), literals[2]);
        appendDateCriteria(query, literals[3], p.getLastChangedBefore(), literals[2]);
        appendDateCriteria(query, literals[3], p.getLastChangedAfter(), literals[2]);

        // Only a choice of exactly one of events or tasks restricts the result; when both or
        // neither are selected, no type condition is added.
        if (p.getSearchEvents() && !p.getSearchTasks())
        {
            query.append(literals[5]);
        }
        if (!p.getSearchEvents() && p.getSearchTasks())
        {
            query.append(literals[10]);
        }
        if (p.getOnlyNonCompleted())
        {
            query.append(literals[6]);
        }
    }

    /**
     * Builds the count query text. literals[0] covers the first folder id and literals[1] is
     * repeated once per further id, so three ids give two repeats, followed by the criteria.
     */
    private String buildWhere(int idCount,
        CalendarSearchParameters p)
    {
        StringBuffer query = new StringBuffer(literals[0]);
        for (int i = 1; i < idCount; i++)
        {
            query.append(literals[1]);
        }
        query.append("");
        appendCriteria(query, p);
        return query.toString();
    }

    /**
     * Counts matches using the same criteria and binding order as search, but with no paging or
     * table choice. The count is read from the first column of the first row.
     */
    public int countMatches(long[] folderIds,
                            CalendarSearchParameters p) throws Exception
    {
        ResultSetSource executor = new SimpleQuery(buildWhere(folderIds.length, p)).open();
        int pos = 1;
        for(int i = 0; i < folderIds.length;i++)
        {
            executor.setLong(pos++, folderIds[i]);
        }
        if (p.getCreatedBefore() != null)
        {
            executor.setLongAt(pos++, p.getCreatedBefore().getTime());
        }
        if (p.getCreatedAfter() != null)
        {
            executor.setLongAt(pos++, p.getCreatedAfter().getTime());
        }
        if (p.getLastChangedBefore() != null)
        {
            executor.setLongAt(pos++, p.getLastChangedBefore().getTime());
        }
        if (p.getLastChangedAfter() != null)
        {
            executor.setLongAt(pos++, p.getLastChangedAfter().getTime());
        }
        ResultSet rs = executor.queryResults();
        rs.next();
        return rs.getInt(1);
    }

    /**
     * Decodes the array in place by XORing each character with one of five keys chosen by its
     * position modulo 5, so position 7 uses key 0x05, and returns the interned string.
     */
    private static String xorDecode(char[] chars)
    {
        for(int i = 0, n = chars.length; i < n; i++)
        {
            switch(i % 5)
            {
                case 0:
                    chars[i] = (char)(chars[i] ^ 0x15);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 0x68);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 0x5);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 0x58);
                    break;
                case 4:
                    chars[i] = (char)(chars[i] ^ 0x46);
                    break;
            }
        }
        return new String(chars).intern();
    }

    private static char[] toXorChars(String value)
    {
        char[] chars = value.toCharArray();
        // A single-character value is XORed with 0x46 here, so after xorDecode its only character
        // carries both 0x46 and the position-0 key 0x15.
        if(chars.length < 2)
            chars[0] ^= 0x46;
        return chars;
    }

    /**
     * As an inner class, the statement reuses the enclosing appendCriteria, so its criteria text
     * stays in step with the binding order used by search.
     */
    private class PagedSearchStatement extends RangeQueryBase
    {
        private String tableName;
        private CalendarSearchParameters criteria;
        private int offset;
        private int limit;
        /**
         * Set when matchFolder is 1; it makes getQuery end with literals[1] instead of
         * literals[0].
         */
        private boolean distinct;
        /**
         * Number of folder ids; getQuery repeats the placeholder fragment placeholderCount - 1
         * times after the prefix.
         */
        int placeholderCount;
        /**
         * Only the dialect-3 branch of getQuery reads this, wrapping the table name in literals[2]
         * and an empty string.
         */
        boolean quoted;

        /**
         * Fragments for getQuery, separate from the outer array and decoded with this class's own
         * keys.
         */
        private static String[] literals = new String[]
        {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
        };

        PagedSearchStatement(
                             int placeholderCount,
                             String tableName,
                             boolean quoted,
                             boolean distinct,
                             int offset,
                             int limit,
                             CalendarSearchParameters criteria)
        {
            this.limit = limit;
            this.offset = offset;
            this.placeholderCount = placeholderCount;
            this.distinct = distinct;
            this.criteria = criteria;
            this.tableName = tableName;
            this.quoted = quoted;
        }

        /**
         * Supplies RangeQueryBase with the registry obtained from RequestFactory.
         */
        protected RecordRegistry getRegistry() throws Exception
        {
            return RequestFactory.getInstance();
        }

        /**
         * Builds the prefix, the placeholder repeats, literals[3], the criteria, literals[7], the
         * table name and the distinct fragment, in that order. Dialect 3 uses prefix literals[5]
         * and honours quoted; every other dialect uses literals[6] and the bare table name.
         */
        protected String getQuery()
        {
            StringBuffer query = new StringBuffer();
            appendCriteria(query, this.criteria);
            String suffix = query.toString();
            // The dialect is read on every call, not taken from the enclosing dbType field.
            switch(DatabaseDialect.getDialectCode())
            {
                case 3:
                    String prefix = literals[5];
                    String postfix = literals[3] + suffix + literals[7] + (this.quoted ?
                                     literals[2] + this.tableName +
                                     "" :
                                     this.tableName) +
                        (this.distinct ? literals[1] : literals[0]);
                    StringBuffer buffer = new StringBuffer(prefix);
                    for (int i = 1; i < placeholderCount; i++)
                    {
                        buffer.append(literals[4]);
                    }
                    buffer.append(postfix);
                    return buffer.toString();
                default:
                    prefix = literals[6];
                    postfix = literals[3] + suffix + literals[7] + this.tableName +
                        (this.distinct ? literals[1] : literals[0]);
                    buffer = new StringBuffer(prefix);
                    for (int i = 1; i < placeholderCount; i++)
                    {
                        buffer.append(literals[4]);
                    }
                    buffer.append(postfix);
                    return buffer.toString();
            }
        }

        /**
         * Uses the same position-modulo-5 scheme as the outer xorDecode, but with keys 0x77, 0x7d,
         * 0x07, 0x44 and 0x77.
         */
        private static String xorDecode(char[] chars)
        {
            for(int i = 0, n = chars.length; i < n; i++)
            {
                switch(i % 5)
                {
                    case 0:
                        chars[i] = (char)(chars[i] ^ 0x77);
                        break;
                    case 1:
                        chars[i] = (char)(chars[i] ^ 0x7d);
                        break;
                    case 2:
                        chars[i] = (char)(chars[i] ^ 0x7);
                        break;
                    case 3:
                        chars[i] = (char)(chars[i] ^ 0x44);
                        break;
                    case 4:
                        chars[i] = (char)(chars[i] ^ 0x77);
                        break;
                }
            }
            return new String(chars).intern();
        }

        private static char[] toXorChars(String value)
        {
            char[] chars = value.toCharArray();
            // A single-character value is XORed with 0x77 first, the same key the decoder applies
            // at position 0, so the two cancel for that character.
            if(chars.length < 2)
                chars[0] ^= 0x77;
            return chars;
        }

    }
}
