/*
 * Builds SQL WHERE fragments into a caller's StringBuffer. appendTextMatch writes a LIKE-style
 * test with the escaped search text inlined as a literal. appendDateMatch writes a "<" or ">"
 * comparison with a placeholder that bindDateParam fills later. The database type code, read once
 * in the constructor, picks the operator and the escaping used by every later call. Both append
 * methods return false without writing anything when there is nothing to match.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.model.StatusCode;
import com.welrelor.freedom.model.TypedId;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.query.ParamSetter;
import com.welrelor.util.TextUtil;

import java.sql.Connection;
import java.util.StringTokenizer;

/*
 * Builds WHERE clause fragments for text (LIKE) and date matching.
 * Database type 3 gets lower-cased terms, backslash escaping and no ESCAPE clause.
 */

public class LikeClauseBuilder
{
	public static final int DB_GENERIC = 0;
	public static final int DB_POSTGRES = 1;
	
    protected String[] columns;
    /**
     * Either "LIKE" or "ILIKE", chosen in the constructor from dbType; it sits between the column
     * and the pattern in every text fragment.
     */
    protected String likeOperator;
    /**
     * Database type code from DatabaseType; the constructor accepts only the values 0 to 4.
     */
    protected int dbType; 

    /*
     * Appends a date comparison with a bind parameter; returns false when there is no date.
     */
    protected boolean appendDateMatch(StringBuffer sb, String name, TypedId date, String op)
    {
        if (date != null)
        {
        	date.getId();
            
            // op is written verbatim ahead of the column name, so it must carry any joining
            // keyword and spacing. Type 0 gives "name < ?" and type 1 gives "name > ?". Any other
            // type throws after op and name are already in the buffer.
            sb.append(op);
            sb.append(name);
            switch(date.getType())
            {
            	case 0:
            		sb.append(" < ?");
            		break;
                case 1:
                	sb.append(" > ?");
                	break;
                default:
                	throw new RuntimeException("Unknown date match type:" + date.getType());
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    
    /*
     * Appends a LIKE / ILIKE fragment for the search term; returns false when nothing was appended.
     */
    protected boolean appendTextMatch(StringBuffer sb, String name, StatusCode searchTerm,String match)
    {
        if (searchTerm != null)
        {
            String text = searchTerm.getText();
            
            // For type 3 the text is lower-cased here and the column is wrapped in LOWER(...)
            // below, so matching ignores case there, much as ILIKE does for type 1.
            if(dbType == 3)
            	text = text.toLowerCase();
            text = escapeLike(text);
            // The length test runs after escaping; an empty term returns false and does not even
            // append match.
            if (text.length() > 0)
            {
            	if(dbType == 3)
                	name = new StringBuffer("LOWER(").append(name).append(')').toString();
                int i = 0;
                
                // match is written verbatim before the fragment, like op in appendDateMatch.
                sb.append(match);
                // Level 0 wraps the whole text in % on both sides: "ab c" gives '%ab c%'.
                switch(searchTerm.getLevel()){
                	case 0:
                		sb.append(name);
                		sb.append(' ');
                		sb.append(this.likeOperator);
                		sb.append(" '%");
                		sb.append(text);
                		sb.append("%'");
                    
                		if(dbType != 3)
                			sb.append(" ESCAPE '!'");
                		break;
                	// Level 1 splits on whitespace and allows anything between the words, which
                	// must appear in order: "foo bar" gives '%foo%bar%'.
                	case 1:
                		sb.append(name);
                		sb.append(' ');
                		sb.append(this.likeOperator);
                		sb.append(" '");
                    
                		StringTokenizer matcher = new StringTokenizer(text);
                		while (matcher.hasMoreTokens())
                		{
                			String matchTok = matcher.nextToken();
                			if (i == 0)
                			{
                				sb.append('%');
                			}
                			sb.append(matchTok);
                			sb.append('%');
                        
                			i++;
                		}
                    
                		sb.append("'");
                		if(dbType != 3)
                			sb.append(" ESCAPE '!'");
                		break;
                	// Level 2 ORs one contains-test per word inside parentheses. With type 3 and
                	// column col, "foo bar" gives (LOWER(col) LIKE '%foo%' OR LOWER(col) LIKE
                	// '%bar%' ).
                	case 2:
                		sb.append('(');
                    
                		StringTokenizer tok = new StringTokenizer(text);
                		while (tok.hasMoreTokens())
                		{
                			String tokText = tok.nextToken();
                			if (i > 0)
                			{
                				sb.append("OR ");
                			}
                			sb.append(name);
                			sb.append(' ');
                			sb.append(this.likeOperator);
                			sb.append(" '%");
                			sb.append(tokText);
                			sb.append("%' ");
                        
                			if(dbType != 3)
                                    sb.append(" ESCAPE '!'");
                			i++;
                		}
                    
                		sb.append(")");
                		break;
                	// Level 3 is a prefix match: "ab" gives 'ab%'.
                	case 3:
                		sb.append(name);
                		sb.append(' ');
                		sb.append(this.likeOperator);
                		sb.append(" '");
                		sb.append(text);
                		sb.append("%'");

                		if(dbType != 3)
                			sb.append(" ESCAPE '!'");
                		break;
                	// Level 4 adds no wildcards, so the escaped text must match the whole value.
                	case 4:
                		sb.append(name);
                		sb.append(' ');
                		sb.append(this.likeOperator);
                		sb.append(" '");
                		sb.append(text);
                		sb.append("'");
                		if(dbType != 3)
                			sb.append(" ESCAPE '!'");
                		break;
                	default:
                		throw new RuntimeException("Unknown match type:" + searchTerm.getLevel());
                }
                return true;
            }
        }

        return false;
    }
    
    
    /**
     * For type 3, backslashes are doubled first so that the backslashes added before %, ', _, [
     * and ] are not doubled again; "a_b%" becomes a\_b\%. Other types go through TextUtil.escape
     * and then have each single quote doubled.
     */
    protected String escapeLike(String url){
    	if (dbType == 3)
			return TextUtil.replace(		  TextUtil.replace(TextUtil.replace(TextUtil.replace(TextUtil.replace(TextUtil.replace(url
					,"\\","\\\\")
					,"%","\\%")
					,"'","\\'")
					,"_","\\_")
					,"[","\\[")
					,"]","\\]"); 
    	else
    		return TextUtil.replace(TextUtil.escape(url), "'", "''");
    }

    /**
     * Returns a connection from EmbeddedDatabase on every call, whatever dbType holds.
     */
    protected Connection getConnection() throws Exception
    {
        return EmbeddedDatabase.getConnection();
    }

    /*
     * Set the value of the date parameter.
     * 
     */
    protected int bindDateParam(TypedId date, ParamSetter qry, int paramIdx) throws Exception
    {
        // Must be called in the same order as appendDateMatch so that each ? gets its own value. A
        // null date binds nothing and leaves the index unchanged, just as appendDateMatch writes
        // no placeholder for it. With paramIdx 3 and a date, the timestamp goes to index 3 and 4
        // is returned.
        if (date != null)
        {
            qry.setTimestamp(paramIdx++, date.getId());
        }
        return paramIdx;
    }
    

    public LikeClauseBuilder(String[] columns)
    {
        this.columns = columns;
        // The type code is read only once here; the builder keeps it for its whole life.
        this.dbType = DatabaseType.getDatabaseTypeCode();
        switch (this.dbType) {
        	case 0:
        	// Codes 0, 2, 3 and 4 all use plain LIKE; type 3 gets its case folding from LOWER in
        	// appendTextMatch instead.
        	case 2:
        	case 3:
        	case 4:
        		this.likeOperator = "LIKE";
        		break; 
        	case 1:
        		this.likeOperator = "ILIKE"; // case-insensitive LIKE
        		break;
        	default:
        		throw new RuntimeException("Illegal db type: "+ DatabaseType.getDatabaseTypeCode());
        }
    }
}
