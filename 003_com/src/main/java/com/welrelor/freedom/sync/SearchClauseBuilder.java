/*
 * Builds SQL WHERE fragments for string and date search parameters, adapted to the current
 * database dialect. The constructor reads the dialect code once and picks the comparison operator.
 * appendStringCondition and appendDateCondition then add text to a caller's StringBuffer, each
 * prefixed by a connector the caller supplies, and return whether anything was added. String terms
 * are escaped for the dialect and written into the SQL text. Date values are never written into
 * it; bindDate and bindDateAt pass them to a ParamBinder instead.
 */
package com.welrelor.freedom.sync;

import com.welrelor.sql.ParamBinder;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.common.DateSearchParameter;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.util.StringUtils;

import java.sql.Connection;
import java.util.StringTokenizer;

public class SearchClauseBuilder {

  // db parameters
  protected String comparisonOperator;
  /**
   * Dialect code read once in the constructor; escape and appendStringCondition branch on it.
   */
  protected int dbType;
  protected String[] columns;

	public static final int MODE_DEFAULT = 0;
  public static final int MODE_ALTERNATE = 1;

 private static String[] strings = {decode(stringToChars("")), decode(stringToChars("")), 
		 		decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), 
		 		decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), 
		 		decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), 
		 		decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), 
		 		decode(stringToChars("")), decode(stringToChars(""))};
  
  public SearchClauseBuilder(String[] cols) {
    columns = cols;
    dbType = DatabaseType.getDialectCode();
    // Codes 0, 2, 3 and 4 share one operator and code 1 gets another. Any other code throws, so no
    // builder exists for an unknown dialect.
    switch (dbType) {
      case 0:
      case 2:
      case 3:
      case 4:
        comparisonOperator = strings[19];
        break;
      case 1:
        comparisonOperator = strings[18];
        break;
      default:
        throw new RuntimeException(strings[17] + DatabaseType.getDialectCode());
    }
  }

  /**
   * Binds the date at posn and returns the next free position; for example, posn 3 with a date
   * binds at 3 and returns 4. A null date binds nothing and returns posn unchanged, so calls can
   * be chained.
   */
  protected int bindDateAt(DateSearchParameter date, ParamBinder binder, int posn) throws Exception {
    if (date != null) {
      binder.setTimestamp(posn++, date.getTime());
    }
    return posn;
  }
  
  /**
   * Appends to the binder's own running sequence rather than at an explicit position, and skips a
   * null date.
   */
  protected void bindDate(DateSearchParameter date, ParamBinder binder) throws Exception {
    if (date != null) {
      binder.addTimestamp(date.getTime());
    }
  }

  protected Connection openConnection() throws Exception {
  	return DatabaseManager.getConnection();
  }

  protected String escape(String param) {
    // Dialects 3 and 4 get six replacements from the string table. The others have markers removed
    // and single quotes doubled, so O'Neil becomes O''Neil, because the term is placed inside
    // quotes in the SQL.
    if (dbType == 3 || dbType == 4) {
			param = StringUtils.replaceAll2(param, "", strings[14]);
			param = StringUtils.replaceAll2(param, "", strings[11]);
			param = StringUtils.replaceAll2(param, "", strings[12]);
			param = StringUtils.replaceAll2(param, "", strings[15]);
			param = StringUtils.replaceAll2(param, "", strings[16]);
			param = StringUtils.replaceAll2(param, "", strings[13]);
    }
    else {
      param = StringUtils.removeMarkers(param);
      param = param.replace("'", "''");
    }
    return param;
  }

  protected boolean appendStringCondition(StringBuffer where, String column, 
      StringSearchParameter param, String free) {
    boolean params = false;
    if (param != null) {
      String term = param.getExpression();
      if (dbType == 3) {
        // Dialect 3 lowercases the term, and further down it wraps the column in strings[7] and a
        // closing parenthesis.
        term = term.toLowerCase();
      }
      term = escape(term);
      // dialects 3 and 4 get no escape clause
      boolean escape = (dbType != 3 && dbType != 4);
      // If the term is empty, or escaping empties it, nothing is appended and the method returns
      // false, so the caller's connector is left out too.
      if (term.length() > 0) {
        params = true;
        if (dbType == 3) {
          column = strings[7] + column + ')';
        }
        where.append(free);
        // Type 0 compares the whole term once. Type 2 splits the term on whitespace into one
        // comparison per word, joined by strings[4] inside parentheses. Type 1 builds a single
        // pattern with % before the first word and after every word, so "big red" gives %big%red%.
        // Types 3 and 4 use the whole term with different surrounding text, and any other type
        // throws.
        switch (param.getMatchType()) {
          case 0:
            where.append(column).append(' ').append(comparisonOperator);
            where.append(strings[6]).append(term).append(strings[2]);
            if (escape) {
              where.append(strings[3]);
            }
            break;
          case 2:
            where.append('(');
            StringTokenizer st = new StringTokenizer(term);
            // n counts the words, so the joiner goes only between comparisons and never before the
            // first.
            int n = 0;
            while (st.hasMoreTokens()) {
              String tok = st.nextToken();
              if (n > 0) {
                where.append(strings[4]);
              }
              where.append(column).append(' ').append(comparisonOperator);
              where.append(strings[6]).append(tok).append(strings[1]);
              if (escape) {
                where.append(strings[3]);
              }
              n++;
            }
            where.append("");
            break;
          case 1:
            where.append(column).append(' ').append(comparisonOperator).append(strings[5]);
            st = new StringTokenizer(term);
            n = 0;
            while (st.hasMoreTokens()) {
              String tok = st.nextToken();
              if (n == 0) {
                where.append('%');
              }
              where.append(tok);
              where.append('%');
              n++;
            }
            where.append("");
            if (escape) {
              where.append(strings[3]);
            }
            break;
          case 3:
            where.append(column).append(' ').append(comparisonOperator);
            where.append(strings[5]).append(term).append(strings[2]);
            if (escape) {
              where.append(strings[3]);
            }
            break;
          case 4:
            where.append(column).append(' ').append(comparisonOperator);
            where.append(strings[5]).append(term).append("");
            if (escape) {
              where.append(strings[3]);
            }
            break;
          default:
            throw new RuntimeException(strings[0] + param.getMatchType());
        }
      }
    }
    return params;
  }

  protected boolean appendDateCondition(StringBuffer where, String column, 
      DateSearchParameter date, String free) {
    boolean params = false;
    if (date != null) {
      // A given date always adds a condition; its type picks one of two comparison texts, while
      // the time itself is bound separately.
      date.getTime();
      params = true;
      where.append(free).append(column);
      // Type 0 and type 1 each append their own text. An unknown type throws after the connector
      // and column are already in the buffer.
      switch(date.getType()) {
        case 0:
          where.append(strings[10]);
          break;
        case 1:
          where.append(strings[9]);
          break;
        default:
          throw new RuntimeException(strings[8] + date.getType());
      }
    }
    return params;
  }
  
  private static char[] stringToChars(String val){
  	char[] result = val.toCharArray();
  	if(result.length < 2){
  		// A single-character value gets an extra xor with 15 here before decode runs.
  		result[0] = (char)(result[0] ^ 15);   // key for short strings
  	}
  	return result;
  }
  
  // undoes the repeating five-value xor mask of the stored strings
  private static String decode(char[] vals){
  	int i = 0;
  	for(;i<vals.length;i++){
  		// The keys cycle every five characters: 62, 10, 55, 14, then 15.
  		switch (i%5){
  			case 0:
  				vals[i] = (char)(vals[i] ^ 62);
  				break;
  			case 1:
  				vals[i] = (char)(vals[i] ^ 10);
  				break;
  			case 2:
  				vals[i] = (char)(vals[i] ^ 55);
  				break;
  			case 3:
  				vals[i] = (char)(vals[i] ^ 14);
  				break;
  			default: 
  				vals[i] = (char)(vals[i] ^ 15);
  				break;
  		}
  	}
  	return new String(vals).intern();
  }
}
