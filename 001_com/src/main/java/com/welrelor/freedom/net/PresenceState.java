package com.welrelor.freedom.net;

/**
 * Presence state of a client connection, as reported by its presence stanzas.
 */
public class PresenceState {
  /**
   * 'away' show value
   */
  public static final String SHOW_AWAY = "away";
  /**
   * 'extended away' show value
   */
  public static final String SHOW_XA = "xa";
  /**
   * 'do not disturb' show value
   */
  public static final String SHOW_DND = "dnd";
  /**
   * 'available to chat' show value
   */
  public static final String SHOW_CHAT = "chat";
  /**
   * Nickname of the user
   */
  String nickname;
  /**
   * Priority, as text
   */
  String priority;
  /**
   * Status text
   */
  String status;
  /**
   * Show value, using <i>SHOW_xxx</i> constants
   */
  String show;
  /**
   * Availability status, as reported in the presence stanza.
   */
  boolean available;

  /**
   * Sets this user's nickname.
   * @param x nickname
   */
  public void setNickname(String x) {
    nickname = x;
  }

  /**
   * Returns this user's nickname.
   */
  public String getNickname() {
    return nickname;
  }

  /**
   * Sets this user's priority.
   * @param x string containing this user's priority
   */
  public void setPriority(String x) {
    priority = x;
  }

  /**
   * Returns this user's priority.
   */
  public String getPriority() {
    return priority;
  }

  /**
   * Sets this user's status text
   * @param x status text
   */
  public void setStatus(String x) {
    status = x;
  }

  /**
   * Returns this user's status text
   */
  public String getStatus() {
    return status;
  }

  /**
   * Sets this user's showing value
   * @param x show value
   */
  public void setShow(String x) {
    show = x;
  }

  /**
   * Returns this user's showing value
   */
  public String getShow() {
    return show;
  }

  /**
   * Sets this user's availability.
   * @param x boolean, true iff user can be reached
   */
  public void setAvailable(boolean x) {
    available = x;
  }
  /**
   * Returns this user's availability.
   */
  public boolean isAvailable() {
    return available;
  }
}
