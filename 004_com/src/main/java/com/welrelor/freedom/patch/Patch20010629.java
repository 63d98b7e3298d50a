/*
 * Computes a DES-keyed MAC over a string column of each selected row and writes the MAC bytes back
 * into that row by id. Each id is logged with its MAC in hex. apply sets up the key and Mac and
 * switches the context to state 2. It then walks the SelectQuery rows, runs UpdateQuery once per
 * row, and shuts the context down.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.QueryBase;
import com.welrelor.freedom.persistence.UpdateBase;
import com.welrelor.util.HexUtil;

import java.sql.ResultSet;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stores a DES-keyed MAC of each selected value back into its row.
 */
public class Patch20010629 implements ContextPatch {
  private static String[] strings = new String[] {
      /*0*/xorDecode(toXorChars("")),
      /*1*/xorDecode(toXorChars("")),
      /*2*/xorDecode(toXorChars("")),
      /*3*/xorDecode(toXorChars("")),
      /*4*/xorDecode(toXorChars("")),
      /*5*/xorDecode(toXorChars("")),
  };

  public void apply(ServerContext ctx) throws Exception {
    boolean debug = PatchDbUtil.stopEarly;
    byte[] key = {};
    DESKeySpec keySpec = new DESKeySpec(key);
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(strings[4]);
    SecretKey aKey = keyFactory.generateSecret(keySpec);
    Mac mac = Mac.getInstance(strings[1]);
    mac.init(aKey);
    // The context enters state 2 before any row is read; shutdown is reached only if every row
    // updates.
    ctx.setState(2);
    SelectQuery tokens = new SelectQuery();
    UpdateQuery up = new UpdateQuery();
    ResultSet btr = tokens.prepare().executeQuery();
    while (btr.next()) {
      long id = btr.getLong(1);
      String hash = btr.getString(2);
      // Reset keeps each MAC independent of earlier rows; getBytes uses the platform default
      // charset, so the MAC depends on it.
      mac.reset();
      byte[] hmac = mac.doFinal(hash.getBytes());
      // Parameter 1 is the MAC and parameter 2 the row id; anything other than exactly one updated
      // row aborts apply before shutdown.
      RowCounter u = up.prepare();
      u.setLong(2, id);
      u.setBytes(1, hmac);
      if (1 != u.rowCount())
        throw new Exception(strings[2] + id + "");
      ctx.getRegistry().logMessage(133, strings[0] + id + strings[3] + HexUtil.toHexString(hmac));
      // With stopEarly set only the first row is processed.
      if (debug)
        break;
    }
    ctx.shutdown();
  }

  /**
   * Flips the first char of inputs shorter than two chars with this class's mask; longer inputs
   * pass through.
   */
  private static char[] toXorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 0x64;
    return chars;
  }

  /**
   * Position-keyed XOR with this class's five keys: index 3 uses 19, index 9 uses 100.
   */
  private static String xorDecode(char[] chars) {
    for (int i = 0, n = chars.length; i < n; ++i) {
      int key;
      switch (i % 5) {
        case 0:
          key = 80;
          break;
        case 1:
          key = 116;
          break;
        case 2:
          key = 107;
          break;
        case 3:
          key = 19;
          break;
        default:
          key = 100;
          break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }

  /**
   * Supplies the row-selecting SQL; apply reads the id from column 1 and the string to MAC from
   * column 2.
   */
  class SelectQuery extends QueryBase {
    private static String sql = xorDecode(toXorChars(""));

    protected String getQuery() throws Exception {
      return sql;
    }

    private static char[] toXorChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2)
        chars[0] ^= 1;
      return chars;
    }

    private static String xorDecode(char[] chars) {
      for (int i = 0, n = chars.length; i < n; ++i) {
        int key;
        switch (i % 5) {
          case 0:
            key = 28;
            break;
          case 1:
            key = 101;
            break;
          case 2:
            key = 1;
            break;
          case 3:
            key = 80;
            break;
          default:
            key = 1;
            break;
        }
        chars[i] ^= key;
      }
      return new String(chars).intern();
    }
  }

  /**
   * Supplies the update SQL, taking the MAC bytes as parameter 1 and the row id as parameter 2.
   */
  class UpdateQuery extends UpdateBase {
    private static String sql = xorDecode(toXorChars(""));

    protected String getQuery() throws Exception {
      return sql;
    }

    private static char[] toXorChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2)
        chars[0] ^= 0x5e;
      return chars;
    }

    private static String xorDecode(char[] chars) {
      for (int i = 0, n = chars.length; i < n; ++i) {
        int key;
        switch (i % 5) {
          case 0:
            key = 80;
            break;
          case 1:
            key = 6;
            break;
          case 2:
            key = 85;
            break;
          case 3:
            key = 44;
            break;
          default:
            key = 94;
            break;
        }
        chars[i] ^= key;
      }
      return new String(chars).intern();
    }
  }
}
