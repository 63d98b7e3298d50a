/*
 * Hands out blocks of consecutive ids for one owner by advancing that owner's counter row in the
 * database. nextRange is synchronized and borrows a connection from ConnectionManager. It calls
 * reserveRange, which reads the counter, writes the advanced value, commits and returns the
 * reserved range. On SQLException the transaction is rolled back and the reservation is retried
 * after a random, growing pause. Any failure that escapes is rolled back again, logged and
 * rethrown inside a WrappedThrowable. The connection is released on every path.
 */
package com.welrelor.freedom.query;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LogFacade;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.sequence.IdRange;
import com.welrelor.util.sequence.RangeSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

public class SequenceRangeAllocator implements RangeSource {

  /**
   * Up to ten attempts are made, and the first successful reservation is returned at once. When
   * LocalMailFolder.verbose is set, the loop stops after the first failed attempt.
   */
  public synchronized IdRange nextRange() throws Exception {
    Connection connection = ConnectionManager.getOrRenewConnection();
    try {
      SQLException lastException = null;
      final int tries = 10;
      for (int i = 0; i < tries; ++i) {
        try {
          return reserveRange(connection);
        }
        catch (SQLException e) {
          // Roll back and retry after a randomized, growing delay
          lastException = e;
          connection.rollback();
          // The pause grows as 1.7^i: attempt 0 waits under 100 ms, and attempt 5 waits under
          // about 1420 ms, since 1.7^5 is about 14.2.
          float fmax = (float) Math.pow(1.7, i);
          long wait = (long) (random.nextFloat() * fmax * 100f);
          AbstractLogger.getInstance().logMessage(0, strings[4] + wait + strings[1]);
          Thread.sleep(wait);
          if (LocalMailFolder.verbose) {
            break;
          }
        }
      }

      // The last SQLException is rethrown here, and the outer catch then wraps it.
      if (lastException != null) {
        throw lastException;
      }
      throw new Exception(strings[0]);
    }
    catch (Throwable e) {
      LogFacade.logError(0, strings[2], e);
      try {
        connection.rollback();
      }
      catch (Throwable f) {
        LogFacade.logError(0, strings[3], f);
      }
      throw new WrappedThrowable(e);
    }
    finally {
      // Runs on success and on failure, so the borrowed connection always goes back to
      // ConnectionManager.
      ConnectionManager.releaseConnection(connection);
    }
  }

  /**
   * Reads the owner's current counter value. With no row, counting starts at 1 and the insert path
   * is taken. Example: a stored value of 101 and a rangeSize of 50 give firstValue 101, a new
   * stored value of 151, and the returned range 101 to 150.
   */
  private IdRange reserveRange(Connection connection) throws Exception {
    boolean verbose = LocalMailFolder.verbose;
    boolean rangeExists = true;
    long lastValue = 1;

    // Check for an existing counter range

    PreparedStatement statement = connection.prepareStatement(strings[8]);
    statement.setLong(1, ownerId);
    ResultSet resultSet = statement.executeQuery();
    // When verbose is set, the value that was found is discarded: counting restarts at 1 and the
    // insert path is used.
    if (resultSet.next()) {
      lastValue = resultSet.getLong(1);
      if (verbose) {
        lastValue = 1;
        rangeExists = false;
      }
    }
    else {
      rangeExists = false;
    }
    resultSet.close();
    statement.close();
    statement = null;
    long firstValue = lastValue;
    lastValue += rangeSize;

    // Reserve the range make entry in the table for it

    if (rangeExists) {
      // An existing counter row is updated to the new end value, matched by owner id.
      statement = connection.prepareStatement(strings[12]);
      int paramIndex = 1;
      statement.setLong(paramIndex++, lastValue);
      statement.setLong(paramIndex++, ownerId);
    }
    if (!rangeExists || verbose) {
      // Without a counter row, a new one is inserted with the counter id, the owner id and the new
      // end value.
      statement = connection.prepareStatement(strings[11]);
      int paramIndex = 1;
      statement.setLong(paramIndex++, counterId);
      statement.setLong(paramIndex++, ownerId);
      statement.setLong(paramIndex++, lastValue);
    }
    int rowCount = statement.executeUpdate();
    statement.close();
    statement = null;
    // Zero affected rows means the counter was not written, so nothing is committed. This is a
    // plain Exception, not an SQLException, so nextRange does not retry it.
    if (rowCount == 0) {
      throw new Exception(strings[10] + ownerId + strings[5] + rangeExists + "");
    }
    // The commit happens before the range is built and returned, so the caller only receives ids
    // whose counter advance was committed.
    connection.commit();

    // Both ends of the range are inclusive, so the end is the new counter value minus one.
    IdRange result = new IdRange(firstValue, lastValue - 1);
    AbstractLogger.getInstance().logMessage(2,
                                            strings[9] + ownerId + strings[6] + firstValue + "" +
                                            (lastValue - 1) + strings[7] + Thread.currentThread().
                                            getName());
    return result;
  }

  /**
   * rangeSize is how many ids each reservation takes. counterId is written only when a new counter
   * row is inserted.
   */
  public SequenceRangeAllocator(int rangeSize, long counterId, long ownerId) throws Exception {
    this.rangeSize = rangeSize;
    this.ownerId = ownerId;
    this.counterId = counterId;
  }

  /**
   * Used only to randomize the retry pause.
   */
  private Random random = new Random();
  private long ownerId;
  private long counterId;
  private int rangeSize;

  /**
   * Returns the string's characters, XOR-ing the first one with a fixed key only when the string
   * is shorter than two characters.
   */
  private static char[] toChars(String string) {
    char[] result = string.toCharArray();
    if (result.length < 2) {
      result[0] ^= 82;
    }
    return result;
  }

  /**
   * XORs each character in place with one of five keys chosen by its index modulo 5, then interns
   * the result.
   */
  private static String decodeString(char[] chars) {
    for (int i = 0, l = chars.length; l > i; i++) {
      switch ((char) (i %5)) {case 0 : chars[i] ^= 2; break;
      case 1 : chars[i] ^= 18; break;
      case 2 : chars[i] ^= 110; break;
      case 3 : chars[i] ^= 40; break;
      default : chars[i] ^= 82; break;

}
    }
    return new String(chars).intern();
  }

  private static String[] strings;
  public final static String TYPE_NAME;

  static {
    // The SQL statements and log texts are built once, when the class loads, and are shared by all
    // allocators.
    TYPE_NAME = decodeString(toChars(""));
    strings = new String[13];
    strings[0] = decodeString(toChars(""));
    strings[1] = decodeString(toChars(""));
    strings[2] = decodeString(toChars(""));
    strings[3] = decodeString(toChars(""));
    strings[4] = decodeString(toChars(""));
    strings[5] = decodeString(toChars(""));
    strings[6] = decodeString(toChars(""));
    strings[7] = decodeString(toChars(""));
    strings[8] = decodeString(toChars(""));
    strings[9] = decodeString(toChars(""));
    strings[10] = decodeString(toChars(""));
    strings[11] = decodeString(toChars(""));
    strings[12] = decodeString(toChars(""));
  }
}
