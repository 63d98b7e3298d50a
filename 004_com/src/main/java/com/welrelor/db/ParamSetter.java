/*
 * Sequential contract for statement parameters: each call fills the next parameter, so the call
 * order must match the placeholder order.
 */
package com.welrelor.db;

import java.io.Serializable;
import java.util.Date;

public interface ParamSetter
{
void setObject(Serializable object) throws Exception;
void setString(String string) throws Exception;
void setInt(int value) throws Exception;
void setLong(long value) throws Exception;
void setBoolean(boolean value) throws Exception;
void setDate(Date date) throws Exception;
void setTimestamp(long time) throws Exception;
void setBytes(byte[] bytes) throws Exception;
}
