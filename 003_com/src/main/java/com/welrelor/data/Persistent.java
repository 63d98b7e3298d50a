/*
 * A record that writes itself through a JDBC Connection on sync.
 */
package com.welrelor.data;

import java.sql.Connection;

public interface Persistent {
   void sync(Connection connection) throws Exception;

   void save() throws Exception;
}
