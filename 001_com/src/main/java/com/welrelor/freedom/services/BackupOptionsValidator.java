/*
 * Checks the Backup.* configuration settings and, after an update, asks the owning BackupService
 * to rebuild its schedule. A bad value is rejected with a LocalizedException that names the key.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.api.ConfigurationListener;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.util.ConfigProperties;

import java.io.File;

class BackupOptionsValidator
  implements ConfigurationListener
{
  private final BackupService owner;

  public void validate(ConfigProperties props)
    throws Exception
  {
    ConfigProperties props0 = props.subset("Backup");
    // A missing Hour or Minute defaults to 0, which passes. Hour must be in 0..23 and Minute in
    // 0..59, so values such as 24 or -1 are rejected.
    int actual = props0.getInt("Hour", 0);
    if ((actual < 0) || (actual > 23)) {
      throw new LocalizedException("Invalid value for {0}: {1}", new Object[] { "Backup.Hour", new Integer(actual) });
    }

    actual = props0.getInt("Minute", 0);
    if ((actual < 0) || (actual > 59)) {
      throw new LocalizedException("Invalid value for {0}: {1}", new Object[] { "Backup.Minute", new Integer(actual) });
    }

    String basePath = props0.getString("BasePath");

    // BasePath must name an existing file or folder, because this check does not create it.
    File file = new File(basePath);
    if (!file.exists())
      throw new LocalizedException("File or folder not found: {0}", new Object[] { basePath });
  }

  public void propertiesUpdated() throws Exception
  {
    this.owner.refreshScheduleOptions();
  }

  BackupOptionsValidator(BackupService owner)
  {
    this.owner = owner;
  }
}
