package com.welrelor.freedom.server.util;

import com.welrelor.util.CfgProperties;
import com.welrelor.util.ExtProperties;
import com.welrelor.util.StreamTransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.Writer;

/**
 * This class places a new properties file into the ValnoRelData/cfg folder and adds
 * also its reference into the Main.cfg group list.
 */


public class PropertiesFileAdder 
{
  /**
   * Absolute form of the data folder. Property files go into its "cfg" subfolder.
   */
  private String desknowdataPath;
  private File ddata;
  /**
   * Every written line ends with the platform separator, so the files differ between Windows and
   * Unix.
   */
  private String lineSeparator = System.getProperty("line.separator");
  private String fileSeparator = System.getProperty("file.separator");
  private ExtProperties serverProperties;
  
  
  public PropertiesFileAdder(String desknowdataPath, ExtProperties serverProperties)
  {
    // A relative path is resolved against the working directory at construction time.
    this.ddata = new File(desknowdataPath);
    this.desknowdataPath = ddata.getAbsolutePath();
    this.serverProperties = serverProperties;
  }
  
  /**
   *
   * @param propertyGroup the property group to add
   * @param propertyFileName the property file name to create inside ValnoRelData/cfg
   * @param propertyFileContent the properties to insert in the properties file
   * @exception it is thrown when the properties file cannot be saved.
   * @return <b>true</b> if the propertygroup has been added; <b>false</b> if a
   * property file with the same name already exists.
   */
  public boolean add(String propertyGroup,
                      String propertyFileName,
                      String propertyFileContent)
          throws Exception
  {
    return this.add(propertyGroup, propertyFileName, propertyFileContent, false);
  }
  
  /**
   *
   * @param propertyGroup the property group to add
   * @param propertyFileName the property file name to create inside ValnoRelData/cfg
   * @param propertyFileContent the properties to insert in the properties file
   * @param overwrite if a property file with the same name already exists, this
   * parameter instruct the adder to overwrite it with the current propertyFileContent
   * @exception it is thrown when the properties file cannot be saved.
   * @return <b>true</b> if the property group has been added; <b>false</b> if a
   * property file with the same name already exists and the overwrite flag is
   * set to false.
   */
  public boolean add(String propertyGroup,
                      String propertyFileName,
                      String propertyFileContent,
                      boolean overwrite)
          throws Exception
  {
    File cfg = new File(desknowdataPath, "cfg");
    File mainFile = new File(cfg, "Main.cfg");
    File propFile = new File(cfg, propertyFileName);
    
    // Checked before writing. It decides both whether to refuse and whether Main.cfg and the
    // server properties are touched.
    boolean overwriting = propFile.exists();
    if(!overwrite && overwriting)
      return false;
    
    //write the new property file
    Writer fr = new FileWriter(propFile);
		StringReader sr = new StringReader(propertyFileContent);
		StreamTransfer.getThreadLocal().transfer( sr, fr );
    fr.close();
    // Only a new file is registered, so overwriting never adds a second include line for the same
    // group. The property file is written first, so if the Main.cfg update throws, the file exists
    // unregistered and a later call without overwrite returns false.
    if(!overwriting)
    {
      //add the new property group in Main.cfg
      RandomAccessFile mainRaf = new RandomAccessFile(mainFile, "rw");
      // Appends at the end. Mode "rw" creates Main.cfg if it does not exist.
      mainRaf.seek(mainRaf.length());
      // For example, "Backup" and "Backup.cfg" give two separators, then "%INCLUDE%Backup", two
      // tabs, "Backup.cfg" and a separator.
      String includeLine = lineSeparator + lineSeparator + "%INCLUDE%"+propertyGroup+"\t\t"+propertyFileName + lineSeparator;
      // Encoded with the platform default charset.
      mainRaf.write(includeLine.getBytes());
      mainRaf.close();
      
      //add the new property group into the server properties
      if(serverProperties != null)
      {
        // Loaded from the file just written, so the running server sees the same content as the
        // disk.
        CfgProperties prop = new CfgProperties(propFile.getAbsolutePath());
        serverProperties.addPropertySpace(propertyGroup, prop);
      }
    }
    return true;
  }
  
