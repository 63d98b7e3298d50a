/*
 * Builds the SQL that loads one page of contact rows: CONTACTDATUM is joined to DATUM, rows are
 * limited to a set of parent ids, extra criteria are applied, and the result is ordered by a
 * single column. The constructor stores the paging values and checks the sort column.
 * createStatement then reads those values and picks a paging form from the database type code, and
 * getLoader names the factory used for the result rows. Parent ids are always left as
 * placeholders, and for some database types limit and offset are too, so the caller binds them in
 * the order they appear in the statement.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.datum.DatumFactory;
import com.welrelor.freedom.model.NodeSnapshot;
import com.welrelor.freedom.store.SqlBatchBase;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.RecordLoader;

class ContactPageQuery extends SqlBatchBase
{
    private final ContactSearch criteria;
    private String sortField;
    private NodeSnapshot filter;
    private int pageSize;
    private int skipCount;
    /**
     * Number of parent ids. Every branch writes one D.IDparent placeholder plus one OR placeholder
     * for each extra parent, so a value of 3 gives three placeholders in the group; a value of 1
     * or less still gives one.
     */
    int parentCount;
    private boolean ascending;

    /**
     * Creates SQL SELECT query text for paging.
     * @return the SQL text to be executed to load data
     */
    protected String createStatement()
    {
        // the paging syntax depends on the database type
        String retval;

        StringBuffer sWhere = new StringBuffer();
        // The criteria text goes directly after the closing parenthesis of the parent group, so it
        // must either be empty or begin with its own connective.
        criteria.appendCriteria(sWhere, filter);
        String where = sWhere.toString();

        switch (DatabaseType.getDatabaseTypeCode())
        {
            // Paging with nested TOP: the inner query picks the first skipCount ids in the same
            // order, and the outer query takes pageSize rows not among them. Both counts are
            // written as literals, and the parent placeholders appear twice, so 2 parents need 4
            // bound ids.
            case 0:
            {
                String begin = "SELECT TOP "+pageSize+" D.* FROM CONTACTDATUM AS MD INNER JOIN DATUM AS D ON MD.ID=D.ID WHERE (D.IDparent=?";
                String mid = ") "+where+" AND MD.ID NOT IN (SELECT TOP "+skipCount+" D.ID FROM CONTACTDATUM AS MD INNER JOIN DATUM AS D ON MD.ID=D.ID WHERE (D.IDparent=?";
                String end = ") "+where+" ORDER BY MD."+sortField+(ascending?" ASC":" DESC")+") ORDER BY MD."+sortField+(ascending?" ASC":" DESC");
                StringBuffer sb = new StringBuffer(begin);
                for (int i=1; i<parentCount; i++)
                    sb.append(" OR D.IDparent=?");
                sb.append(mid);
                for (int i=1; i<parentCount; i++)
                    sb.append(" OR D.IDparent=?");
                sb.append(end);
                retval = sb.toString();
                break;
            }

            // Limit and offset are trailing placeholders, bound after the parent ids.
            case 1:
            case 4:
            {
                String begin = "SELECT D.* FROM CONTACTDATUM AS MD INNER JOIN DATUM AS D ON MD.ID=D.ID WHERE (D.IDparent=?";
                String end = ") "+where+" ORDER BY MD."+sortField+(ascending?" ASC":" DESC")+" LIMIT ? OFFSET ?";
                StringBuffer sb = new StringBuffer(begin);
                for (int i=1; i<parentCount; i++)
                    sb.append(" OR D.IDparent=?");
                sb.append(end);
                retval = sb.toString();
                break;
            }

            // Here the two limit placeholders come before the parent ids in the statement, so they
            // are bound first.
            case 2:
            {
                String begin = "SELECT LIMIT ? ? D.* FROM CONTACTDATUM AS MD INNER JOIN DATUM AS D ON MD.ID=D.ID WHERE (D.IDparent=?";
                String end = ") "+where+" ORDER BY MD."+sortField+(ascending?" ASC":" DESC");
                StringBuffer sb = new StringBuffer(begin);
                for (int i=1; i<parentCount; i++)
                    sb.append(" OR D.IDparent=?");
                sb.append(end);
                retval = sb.toString();
                break;
            }
            // No paging clause is added for this type, and UPPER makes the sort ignore case.
            case 3:
            {
                String begin = "SELECT D.* FROM CONTACTDATUM AS MD INNER JOIN DATUM AS D ON MD.ID=D.ID WHERE (D.IDparent=?";
                String end = ") "+where+" ORDER BY UPPER(MD."+sortField+")"+(ascending?" ASC":" DESC");
                StringBuffer sb = new StringBuffer(begin);
                for (int i=1; i<parentCount; i++)
                    sb.append(" OR D.IDparent=?");
                sb.append(end);
                retval = sb.toString();
                break;
            }
            default:
                throw new RuntimeException("Illegal db type: "+DatabaseType.getDatabaseTypeCode());
        }
        return retval;
    }

    /**
     * Returns the record loader.
     * @return the current instance of DatumFactory
     */
    protected RecordLoader getLoader() throws Exception
    {
        return DatumFactory.getInstance();
    }

    /**
     * Standard class constructor
     */
    ContactPageQuery(ContactSearch filter, int parentCount, String sortField, boolean ascending, int skipCount, int pageSize, NodeSnapshot contactsEnabled)
    {
        this.criteria = filter;
        this.pageSize = pageSize;
        this.skipCount = skipCount;
        this.parentCount = parentCount;
        this.ascending = ascending;
        this.filter = contactsEnabled;
        // The column name is concatenated into ORDER BY, so it is checked before it is stored.
        this.sortField = requireColumnName(sortField);
    }

    private static String requireColumnName(String name)
    {
        // Accepts only a letter or underscore followed by letters, digits or underscores. LASTNAME
        // passes; null, an empty name or "name DESC" throws.
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*"))
            throw new IllegalArgumentException("Illegal sort field: "+name);
        return name;
    }
}
