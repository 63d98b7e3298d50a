package com.welrelor.mail;

/**
 * The message parser (Settings: takes a message apart into its parts, decrypting and checking
 * signatures) under the name that the mail processing and training code calls it by.
 */
public class SmimeMessageParser extends Settings {
}
