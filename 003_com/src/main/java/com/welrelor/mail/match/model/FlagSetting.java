/*
 * Adds nothing to Setting; only its type sets it apart.
 */
package com.welrelor.mail.match.model;

public class FlagSetting extends Setting {
}
