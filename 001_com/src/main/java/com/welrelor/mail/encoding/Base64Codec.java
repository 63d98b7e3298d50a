package com.welrelor.mail.encoding;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.mail.internet.MimeUtility;

public class Base64Codec {
  /**
   * The result is decoded to text with the platform default charset.
   */
  public static String encodeToString(String content) throws Exception {
    return encodeToStream(content).toString();
  }

  public static ByteArrayOutputStream encodeToStream(String content)
      throws Exception {
    ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
    // Uses the platform default charset, so the same string can give different bytes on different
    // JVMs.
    byte[] contentAsBytes = content.getBytes();
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    bo.write(contentAsBytes, 0, contentAsBytes.length);
    // the encoder pads the last group itself when it is flushed:
    OutputStream encodingStream = MimeUtility.encode(resultStream, "base64");
    bo.writeTo(encodingStream);
    encodingStream.flush();
    return resultStream;
  }

  public static String decodeFirstLine(String base64Content) throws Exception {
    // If the decoded content is empty, readLine returns null and trim throws a
    // NullPointerException.
    return decodeToReader(base64Content).readLine().trim();
  }

  /**
   * Decoded characters also use the platform default charset.
   */
  public static BufferedReader decodeToReader(String base64Content)
      throws Exception {
    ByteArrayInputStream bis = new ByteArrayInputStream(base64Content.getBytes());
    InputStream is = MimeUtility.decode(bis, "base64");
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    return br;
  }

  /**
   * Base64 text of the bytes, without line breaks.
   */
  public static String encode(byte[] content) {
    return java.util.Base64.getEncoder().encodeToString(content);
  }

  /**
   * The bytes that the Base64 text stands for; line breaks and blanks in it are skipped.
   */
  public static byte[] decodeBytes(String base64Content) {
    return java.util.Base64.getMimeDecoder().decode(base64Content);
  }

  /**
   * The text (UTF-8) that the Base64 text stands for.
   */
  public static String decode(String base64Content) {
    return new String(decodeBytes(base64Content), java.nio.charset.StandardCharsets.UTF_8);
  }
}
