/*
 * Stores a keyed MAC for each selected row. apply builds a DES secret key and a Mac from it, then
 * sets the context state to 2. It then reads (id, value) rows from SelectQuery, writes each digest
 * back through UpdateQuery and logs the id with the hex digest. Services restart only after the
 * loop ends without an exception. The two inner classes only supply their SQL text to the
 * statement base classes.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatementBase;
import com.welrelor.freedom.sql.StatementBase;
import com.welrelor.util.HexCodec;

import java.sql.ResultSet;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Patch20010629 implements Patch {

  public void apply(ServerContext context) throws Exception {

    // When the shared stop flag is set, only the first row is processed before the restart.
    boolean stopRequested = PatchDbUtil.stopRequested;

    byte[] keyBytes = new byte[0];

    String keyAlgorithm = strings[4];

    DESKeySpec keySpec = new DESKeySpec(keyBytes);

    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyAlgorithm);

    SecretKey key = keyFactory.generateSecret(keySpec);

    String macAlgorithm = strings[1];

    Mac mac = Mac.getInstance(macAlgorithm);

    mac.init(key);

    context.setState(2);

    SelectQuery selectQuery = new SelectQuery();

    UpdateQuery updateQuery = new UpdateQuery();

    ResultSet resultSet = selectQuery.prepare().executeQuery();

    while(resultSet.next()) {

      long id = resultSet.getLong(1);

      String value = resultSet.getString(2);

      // Each digest covers only this row's value bytes, encoded with the platform default charset.
      mac.reset();

      byte[] digest = mac.doFinal(value.getBytes());

      UpdateBinding binding = updateQuery.prepare();

      // The digest binds to parameter 1 and the row id to parameter 2.
      binding.setLong(2, id);

      binding.setBytes(1, digest);

      int updated = binding.executeUpdate();

      // Any count other than one aborts the patch with the id in the message, so restartServices
      // is not reached.
      if (updated != 1) {

        throw new Exception(strings[5] + id + "");
      }

      // Log code 133 records each updated id and its digest as hex.
      context.getErrorLogger().log(133, strings[0] + id + strings[2] + HexCodec.toHex(digest));

      if (stopRequested) {

        break;
      }
    }

    context.restartServices();
  }

  private static char[] decodeChars(String param) {

    char[] cArray = param.toCharArray();

    if (cArray.length < 2) {

      cArray[0] = (char)(cArray[0] ^ 42);
    }

    return cArray;
  }

  /**
   * XORs each char with one of five keys chosen by index modulo 5 and returns the interned result.
   */
  private static String decode(char[] cArray) {

    for (int i = 0, len = cArray.length; i < len; i++) {

      switch(i % 5) {

        case  0: cArray[i] = (char)(cArray[i] ^ 'L');  break;
        case  1: cArray[i] = (char)(cArray[i] ^ 'O');  break;
        case  2: cArray[i] = (char)(cArray[i] ^ '\r'); break;
        case  3: cArray[i] = (char)(cArray[i] ^ ' ');  break;
        default: cArray[i] = (char)(cArray[i] ^ '*');  break;
      }
    }

    return new String(cArray).intern();
  }

  private static String[] strings = { decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")) };

  /**
   * Hands its update SQL to NamedStatementBase, whose prepare() returns the binding used for each
   * row.
   */
  class UpdateQuery extends NamedStatementBase {

    private static String sql = decodeString(decodeChars(""));

    @Override
    protected String getSql() throws Exception {
      return sql;
    }

    private static char[] decodeChars(String param) {

      char[] cArray = param.toCharArray();

      if (cArray.length < 2) {

        cArray[0] = (char)(cArray[0] ^ 108);
      }

      return cArray;
    }

    private static String decodeString(char[] cArray) {

      for (int i = 0, len = cArray.length; i < len; i++) {

        switch(i % 5) {

          case  0: cArray[i] = (char)(cArray[i] ^ 'D');  break;
          case  1: cArray[i] = (char)(cArray[i] ^ '\\'); break;
          case  2: cArray[i] = (char)(cArray[i] ^ 'F');  break;
          case  3: cArray[i] = (char)(cArray[i] ^ 'R');  break;
          default: cArray[i] = (char)(cArray[i] ^ 'l');  break;
        }
      }

      return new String(cArray).intern();
    }
  }

  /**
   * Supplies the select SQL, whose results must give the id in column 1 and the value in column 2.
   */
  class SelectQuery extends StatementBase {

    private static String sql = decodeString(decodeChars(""));

    @Override
    protected String getSql() throws Exception {
      return sql;
    }

    private static char[] decodeChars(String param) {

      char[] cArray = param.toCharArray();

      if (cArray.length < 2) {

        cArray[0] = (char)(cArray[0] ^ 87);
      }

      return cArray;
    }

    private static String decodeString(char[] cArray) {

      for (int i = 0, len = cArray.length; i < len; i++) {

        switch(i % 5) {

          case  0: cArray[i] = (char)(cArray[i] ^ 'X');  break;
          case  1: cArray[i] = (char)(cArray[i] ^ 'E');  break;
          case  2: cArray[i] = (char)(cArray[i] ^ '\001'); break;
          case  3: cArray[i] = (char)(cArray[i] ^ 'o');  break;
          default: cArray[i] = (char)(cArray[i] ^ 'W');  break;
        }
      }

      return new String(cArray).intern();
    }
  }
}
