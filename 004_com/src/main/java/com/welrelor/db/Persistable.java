package com.welrelor.db;

import java.sql.Connection;

public interface Persistable
{
/**
@exception Exception if the object cannot be made persistent
**/
void persist(Connection connection) throws Exception;
void save() throws Exception;
}
