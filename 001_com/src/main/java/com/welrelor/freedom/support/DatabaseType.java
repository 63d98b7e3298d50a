/*
 * Records which database product the connected schema declares, as a name and a numeric code, in
 * static fields shared by the whole process. detectDatabaseType fills them by reading the DATABASE
 * row of the PROPERTIES table. getDatabaseTypeCode reports UNKNOWN_CODE until a name has been
 * read.
 */
package com.welrelor.freedom.support;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DatabaseType
{
  /**
   * The 2l literal makes the product long from the start; its value, 63,072,000,000, would
   * overflow an int.
   */
  public static final long TWO_YEARS_MILLIS = 2l * 365 * 24 * 60 * 60 * 1000;

  private static String[] typeNames =
                            {
                            "SQLSERVER_2000",
                            "POSTGRESQL_7",
                            "HYPERSONICSQL1_7",
                            "MCKOI_101",
                            "MYSQL4"};

  /**
   * Matched by position with typeNames: the name at index i yields typeCodes[i].
   */
  private static int[] typeCodes =
      {
      0, 1, 2, 3, 4};

  public static String databaseUrl;
  public static String currentName;

  public static final int MYSQL4_CODE = 4;
  public static final int HSQL_CODE = 3;
  public static final int SQLSERVER_CODE = 2;
  public static final int POSTGRES_CODE = 1;
  public static final int MCKOI_CODE = 0;
  public static final int UNKNOWN_CODE = -1;

  public static final String MYSQL4_NAME = "MYSQL4";
  public static final String MCKOI_NAME = "MCKOI_101";
  public static final String HSQL_NAME = "HYPERSONICSQL1_7";
  public static final String POSTGRES_NAME = "POSTGRESQL_7";
  public static final String SQLSERVER_NAME = "SQLSERVER_2000";

  public static boolean setName(String aName)
  {
    currentName = aName;
    return currentName != null;
  }

  private static String databaseType;
  private static int databaseTypeCode;

  public static int getDatabaseTypeCode()
  {
    // databaseType is assigned before matching, so after an unmatched name this returns the
    // previous code (0 if there was none) rather than UNKNOWN_CODE.
    if (databaseType != null)
    {
      return databaseTypeCode;
    }
    else
    {
      return UNKNOWN_CODE;
    }
  }

  public static String getDatabaseType()
  {
    return databaseType;
  }

  public static void detectDatabaseType(Connection con) throws Exception
  {
    String dbTypePropertyKey = "DATABASE";

    PreparedStatement st = con.prepareStatement(
        "SELECT pvalue FROM PROPERTIES WHERE pkey='" + dbTypePropertyKey + "'");
    try
    {
    st.execute();
    ResultSet rs = st.getResultSet();
    rs.next();
    databaseType = rs.getString(1);

    boolean found = false;
    // The loop stops at the first exact, case-sensitive match.
    for (int i = 0; !found && i < typeNames.length; i++)
    {
      if (databaseType.equals(typeNames[i]))
      {
        databaseTypeCode = typeCodes[i];
        found = true;
      }
    }

    rs.close();

    if (!found)
    {
      throw new Exception("Invalid DB type: " + databaseType);
    }
    }
    finally
    {
      st.close();
    }
  }
}