  /**
   * This method wraps <code>add</code> method for messenger settings.
   * if the messenger properties file already exists, no action is taken
   * @throws java.lang.Exception
   * @return <b>true</b> if the override settings has been added; <b>false</b> if
   * already exists.
   */
  public boolean addMessenger()
    throws Exception
  {
    String[] defaultOverridingProperties = {
      "use\t\tTRUE\r\n",
      "RosterMode\t\tdomain",
      "WebConnector.use\t\tTRUE",
      "PlainConnector.use\t\tTRUE",
      "PlainConnector.port\t\t5222",
      "SSLConnector.use\t\tTRUE",
      "SSLConnector.port\t\t5223"};
    
    String content = "";
    for (int i = 0; i < defaultOverridingProperties.length; i++)
      content += defaultOverridingProperties[i] + lineSeparator;
    // Never overwrites, so an existing Messenger.cfg is kept unchanged.
    return this.add("Messenger","Messenger.cfg", content);
  }
  /**
   * This method wraps <code>add</code> method for international settings
   * and copies the bundled language files into ValnoRelData/international.
   * if the international properties file already exists, it is not changed
   * @throws java.lang.Exception
   * @return <b>true</b> if the override settings has been added; <b>false</b> if
   * already exists.
   */
  public boolean addInternational()
    throws Exception
  {
    String content =  "%INCLUDE%\tValnoRelBase.cfg"+lineSeparator+
                      "%SET%LANGUAGE_BASE\t\t$(DESKNOWDATA)/international"+lineSeparator+
                      ""+lineSeparator+
                      "Language.en.name\t\tEnglish"+lineSeparator+
                      "Language.en.file\t\t$(LANGUAGE_BASE)/valnorel_en.txt"+lineSeparator+
                      "Language.it.name\t\tItalian"+lineSeparator+
                      "Language.it.file\t\t$(LANGUAGE_BASE)/valnorel_it.txt"+lineSeparator+
                      ""+lineSeparator+
                      "DefaultLanguage\t\ten"+lineSeparator;
    // The language files below are copied even when this returns false, so each call replaces
    // them. The result reflects only International.cfg.
    boolean isnew = this.add("International","International.cfg", content);
    
    this.copyFile("/resources/international/valnorel_en.txt","international/valnorel_en.txt");
    this.copyFile("/resources/international/valnorel_it.txt","international/valnorel_it.txt");
    this.copyFile("/resources/international/valnorel_TEMPLATE.txt","international/valnorel_TEMPLATE.txt");
    
    return isnew;
  }
  
  /**
   * Adds the International property group with a template for additional languages
   */
  public boolean addInternational2()
    throws Exception
  {
    String content =
     "#You can define here ADDITIONAL languages for ValnoRel." + lineSeparator +
     "#Default languages are stored in (Program Files/ValnoRel)/webapps/valnorel/WEB-INF/international"+ lineSeparator + lineSeparator +
     "#Language.cn.name\t\tChinese" + lineSeparator +
     "#Language.cn.file\t\t\"C:\\desknow_cn.txt\"" + lineSeparator +
     "DefaultLanguage\t\ten" + lineSeparator;

     // Same group and file as addInternational, so whichever runs first creates it and the other
     // returns false.
     return this.add("International","International.cfg", content, false);
  }
  
