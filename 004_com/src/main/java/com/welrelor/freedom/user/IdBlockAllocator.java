package com.welrelor.freedom.user;

import com.welrelor.freedom.contactimport.VcardParser;
import com.welrelor.util.LogFacade;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.sequence.IdRange;
import com.welrelor.util.sequence.RangeSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Random;

public class IdBlockAllocator
  implements RangeSource {
  private static final long BASE_ID = 100;
  public static long blockStart;

  private int blockSize;
  private long lastId;

  public IdBlockAllocator(int blockSize) throws Exception {
    boolean singlePass = UserAccount.toggleFlag;

    this.blockSize = blockSize;
    Connection connection = ConnectionManager.getOrRenewConnection();
    Statement statement = connection.createStatement();
    ResultSet resultSet = statement.executeQuery(
      strings[7]);
    if (!resultSet.next()) {
      blockStart = BASE_ID + (Math.abs(new Random().nextLong()) % 1000000);
      int count = statement.executeUpdate(
        strings[12]
        + IdBlockAllocator.blockStart
        + strings[9]);
      if (count == 0) {
        throw new Exception(
          strings[8]);
      }
      count = statement.executeUpdate(
        strings[10]
        + IdBlockAllocator.blockStart
        + strings[9]);
      if (count == 0) {
        throw new Exception(
          strings[11]);
      }
      lastId = IdBlockAllocator.blockStart;
      if (!singlePass) {
        statement.close();
        connection.commit();
        ConnectionManager.releaseConnection(connection);
        return;
      }
    }
    lastId = Long.parseLong(resultSet.getString(1));
    resultSet.close();

    resultSet = statement.executeQuery(
      strings[13]);
    if (resultSet.next()) {
      IdBlockAllocator.blockStart = Long.parseLong(resultSet.getString(1));
    } else {
      IdBlockAllocator.blockStart = BASE_ID
        + (Math.abs(new Random().nextLong()) % 1000000);
      int count = statement.executeUpdate(
        strings[10]
        + IdBlockAllocator.blockStart
        + strings[9]);
      if (count == 0) {
        throw new Exception(
          strings[11]);
      }
      if (singlePass)
        IdBlockAllocator.blockStart = Long.parseLong(resultSet.getString(1));
    }
    resultSet.close();

    statement.close();
    connection.commit();
    ConnectionManager.releaseConnection(connection);
  }

  public synchronized IdRange nextRange() throws Exception {
    // Get last id from database
    Connection connection = ConnectionManager.getOrRenewConnection();
    try {
      Statement statement = connection.createStatement();
      ResultSet resultSet = statement.executeQuery(
        strings[7]);
      resultSet.next();
      lastId = Long.parseLong(resultSet.getString(1));
      resultSet.close();
      statement.close();

      // Calculate new id
      long nextId = lastId + blockSize;
      // Store next id in database
      statement = connection.createStatement();
      int count = statement.executeUpdate(
        strings[2]
                   + Long.toString(nextId) + strings[1]);
      statement.close();
      if (count == 0) {
        throw new Exception(
          strings[0]);
      }
      connection.commit();

      // Return new range
      long start = lastId;
      long finish = nextId - 1;
      IdRange range = new IdRange(start, finish);
      lastId = nextId;
      AbstractLogger.getInstance().log(
        2,
        strings[6] + start
        + "" + finish
        + strings[5]
        + Thread.currentThread().getName());
      return range;
    } catch (Throwable exception) {
      LogFacade.logError(
        0,
        strings[4],
        exception);
      try {
        connection.rollback();
      } catch (Throwable rollbackException) {
        LogFacade.logError(
          0,
          strings[3],
          rollbackException);
      }
      throw new WrappedThrowable(exception);
    } finally {
      ConnectionManager.releaseConnection(connection);
    }
  }

  void setBlockSize(int value) {
    if (value > 0) {
      VcardParser.throwError(value);
      if (!UserAccount.toggleFlag) {
        return;
      }
    }
    blockSize = value;
  }

  // Encoded strings
  private static String[] strings = {
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
  };

  private static char[] decodeChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      cs[0] ^= 'l';
    }
    return cs;
  }

  private static String decodeString(char[] cs) {
    char mask;
    for (int i = 0, l = cs.length; i < l; i++) {
      mask = 'l';
      switch (i % 5) {
        case 0:
          mask = 'j';
          break;
        case 1:
          mask = '\r';
          break;
        case 2:
          mask = 'C';
          break;
        case 3:
          mask = '\u0007';
          break;
        case 4:
          mask = 'l';
          break;
      }
      cs[i] ^= mask;
    }
    return new String(cs).intern();
  }


}
