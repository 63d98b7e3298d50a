/*
 * Reads and writes string properties in the PROPERTIES table through three prepared statements
 * built in init. Those statements must exist before any get or set, which is why init reads
 * CommunityService.defaultResetValue only after creating them. Writes check for an existing row
 * first and then choose between INSERT and UPDATE. Reads return the first matching pvalue.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.persistency.query.UpdateQuery;
import com.welrelor.util.LongEncoder;

import java.sql.ResultSet;

/**
 * Allows our system to persist property values in the database, making them
 * immediate available across reboots
 */
public class StoredPropertiesService implements ModuleLifecycle {
  public void destroy() throws Exception {
  }

  public void init(final ServerContext ctx) throws Exception {
    instance = this;
    context = ctx;
    selectStatement = new SqlUpdate(
        "SELECT pvalue FROM PROPERTIES WHERE pkey= ?");
    insertStatement = new SqlQuery("INSERT INTO PROPERTIES VALUES (?,?)");
    updateStatement = new SqlQuery(
        "UPDATE PROPERTIES SET pvalue=? WHERE pkey=?");
    CommunityService.defaultResetValue = getStoredProperty(LongEncoder
        .encodeDefault(4611686018615174593L));
    ctx.setOption(SERVICE_NAME, this);
  }

  /**
   * A null from getStoredProperty selects the INSERT, and any other value selects the UPDATE. The
   * UPDATE binds the value first and the key second, matching the order of the placeholders in its
   * SQL.
   */
  public void setStoredProperty(final String key, final String value)
      throws Exception {
    context.handleCode(2);
    if (getStoredProperty(key) == null) {
      final UpdateQuery upd = insertStatement.createUpdate();
      upd.setString(1, key);
      upd.setString(2, value);
      upd.executeUpdate();
    } else {
      final UpdateQuery upd = updateStatement.createUpdate();
      upd.setString(1, value);
      upd.setString(2, key);
      upd.executeUpdate();
    }
  }

  /**
   * Returns only the first row's value, or null when no row matches the key.
   */
  public String getStoredProperty(final String key) throws Exception {
    context.handleCode(1);
    final ResultSetQuery qry = selectStatement.createQuery();
    qry.setString(1, key);
    final ResultSet rs = qry.executeQuery2();
    if (rs.next()) {
      return rs.getString(1);
    } else {
      return null;
    }
  }

  public static final String SERVICE_NAME = "StoredPropertiesService";
  public static StoredPropertiesService instance;

  ServerContext context;
  SqlUpdate selectStatement;
  SqlQuery insertStatement, updateStatement;

}