  /**
   * This method wraps <code>add</code> method for backup settings.
   * if the Backup properties file already exists, no action is taken
   * @return <b>true</b> if the override settings has been added; <b>false</b> if
   * already exists.
   * @throws java.lang.Exception
   */
  public boolean addBackup()
    throws Exception
  {
    String content =  "%INCLUDE%\t\tValnoRelBase.cfg"+lineSeparator+
                      ""+lineSeparator+
                      "Automatic\t\tTRUE"+lineSeparator+
                      "Hour\t\t0"+lineSeparator+
                      "Minute\t\t0"+lineSeparator+
                      "Day.0\t\tTRUE"+lineSeparator+
                      "Day.1\t\tTRUE"+lineSeparator+
                      "Day.2\t\tTRUE"+lineSeparator+
                      "Day.3\t\tTRUE"+lineSeparator+
                      "Day.4\t\tTRUE"+lineSeparator+
                      "Day.5\t\tTRUE"+lineSeparator+
                      "Day.6\t\tTRUE"+lineSeparator+
                      "BasePath\t\t$(DESKNOWDATA)/backup"+lineSeparator+
                      "EmbeddedDatabase\t\tTRUE"+lineSeparator+
                      "UserFolders\t\tFALSE"+lineSeparator+
                      "MailQueue\t\tFALSE"+lineSeparator+
                      "KeepCopies\t\t3"+lineSeparator;
                      
    boolean isnew = this.add("Backup","Backup.cfg", content, false);

    // The backup folder is only created together with a new Backup.cfg.
    if (isnew) {
      //create /ValnoRelData/backup/ folder
      File dir = new File(desknowdataPath,"backup");
			try {
				// An existing folder makes mkdir return false without throwing, so reruns pass
				// here. Only a thrown exception reaches the catch.
				dir.mkdir();
			}
			catch(Exception e) {
				throw new Exception(
					"Could not create the following directory: " + dir.getAbsolutePath()
				);
			}           
    }    
    return isnew;
  }
  
  /**
   * This method wraps <code>add</code> method for SelfRegistration settings.
   * if the SelfRegistration properties file already exists, no action is taken
   * @return <b>true</b> if the override settings has been added; <b>false</b> if
   * already exists.
   * @throws java.lang.Exception
   */
  public boolean addSelfRegistration()
    throws Exception
  {
    // The last entry has no trailing line separator.
    String content =
    "AllowUserSelfRegistration\tFALSE"+                       lineSeparator+
    "AllowCommunitySelfRegistration\tFALSE"+                  lineSeparator+
    "AllowDomainSelfRegistration\tFALSE"+                     lineSeparator+
    "DefaultUserDiskQuota\t\t-1"+                             lineSeparator+
    "DefaultCommunityDiskQuota\t-1"+                          lineSeparator+
    "DefaultDomainDiskQuota\t\t-1"+                           lineSeparator+
    "DefaultUserClass\t\tNormal"+                             lineSeparator+
    "DefaultDomain\t\t\tmydomain.com"+                        lineSeparator+
    "DefaultCommunity\t\tDefault";
    
    return this.add("SelfRegistration","SelfRegistration.cfg", content, false);
  }
  
  /**
   * This method wraps <code>add</code> method for SyncML settings.
   * if the SyncML properties file already exists, no action is taken
   * @return <b>true</b> if the override settings has been added; <b>false</b> if
   * already exists.
   * @throws java.lang.Exception
   */
  public boolean addSyncML()
    throws Exception
  {
    String content =
    "ShowSingleFolders.DefaultMode\tSHOW"+                      lineSeparator+
    "ShowSingleFolders.ExcludeID.1\t\"IMEI:0F6\""+              lineSeparator;
    
    return this.add("SyncML","SyncML.cfg", content, false);
  }
  
  /**
   * Copies a classpath resource (the leading '/' means from the classpath root) to a path under
   * the data folder. Missing parent folders are created and an existing file is overwritten.
   */
  private void copyFile(String resourcePath, String destDataPath)
    throws Exception
  {
    InputStream	is = this.getClass().getResourceAsStream( resourcePath );
    File file = new File(this.ddata, destDataPath);
    File dir = file.getParentFile();
    dir.mkdirs();
    OutputStream os = new FileOutputStream(file);
    StreamTransfer.getThreadLocal().transfer( is, os );
    is.close();
    os.close();
  }
}
