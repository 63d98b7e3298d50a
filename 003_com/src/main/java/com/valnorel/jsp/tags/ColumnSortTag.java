package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *     This sets the pageContext variables needed to render HTML for sorting
 * the data of a column in a TABLE: the sorting state of the column and links
 * for toggling, ascending and descending sorting.
 */
public class ColumnSortTag extends TagSupport {
	/**
	 * The column the sorting links are built for.
	 */
	private String column;

	/**
	 * The servlet action to go to for this ColumnSort operation.  The current
	 * action of the page is used if not specified.
	 */
	private String action;

  private static String[] encodedStrings = {decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")),
      decodeChars(splitChars("")), decodeChars(splitChars(""))};

  private void reset() {
  	column = null;
  	action = null;
	}
	
  /* ==================================================================== */

  /**
   * Everything is done in doStartTag; this only cleans up.
   */
  @Override
  public int doEndTag() throws JspException {
    reset();
    return super.doEndTag();
  }

  /* ==================================================================== */

  /**
   * Sets the column for a table or other data.
   */
  public void setColumn(String column) {
    this.column = BpathGetter.replaceBpathString(pageContext, column);
  }

  /**
   * Sets the servlet action to go to for this ColumnSort operation.  If not
   * specified, the current action of the page is used.
   */
  public void setAction(String action) {
    this.action = BpathGetter.replaceBpathString(pageContext, action);
  }

  /**
   * Sets the PageContext variables with the sorting state and the sorting
   * links of the column.
   */
  public int doStartTag() throws JspException {
    boolean DEV_ONLY = ThemeResTag.devMode;
    try {
      int db = DatumFactory.indexOfName((String)pageContext.findAttribute(encodedStrings[8]));
      String url = DatumFactory.getIconName(db);

      // The encoder builds session-maintained urls piece by piece.
      SessionUrlEncoder encoder = new SessionUrlEncoder(this, pageContext);
      encoder.setTarget( url );

      String search = encoder.getParam(encodedStrings[17]);

      encoder.retainParams( DatumFactory.getFields(db) );

      if( search != null )
        encoder.setParam(encodedStrings[17], search);

      // Current sort direction and sorted column, ignored from the url when
      // the request carries the attribute encodedStrings[22]
      String sortingLocal;
      if (pageContext.getRequest().getAttribute(encodedStrings[22]) != null) {
        sortingLocal = null;
        if (DEV_ONLY) {
          sortingLocal = encoder.getParam(encodedStrings[21]);
        }
      } else {
        sortingLocal = encoder.getParam(encodedStrings[21]);
      }

      String sortColumn;
      if (pageContext.getRequest().getAttribute(encodedStrings[22]) != null) {
        sortColumn = null;
        if (DEV_ONLY) {
          sortColumn = encoder.getParam(encodedStrings[20]);
        }
      } else {
        sortColumn = encoder.getParam(encodedStrings[20]);
      }

      if (sortColumn == null) {
        sortColumn = (String)pageContext.getRequest().getAttribute(encodedStrings[18]);
      }
      if (sortingLocal == null) {
        sortingLocal = (String)pageContext.getRequest().getAttribute(encodedStrings[9]);
      }

      // Work out the sorting state of this column and the sort direction the
      // toggle link switches to
      String sortingState;
      String nextSort;
      chooseSort: {
        if (sortColumn == null) {
          sortingState = encodedStrings[14];
          if (db == 4 && column == encodedStrings[15]) {
            nextSort = encodedStrings[12];
            if (!DEV_ONLY) {
              break chooseSort;
            }
          }
          nextSort = encodedStrings[3];
          if (!DEV_ONLY) {
            break chooseSort;
          }
        }
        if (!sortColumn.equals(column)) {
          sortingState = encodedStrings[14];
          if (db == 4 && column == encodedStrings[15]) {
            nextSort = encodedStrings[12];
            if (!DEV_ONLY) {
              break chooseSort;
            }
          }
          nextSort = encodedStrings[3];
          if (!DEV_ONLY) {
            break chooseSort;
          }
        }
        if (sortingLocal != null && sortingLocal.equals(encodedStrings[12])) {
          sortingState = encodedStrings[16];
          nextSort = encodedStrings[3];
          if (DEV_ONLY) {
            sortingState = encodedStrings[11];
            nextSort = encodedStrings[12];
          }
        } else {
          sortingState = encodedStrings[11];
          nextSort = encodedStrings[12];
        }
      }

      encoder.removeParam(encodedStrings[10]);

      encoder.setParam(encodedStrings[20], column);

      if (this.action == null) {
        this.action = (String)(pageContext.findAttribute(encodedStrings[19]));
      }

      encoder.setParam(encodedStrings[2], this.action);
      String tempActionInit = (String)(pageContext.findAttribute(encodedStrings[6]));
      setId: {
        if(tempActionInit != null){
          encoder.setParam(encodedStrings[13], tempActionInit);
          if (!DEV_ONLY) {
            break setId;
          }
        }
        Datum datum = (Datum)pageContext.findAttribute(encodedStrings[1]);
        if (datum != null) {
          encoder.setParam(encodedStrings[13], Long.toString(datum.getId()));
        }
      }

      // toggle link
      encoder.setParam( encodedStrings[21], nextSort );
      pageContext.setAttribute( encodedStrings[23], encoder.toUrl() );

      encoder.setParam(encodedStrings[21], encodedStrings[12] );
      pageContext.setAttribute(encodedStrings[5], encoder.toUrl());

      encoder.setParam(encodedStrings[21], encodedStrings[3] );
      pageContext.setAttribute(encodedStrings[0], encoder.toUrl());

      pageContext.setAttribute(encodedStrings[7], sortingState);

    } catch(Exception e) {
      AbstractLogger.getInstance().logErrorAt(0, e);
      throw new JspTagException( encodedStrings[4] + e.getMessage() );
    }
    return EVAL_BODY_INCLUDE;
  } // end doStartTag method

  /**
   * Prepares an obfuscated string constant for decoding.
   */
  private static char [] splitChars(String string) {
	  char [] arr = string.toCharArray();
	  if (arr.length < 2) arr[0] ^= 0x4d;
      return arr;
    }

  /**
   * Decodes an obfuscated string constant.
   */
  private static String decodeChars(char [] carr) {
    for (int i = 0; carr.length > i; i++) {
      int key;
      switch( i%5 ) {
        case 0:
          key = 56;
          break;
        case 1:
          key = 68;
          break;
        case 2:
          key = 100;
          break;
        case 3:
          key = 58;
          break;
        default:
          key = 77;
          break;
      }
      carr[i] = (char)(carr[i] ^ key);
    }
    return (new String(carr)).intern();
  }
} // end class ColumnSortTag
