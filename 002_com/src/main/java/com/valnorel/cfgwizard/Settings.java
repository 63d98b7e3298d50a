/*
 * Plain holder of configuration values in package-private fields; nothing here sets them, so each
 * starts as 0, false or null.
 */
package com.valnorel.cfgwizard;

public class Settings
{
  int mailUse;
  boolean enableClients;
  String mailDomain;
  String externalSMTP;
  String[] authorizedRelays;
  String httpPort;
  String httpsPort;
  String httpInterface;
  boolean enableXMPP;
  boolean enableXMPPWeb;
  String xmppPort;
  String xmppsPort;
  String[] dnsServers;
  String languageCode;
  String languageSpellCode;
  String timeZoneID;
  String adminPassword;
}
