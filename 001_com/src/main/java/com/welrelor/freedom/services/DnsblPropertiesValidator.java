package com.welrelor.freedom.services;

import com.welrelor.freedom.api.ConfigurationListener;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;

/** Validates DNSBL service properties by querying the test addresses of each service */
class DnsblPropertiesValidator implements ConfigurationListener {
  public void propertiesUpdated() throws Exception {
  }

  public void validate(
      final ConfigProperties cfg) throws Exception {
    final Enumeration keys = cfg.keysWithPrefix("Mail.AntiSpam.DNSBL.Service.");
    while (keys.hasMoreElements()) {
      final String dnsblSrv = cfg.getProperty(
          "Mail.AntiSpam.DNSBL.Service.".concat(((String) keys.nextElement())));
      // 127.0.0.1 must not be listed by a working service
      String dnsblTestAddress = "1.0.0.127.".concat(String.valueOf(dnsblSrv));
      LeveledLogger.getInstance().log(
          2, "AntiSpam DNSBL: Querying ".concat(
              dnsblTestAddress));
      InetAddress rv = null;
      try {
        rv = InetAddress.getByName(dnsblTestAddress);
        LeveledLogger.getInstance().log(
            2,
            "AntiSpam DNSBL: Query positive! Result: ".concat(rv.toString()));
        // This exception is not an UnknownHostException, so the catch below does not intercept it
        // and it reaches the caller.
        throw new LocalizedException(
            "Invalid response obtained by DNSBL service {0}", new Object[] {dnsblSrv});
      } catch (UnknownHostException e) {
        // 127.0.0.2 must be listed by a working service
        dnsblTestAddress = "2.0.0.127.".concat(String.valueOf(dnsblSrv));
        LeveledLogger.getInstance().log(
            2, "AntiSpam DNSBL: Querying ".concat(
                dnsblTestAddress));
        try {
          rv = InetAddress.getByName(dnsblTestAddress);
          LeveledLogger.getInstance().log(
              2,
              "AntiSpam DNSBL: Query positive! Result: ".concat(rv.toString()));
        } catch (UnknownHostException e2) {
          throw new LocalizedException(
              "Invalid response obtained by DNSBL service {0}", new Object[] {dnsblSrv});
        }
      } // catch
    } // while
  }
}
