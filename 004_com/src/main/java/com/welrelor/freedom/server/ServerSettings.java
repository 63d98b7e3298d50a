package com.welrelor.freedom.server;

public class ServerSettings {

  public static final String DEFAULT_NAME = xorDecode(toXorChars(""));
  public static final String DEFAULT_SECRET = xorDecode(toXorChars(""));
  public static final String DEFAULT_DOMAIN = xorDecode(toXorChars(""));
  public static final String DEFAULT_VALUE = xorDecode(toXorChars(""));

  boolean enabled;
  String username;
  String password;
  String host;
  String resource;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getResource() {
    return resource;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }


private static char[] toXorChars (String compressed)
{
  char[] raw = compressed.toCharArray();
  if (raw.length < 2) {
    raw [0] ^= 0x74;
  }
  return raw;
}

private static String xorDecode(char[] raw)
{
  /* XOR decode */
  char[] result = raw;
  for(int i = 0, len=raw.length; i<len; ++i)
    result[i] ^= 
      ((byte)"\u001f1\u0007(t".charAt (i % 5));
  return new String(raw).intern();
}

}
