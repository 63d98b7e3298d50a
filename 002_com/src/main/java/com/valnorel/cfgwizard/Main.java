/*
 * Interactive setup that reads the data directory and an optional server.xml from the command
 * line, loads Main.cfg, and fills static fields with the current HTTP, HTTPS, messaging, mail and
 * language settings before either the console dialog or the Swing frame runs. The console path
 * collects answers into a Settings object. saveSettings turns that object into property keys.
 * storeProperties backs up the cfg files and writes Main.cfg, and storeHttpSettings rebuilds
 * server.xml from a bundled template. initProperties must finish before either front end starts,
 * because both read the static fields it fills, and the one backupDate set in the constructor
 * names every backup written in a run.
 */
package com.valnorel.cfgwizard;

import com.welrelor.util.CfgProperties;
import com.welrelor.util.CfgPropertiesEditor;
import com.welrelor.util.ExtProperties;
import com.welrelor.util.FileUtil;
import com.welrelor.util.IPUtils;
import com.welrelor.util.StringUtil;
import com.welrelor.util.TemplateReplacer;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TimeZone;

import javax.swing.UIManager;

import org.kxml.Attribute;
import org.kxml.kdom.Document;
import org.kxml.kdom.Element;
import org.kxml.kdom.Node;
import org.kxml.parser.XmlParser;

public class Main {
    
  /**
   * Loaded from cfg/Main.cfg in initProperties and stays null until then; the console reads its
   * defaults from it on every pass of the mail-mode loop.
   */
  static ExtProperties properties;
  /**
   * portHttp and portHttps start at 80 and 443 and are overwritten by the matching server.xml
   * connectors; the console later stores the chosen values back here. The XMPP ports are 0 when
   * their connector is switched off in Main.cfg.
   */
  static int portHttp, portHttps, portXmpp, portXmpps;
  /**
   * Value of the address attribute on the plain HTTP connector; null means all interfaces, and the
   * console uses it to preselect a menu entry.
   */
  static String httpInterface;
  /**
   * Current messaging switches from Main.cfg, shown as yes/no defaults in the console.
   */
  static boolean enableXmpp, enableWebXmpp;
    
  /**
   * Always desknowdata/cfg/Main.cfg; its existence is checked before it is loaded.
   */
  private static File mainCfgFile;
  /**
   * Holds the cfg files that storeProperties copies to timestamped backups.
   */
  private static File cfgDirectory;
  
  /**
   * Taken from the last command-line argument that is not an option; the server.xml backup is
   * written here rather than in cfg.
   */
  private static File desknowdataDirectory;
  /**
   * Set to null when the file does not exist, which skips the HTTP questions, the Web.cfg backup
   * and the server.xml rewrite.
   */
  static File tomcatFile;
  
  private static boolean isConsole;
  /**
   * "backup-" followed by a yyyy-MM-dd_HHmmss timestamp, appended to every backup file name
   * written in this run.
   */
  private static String backupDate;
  
  /**
   * Left false, so showUI validates the frame and sizes it with fixed bounds instead of packing
   * it.
   */
  boolean packFrame = false;
  
  /**
   * Set by the constructor so that the static storeHttpSettings can reach a class loader and read
   * the template resource.
   */
  private static Main instance;
  
  /**
   * Set to the HTTP port by storeHttpSettings after server.xml has been rewritten.
   */
  static int exitCode = 0;
  
  /**Construct the application*/
  public Main(String[] args) {
      
    // Assigned first because saving settings later depends on this reference being non-null.
    instance = this;
      
    // Computed once so that the Mail.cfg, Messenger.cfg, Web.cfg and server.xml backups from one
    // run share the same suffix.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
    backupDate = "backup-"+sdf.format(new Date());
      
    // With no arguments at all, the usage text is printed and the process exits with -1 before any
    // file is touched.
    if (args.length==0) {
      System.out.println ("Usage:\njava -cp cfgwizard.jar com.valnorel.cfgwizard.Main [-console] <full path of desknowdata> -conf <full path of server.xml>");
      System.out.println("-console (optional) if specified, the wizard will run in console (text-only mode). If not, it will run in graphic mode.");
      System.out.println("<full path of desknowdata> (required) full path of the desknowdata directory (ex: c:\\desknowdata for Windows, or /var/desknowdata for Unix/Linux)");
      System.out.println("<full path of server.xml> (required) full path of the Tomcat server.xml file (ex: \"C:\\Program Files\\ValnoRel\\conf\\server.xml\" for Windows, or /var/desknowdata/server.xml for Unix/Linux)");
      System.exit(-1);
    }
      
    // Any Throwable from initialization, such as a missing directory or Main.cfg or a server.xml
    // that cannot be parsed, is printed and ends the process with -1. If only "-console" is
    // passed, the data directory stays null and the exists() call throws, which also ends up in
    // this handler.
    try {
      initProperties(args);
    }
    catch (Throwable t){
      String msg = "The following error occurred while initializing the wizard:";
      System.out.println(msg);
      System.out.flush();
      t.printStackTrace();
      // In graphic mode the message is also shown in a modal dialog before exiting.
      if (!isConsole)
          new MsgBoxDialog(null, "Error", "The following error occurred while initializing the wizard:<br>"+t.getMessage(), true, true).setVisible(true);
      System.exit(-1);
    }
    // Only one front end runs; both rely on the static state that initProperties has just filled.
    if (isConsole) {
      showConsole();  
    }
    else {
      showUI();    
    }      
  }
    
  public static void main(String[] args) {
        new Main(args);
  }

  /**
   * Uses the ServerTimeZone property when it is present and otherwise the JVM default.
   * TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an invalid setting does
   * not throw here.
   */
  static TimeZone detectTimezone () throws Exception
  {
      String tzid = properties.getPropertyString("ServerTimeZone", false);
        
      TimeZone res;
        
      if (tzid == null)
          res = TimeZone.getDefault();
      else 
          res = TimeZone.getTimeZone(tzid);
        
      return res;
  }

  /**
   * Thin wrapper so the front ends validate addresses through one place.
   */
  static boolean checkAddress(String s) 
  {
      return IPUtils.isValidIP(s);
  }
    
  /**
   * Supplies the interface menu in the console; initProperties may first hand fixed addresses from
   * Network.LocalIP to IPUtils.
   */
  static String[] getAvailableNetworkInterfaces () throws Exception
  {    
      return IPUtils.getHostIPs();
  }
    
  /**
   * Parses the arguments, locates the files, and reads every default the front ends show. It
   * throws on a missing directory, a missing Main.cfg or an unreadable server.xml, and the
   * constructor turns any of these into an exit.
   */
  private void initProperties (String[] args) throws Exception
  {
    boolean conf = false;
    // "-console" matches in any letter case, while "-conf" must match exactly and makes the next
    // argument the server.xml path. Every other argument replaces the data directory, so the last
    // one wins. Example: "-console /var/d -conf /etc/s.xml" gives console mode, data directory
    // /var/d and server.xml /etc/s.xml. If "-conf" is the last argument, the flag is simply never
    // consumed.
    for (int i=0; i< args.length; i++)
    {
        if (args[i].equalsIgnoreCase("-console"))
        {
            isConsole = true;
        }
        else if (args[i].equals("-conf"))
        {
            conf = true;
        }
        else if (conf)
        {
            tomcatFile = new File(args[i]);
            conf = false;
        }
        else {
            desknowdataDirectory = new File(args[i]);
        }
    }
        
    // Precondition for everything below; all cfg paths are resolved inside this directory.
    if (!desknowdataDirectory.exists())
      throw new Exception ("Directory "+desknowdataDirectory.getAbsolutePath()+" not found");
      
    // Without -conf, server.xml is looked for in the data directory itself.
    if (tomcatFile == null)
        tomcatFile = new File (desknowdataDirectory, "server.xml");
    
    // Both calls run against the data directory before Main.cfg is checked and loaded.
    new com.welrelor.freedom.server.util.PropertiesFileAdder(desknowdataDirectory.getAbsolutePath(), null).addMessenger();
    new com.welrelor.freedom.server.util.PropertiesFileAdder(desknowdataDirectory.getAbsolutePath(), null).addInternational2();
   
        
    cfgDirectory = new File(desknowdataDirectory,"cfg");
    
    mainCfgFile = new File(cfgDirectory, "Main.cfg");
    
    // Main.cfg is mandatory; without it there is nothing to edit.
    if (!(mainCfgFile.exists()))
        throw new Exception ("File not found: "+mainCfgFile.getAbsolutePath());
    
    properties = new CfgProperties(mainCfgFile.getAbsolutePath());
    
      // Only a non-empty Network.LocalIP space is passed to IPUtils, so an empty one leaves host
      // address detection alone.
      ExtProperties fixedIPProperties = properties.getPropertySpace("Network.LocalIP");
      if (fixedIPProperties.size() > 0)
          IPUtils.setFixedHostIPsFromProperties(fixedIPProperties);
    
        // Fallback ports kept when there is no server.xml or no matching connector in it.
        portHttp = 80;
        portHttps = 443;
    
    System.out.println ("Using desknowdata directory: "+desknowdataDirectory.getAbsolutePath());
    // A nonexistent server.xml is treated as "no web server configuration" rather than as an
    // error.
    if (!tomcatFile.exists())
    {
        tomcatFile = null;
    }
    else {
        
        System.out.println ("Using server.xml: "+tomcatFile.getAbsolutePath());
        
    }
    
    if (tomcatFile != null) {
        
        // The reader is closed in the finally block even when parsing fails; parse errors
        // propagate unwrapped to the constructor's handler.
        Reader src = new java.io.FileReader(tomcatFile);
        
        Document doc = new Document();
        try {
            XmlParser parser= new XmlParser(src);

            doc.parse(parser);
        }
        finally {
            src.close();
        }
                        
        try {
            Node service = KXMLUtil.getChildNode(doc, "Server/Service");
            
            Enumeration e = KXMLUtil.getChildNodes(service, "Connector");
            while (e.hasMoreElements())
            {
                Element conn = (Element) e.nextElement();
                Attribute attr = conn.getAttribute("scheme");
                Attribute port = conn.getAttribute("port");
                
                if (attr != null && attr.getValue().equals("https"))
                    portHttps = Integer.parseInt(port.getValue());
                else if (conn.getAttribute("protocol") == null) {
                    portHttp = Integer.parseInt(port.getValue());
                    Attribute address = conn.getAttribute("address");
                    if (address != null)
                        httpInterface = address.getValue();
                }
            }
        }
        catch (Exception e) {
            throw new Exception("Could not understand the current server.xml file");
        }
    }
    
    // The presence of Mail.SMTP.use marks the older property layout; this flag chooses which keys
    // the console reads for defaults and which keys saveSettings writes.
    propertiesReadFromPre31Version = properties.getPropertyString("Mail.SMTP.use", false) != null;
    
    
        // A disabled connector shows as port 0. checkPort("0") succeeds because port 0 binds any
        // free port, so accepting that default keeps 0.
        portXmpp = properties.getPropertyInt("Messenger.PlainConnector.port", 5222);
        if (!properties.getPropertyBooleanWDefault("Messenger.PlainConnector.use", true))
            portXmpp = 0;
            
        portXmpps = properties.getPropertyInt("Messenger.SSLConnector.port", 5223);
        if (!properties.getPropertyBooleanWDefault("Messenger.SSLConnector.use", true))
            portXmpps = 0;
            
        enableXmpp = properties.getPropertyBooleanWDefault("Messenger.use", true);
        enableWebXmpp = properties.getPropertyBooleanWDefault("Messenger.WebConnector.use", true);
    
    
        // Maps a language code to a {code, name} pair. Configured languages go in first, and the
        // built-in list is added afterwards with put, so a built-in entry replaces a configured
        // one with the same code. For example, a configured "it" becomes {"it","Italian"}.
        java.util.HashMap languages = new java.util.HashMap();
        ExtProperties iprop = properties.getPropertySpace("International.Language");
        java.util.Enumeration e=iprop.listPropertySpaceNames();
        while (e.hasMoreElements()) {
             String code=(String)e.nextElement();
             String lname=iprop.getPropertyString(code+".name");
             languages.put(code, new String[] { code, lname } );
        }
        
        initDefaultLanguages(languages); // add the built-in languages
        
        // The map values are copied into an array and sorted by display name (index 1), which is
        // the order in which the console lists them.
        availableLanguages = new String[languages.size()][];
        int pos = 0;
        java.util.Iterator i = languages.values().iterator();
        while (i.hasNext()) availableLanguages[pos++] = (String[]) i.next();
        Arrays.sort(availableLanguages, new Comparator() { public int compare(Object o1, Object o2) { String[] s1 = (String[])o1, s2 = (String[])o2; return s1[1].compareTo(s2[1]); }});
        
        // Not checked against the list here; the console loop rejects a default that is not an
        // available code.
        defaultLanguage = properties.getPropertyString("International.DefaultLanguage", "en");
        
        // Each row is {display name, code}, the reverse of the column order in availableLanguages,
        // which is why the console prints index 1 before index 0 for these rows.
        availableSpellLanguages = new String[][] { {"English (USA)", "EN-US" }, {"English (UK)", "EN-UK" }, {"English (Canada)", "EN-CA" }, { "Brazilian Portuguese", "PT-BR"}, { "Danish", "DK"}, { "Dutch", "NL" },  { "Finnish", "FI" }, { "French", "FR" }, {"German", "DE" },{ "Italian", "IT" }, { "Norwegian", "NO"}, { "Portuguese", "PT"}, { "Spanish", "ES" },  { "Swedish", "SV" } };
        defaultSpellLanguage = properties.getPropertyString("International.Spelling.DefaultLexicon", "EN-US");
        
        // Only when this is true does the console ask for an admin password; storeProperties
        // removes the key, so the next run does not ask again.
        isFirstRun = properties.getPropertyBooleanWDefault("IsFirstRun", false);
        
  }
  
  /**
   * Filled by initProperties and read by the console dialog and, through package access, by other
   * classes in the package.
   */
  static boolean isFirstRun, propertiesReadFromPre31Version;
    
  static String [][] availableLanguages;
  static String defaultLanguage, defaultSpellLanguage;
  static String[][] availableSpellLanguages;
   
    /**
     * Built-in {code, name} pairs merged last into the language map, so these names take
     * precedence over configured ones.
     */
    private static String[][] defaultLanguages =new String[][] {
        {"zh",    "Chinese Simplified" },
        {"zh_TW",    "Chinese Traditional" },
        {"cs",    "Czech" },
        {"dk",    "Danish" },
        {"nl",    "Dutch" },
        {"en",    "English" },
        {"fi",    "Finnish" },
        {"fr",    "French" },
        {"de",    "German" },
        {"el",    "Greek" },
        {"gl",    "Gallegan"},
        {"hr",    "Croatian" },
        {"hu",    "Hungarian" },
        {"it",    "Italian" },
        {"is",    "Icelandic" },
        {"id",    "Indonesian" },
        {"no",    "Norwegian" },
        {"pt",    "Portuguese" },
        {"pt_BR",    "Portuguese (Brazil)" },
        {"ro",    "Romanian" },
        {"ru",    "Russian" },
        {"es",    "Spanish" },
        {"sk",    "Slovak" },
        {"sv",    "Swedish" },
        {"tr",    "Turkish" },
    };
        
    /**
     * Uses put for each row, so each code is overwritten rather than added twice.
     */
    private void initDefaultLanguages (java.util.HashMap languages)
    {
        for (int i=0; i < defaultLanguages.length; i++)
        {
            languages.put(defaultLanguages[i][0], defaultLanguages[i]);
        }
    }
  
  /**
   * Copies Mail.cfg and Messenger.cfg, and Web.cfg only when a server.xml is in use, to
   * timestamped backups before editing Main.cfg. Map values must be String or String[]; any other
   * non-null type fails with a ClassCastException, and only after the backups have been made.
   */
  static void storeProperties (java.util.HashMap props) throws Exception {
      
      File mailBkFile = new File (cfgDirectory, "Mail.cfg."+backupDate);
      FileUtil.copy(new File(cfgDirectory, "Mail.cfg"), mailBkFile);
                
      File messengerBkFile = new File (cfgDirectory, "Messenger.cfg."+backupDate);
      FileUtil.copy(new File(cfgDirectory, "Messenger.cfg"), messengerBkFile);
                
      if (tomcatFile != null) 
      {  
          File webBkFile = new File (cfgDirectory, "Web.cfg."+backupDate);
          FileUtil.copy(new File(cfgDirectory, "Web.cfg"), webBkFile);   
      }
                  
      CfgPropertiesEditor cfgEditor = new CfgPropertiesEditor (mainCfgFile);
      // A String value is set as a single property, and any other value is cast to String[] and
      // set as a list (the relay addresses use this).
      Iterator i = props.keySet().iterator();
        while (i.hasNext()) {
                String key = (String)i.next();
                Object value = props.get(key);
                if (value instanceof String) {
                    cfgEditor.setProperty (key, (String) value);
                }
                else 
                    cfgEditor.setProperty(key, (String[]) value);
        }
        
        // Deleting IsFirstRun marks the setup as done, so the next run skips the admin password
        // step.
        cfgEditor.removePropertySpace("IsFirstRun");
                        
  }
  
  
  
  static void storeHttpSettings (String HTTPPort, String HTTPSPort, String HTTPInterface) throws Exception {
     
      if (tomcatFile != null)
      {
          InputStream in = instance.getClass().getClassLoader().getResourceAsStream("com/valnorel/cfgwizard/server.xml");
          String xml = StringUtil.readFromReader(new InputStreamReader(in));
        
          java.util.HashMap map = new java.util.HashMap();
          map.put("http", HTTPPort);
          map.put("https", HTTPSPort);
          if (HTTPInterface == null)
              map.put("interface", "");
          else 
              map.put("interface", "address=\""+HTTPInterface+'"');
          
          xml = TemplateReplacer.replace(xml, map);
          
          // The old file is renamed to server.xml.<backupDate> in the data directory. If the
          // rename fails, the method throws before writing, so the original stays in place.
          File tomcatBak = new File (desknowdataDirectory, "server.xml."+backupDate);
          if (!tomcatFile.renameTo(tomcatBak))
              throw new Exception("Could not rename "+tomcatFile.getAbsolutePath()+" to "+tomcatBak.getAbsolutePath());
          
          // Writes the new content at the original path; the finally block closes the writer even
          // if the write fails.
          java.io.Writer wri = new FileWriter (tomcatFile);
        
          try {
              wri.write(xml);
          }
          finally {
        
              wri.close();
          }
          
          // The port is parsed only after the file has been written, so a non-numeric HTTP port
          // throws with server.xml already replaced.
          exitCode = Integer.parseInt(HTTPPort);
          
      }
        
  }
    
  /**
   * Starts the Swing frame; after it becomes visible, the frame drives the rest of the wizard.
   */
  private void showUI () {

    System.out.println("Note: you can use -console to run in console (text mode). Run with no arguments for more info.");
      
    //Set the look and feel
    try {
      // If the system look and feel cannot be set, the error is printed and the default look is
      // used.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e){
        e.printStackTrace();
    }
    
    //Create the frame
    MainFrame frame = new MainFrame();
    //Pack frames that have useful preferred size info, e.g. from their layout
    if (packFrame) {
      frame.pack();
    }
    else {
      frame.validate();
    }

    //Center the window
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The fixed 600x450 size is clamped to the screen and then centred. On a 1024x768 screen the
    // frame is placed at x=(1024-600)/2=212 and y=(768-450)/2=159.
    Dimension frameSize = new Dimension(600, 450);
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    frame.setBounds((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2, frameSize.width, frameSize.height);
    
    frame.setVisible(true);
  }
    
  /**
   * Text dialog in a fixed order: HTTP interface and ports (only with a server.xml), messaging,
   * then a mail-mode loop that also covers domain, languages, time zone and the admin password,
   * and ends by saving. Any exception ends the process with -1. If standard input ends, readLine
   * returns null, the next equals call throws, and control reaches that same exit.
   */
  private void showConsole () {
      
        Settings settings = new Settings();
      
      String separator = "********************************************************";
      
    // Prompts are written with print and no newline, so each write must be flushed before the
    // blocking readLine, or the user would not see the question.
    PrintWriter out = new FlushingPrintWriter(this, System.out);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    out.println (separator);
    out.println ("This wizard will help you to configure ValnoRel.");
    out.println ("For more advanced settings please see the accompanying documentation.");
    out.println ("You can run this wizard again at any time.");
    out.println ("Press <ENTER> to confirm the default values in brackets.");
    out.println ();
    
      String s;
      
      try {
          
          if (tomcatFile != null)
          {
          out.println ("Select what IP address the server will be listening to for HTTP and HTTPS connections.");
        out.println ("Important: it is possible to run ValnoRel and Apache on the same server. See the Administration and Configuration manual for more details.");
        
        String[] addresses = getAvailableNetworkInterfaces();
        
        
            int selectedIndex = 1;
        out.println ("1: All");
        for (int i=0; i<addresses.length; i++) {
                
            out.println (Integer.toString(i+2)+": "+addresses[i]);
                
                if (httpInterface != null && httpInterface.equals(addresses[i]))
                    selectedIndex = i+2;
        }
              
            while (true) {
                
                out.print ("IP address ["+selectedIndex+"]: ");
                s=in.readLine ();
                // An empty answer takes the bracketed default, and the answer is echoed so the
                // transcript shows what was used.
                if (s.equals("")) s=Integer.toString(selectedIndex);
                out.println (s);
                // Out-of-range numbers are turned into NumberFormatException so they share the
                // non-numeric message. With two addresses, 1 to 3 are accepted and 4 fails because
                // 4-2 >= 2.
                try {
                    int idx = Integer.parseInt(s);
                    if (idx == 1)
                        settings.httpInterface = null;
                    else if (idx < 1 || (idx-2) >= addresses.length)
                        throw new NumberFormatException();
                    else {
                        idx -= 2;
                        settings.httpInterface = addresses[idx];
                    }
                    break;
                }
                catch (NumberFormatException ne) {
                    out.println ("Input non valid: must be a number between 1 and "+((addresses.length)+1));
                }
                
            }
        
        out.println (separator);
        out.println ("Select what HTTP ports the server will be using. Web browsers will use these ports to connect to ValnoRel.");
            
        // The port is accepted only if this process can bind it right now, so a port already held
        // by a running server, even the one being configured, is rejected until that server stops.
        while (true)
        {
            out.print ("HTTP ["+portHttp+"]: ");
            s = in.readLine();
            if (s.equals("")) s=Integer.toString(portHttp);
            out.println (s);
            
            boolean ok = checkPort(s);
            if (ok) break;
            
            out.println ("I could not open port "+s+". Please check that you have the permissions to do so, that the number is not misspelled, and that no other application is using that port (including ValnoRel).");
        }
        // The parse cannot fail here because checkPort has already parsed the same text
        // successfully; the result is kept in the static field for later saving.
        portHttp = Integer.parseInt(s);
        
        while (true)
        {
            out.print ("HTTPS ["+portHttps+"]: ");
            s = in.readLine();
            if (s.equals("")) s=Integer.toString(portHttps);
            out.println (s);
            
            boolean ok = checkPort(s);
            if (ok) break;
            
            out.println ("I could not open port "+s+". Please check that you have the permissions to do so, that the number is not misspelled, and that no other application is using that port (including ValnoRel).");
        }
        portHttps = Integer.parseInt(s);
        
        
        out.println (separator);
          }
        
        // next section
        out.println ("ValnoRel provides full instant messaging (chat) to enable real-time communication between users.\n");
        out.println ("Do you want to enable instant messaging?");
        // Only lowercase "yes" and "no" are accepted; any other answer repeats the prompt without
        // a message.
        while (true) {
            out.print ( "Enable instant messaging ["+((enableXmpp)?"yes":"no")+"]: ");
            s=in.readLine ();
            if (s.equals("")) s=(enableXmpp)?"yes":"no";
            out.println (s);
            if (s.equals("yes")) {
                    out.println  ("Messenger enabled.");
                    settings.enableXMPP = true;
                    break;
            }
            if (s.equals("no")) {
                  out.println  ("Messenger disabled.");
                  settings.enableXMPP = false;
                  break;
            }
        }
        
        out.println (separator);
        
        // When messaging is enabled, both ports are asked for and checked. When it is disabled,
        // the current ports, 0 included, are kept so that saving does not lose them.
        if (settings.enableXMPP) {
        
            while (true)
            {
                out.print ("Port for unencrypted instant messaging ["+portXmpp+"]: ");
                s = in.readLine();
                if (s.equals("")) s=Integer.toString(portXmpp);
                out.println (s);
                
                boolean ok = checkPort(s);
                if (ok) break;
                
                out.println ("I could not open port "+s+". Please check that you have the permissions to do so, that the number is not misspelled, and that no other application is using that port (including ValnoRel).");
            }
            // Stored as the text that was typed, since checkPort has already proved it is a
            // bindable number.
            settings.xmppPort = s;
        
            out.println (separator);
            
            while (true)
            {
                out.print ("Port for encrypted (SSL) instant messaging ["+portXmpps+"]: ");
                s = in.readLine();
                if (s.equals("")) s=Integer.toString(portXmpps);
                out.println (s);
                
                boolean ok = checkPort(s);
                if (ok) break;
                
                out.println ("I could not open port "+s+". Please check that you have the permissions to do so, that the number is not misspelled, and that no other application is using that port (including ValnoRel).");
            }
            settings.xmppsPort = s;
            out.println (separator);
            while (true) {
                out.print ( "Enable instant messaging over HTTP (to traverse firewalls) ["+((enableWebXmpp)?"yes":"no")+"]: ");
                s=in.readLine ();
                if (s.equals("")) s=(enableWebXmpp)?"yes":"no";
                out.println (s);
                if (s.equals("yes")) {
                        settings.enableXMPPWeb = true;
                        break;
                }
                if (s.equals("no")) {
                      settings.enableXMPPWeb = false;
                      break;
                }
            }
        }
        else {
            // just save what was already specified
            settings.xmppPort = Integer.toString(portXmpp);
            settings.xmppsPort = Integer.toString(portXmpps);
        }
        
        out.println (separator);
               
        out.println ("Select the configuration that best describes your use of ValnoRel as mail server.");
        out.println ("1 - I want to use ValnoRel as a complete mail and collaboration server.");
        out.println ("    ValnoRel will be my mail server. Users will also be able to retrieve emails from accounts on other servers.");
        out.println ("2 - I have my own mail server, or I want to use my ISP's mail server.");
        out.println ("    I want to use ValnoRel as collaboration server, and take advantage of its webmail to read and send emails.");
        out.println ("3 - I want to use ValnoRel for internal mail only.");
        out.println ("    Users will not be able to send mail outside ValnoRel.");
       
        
        // enablePOP3 is set to true here and never changed in this method, so the relay questions
        // run whenever mode 1 is chosen.
        int mailMode;
        ArrayList authorizedRelay;
        String smtp = null;
        
        boolean enablePOP3 = true;
        
        // Labelled so that a failed port-25 check can restart from the mode prompt; the defaults
        // are recomputed from the properties on every pass.
        outer:
        while (true) {
            boolean useEmbedded, allowWebMailDelivery;
            // The default mode follows the stored flags: external delivery off gives 3, otherwise
            // embedded SMTP off gives 2, otherwise 1. The older layout reads its two keys without
            // a default.
            if (propertiesReadFromPre31Version) {
                useEmbedded = properties.getPropertyBoolean("Mail.EmbeddedServer.use");
                allowWebMailDelivery = properties.getPropertyBoolean("Mail.SMTP.use");
            } else {
                useEmbedded = properties.getPropertyBooleanWDefault("Mail.EmbeddedServer.useSMTPIn", true);
                allowWebMailDelivery = properties.getPropertyBooleanWDefault("Mail.Webmail.allowExternalDelivery", true);
            }
            String def;
            if (! allowWebMailDelivery ) {
                def = "3";
            }
            else if (! useEmbedded) {
                // use ValnoRel as webmail, check host
                def = "2";
            }
            else def = "1";
                
            out.print ("Select 1,2 or 3 now ["+def+"]: ");
            s=in.readLine ();
            // Only an accepted default is echoed, because typed input is already visible on the
            // terminal.
            if (s.equals("")) {
                s=def;
                out.println (s);
            }
            
            // Anything that is not a number becomes -1 and falls through to "Invalid value.".
            try {
                mailMode = Integer.parseInt(s);
            }
            catch (Throwable t){
                    mailMode = -1;
            }
            
            if (mailMode >=1 && mailMode <=3) {
                // validate port 25
                
                if (mailMode == 1) {
                    // A full mail server must be able to listen on SMTP port 25, otherwise the
                    // mode question is asked again.
                    if (!checkPort("25")) {
                        out.println ("I could not open port 25 (SMTP). Please check that you have the permissions to do so, and that no other application is using that port (including ValnoRel).");
                        continue outer;
                        }
                }
                
                boolean ok;
                // A new list is made on each pass, so relays entered before a restart are
                // discarded.
                authorizedRelay =new ArrayList();
                
                switch (mailMode) {
                    
                    case 1:
                        // authorized relay
                        if (enablePOP3) {
                            out.println (separator);
                            out.println ("Specify the IP addresses authorized to send emails using ValnoRel as SMTP server.");
                            out.println ("By default, ValnoRel does not authorize mail relay. This is important to prevent spamming.");
                            out.println ("If you want to enable users to send emails using ValnoRel as SMTP server, please specify here the authorized IP addresses.");
                            out.println ("(Note: you can also use SMTP authentication. See the documentation)");
                            out.println ("You can type multiple entries. Type <ENTER> to finish entering values.");
                            out.println ("To specify a subnet, use the first 3 numbers. Example: 192.168.0 will enable all the IPs in the 192.168.0 subnet");
                            ok = false;
                            // ok is never set to true inside this loop, so it ends only on an
                            // empty line; each entry is kept only if checkRelayAddress accepts it.
                            while (!ok) {
                              out.print ( "Input IP address or subnet, <ENTER> to finish: ");
                              s=in.readLine ();
                              if (s.equals("")) break;
                              else {
                                  boolean rok = checkRelayAddress(s);
                                  if (!rok) {
                                    out.println ("Invalid value.");
                                  }
                                  else {
                                      authorizedRelay.add(s);
                                  }
                              }
                              
                            }
                        }
                        break;
                        
                    case 2:
                        // external server
                        out.println (separator);
                        out.println ("Specify the internet address of your SMTP server.");
                        out.println ("ValnoRel will use this server to send email to the Internet.");
                        ok = false;
                        // The SMTP forward host is preferred, then the older Mail.SMTP.host. If
                        // both are absent, the default is null; accepting it passes null to
                        // getByName, which returns the loopback address, so smtp ends up null.
                        String defaultSmtpHost = properties.getPropertyString("Mail.EmbeddedServer.SMTPForwardHost", null);
                        if (defaultSmtpHost == null)
                            defaultSmtpHost = properties.getPropertyString("Mail.SMTP.host", null);
                        while (!ok) {
                          out.print ( "SMTP server ["+defaultSmtpHost+"]: ");
                          s=in.readLine ();
                          if (s.equals(""))
                          {
                              s = defaultSmtpHost;
                              out.println (s);
                          }
                          // The host is accepted only if its name resolves, which may need a DNS
                          // lookup.
                          try {
                              InetAddress.getByName (s);
                              smtp = s;
                              ok=true;
                          }catch (java.net.UnknownHostException e) {
                              out.println ("Unknown host '"+s+"'. Please try again.");
                          }
                        }
                        break;
                        
                }
                out.println (separator);
                out.println ("Specify the internet mail domain for this server.");
                if (mailMode == 1) {
                    out.println ("ValnoRel will accept mail addressed to users of this domain.");
                    out.println ("Note: to receive email from the Internet, you must setup your MX records in your Name server to point to this server.");
                    out.println ("If you are not sure what this means, consult your network administrator.");
                } else {
                    out.println ("ValnoRel will set this to be the default email domain for new users.");
                    
                }
                // Mail.Domain is the default; checkMailDomain only requires the answer to contain
                // a dot.
                String          defaultMailDomain   = properties.getProperty("Mail.Domain");
                String mailDomain;
                while (true)
                {
                    out.print ( "Mail domain ["+defaultMailDomain+"]: ");
                    s = in.readLine();
                    if (s.equals(""))
                    {
                        s = defaultMailDomain;
                        out.println (s);
                    }
                    mailDomain = s;
                    if (checkMailDomain(mailDomain)) break;
                    out.println ("Invalid domain name");
                }
                
                
                
                out.println (separator);
                out.println ("Please select the default language that ValnoRel will use for new users. Users can choose a different language later.");
                
                // The code must match one of the listed codes exactly, including letter case.
                boolean chosen = false;
                while (!chosen) {
                    out.println ("The following languages are currently available. You can also translate ValnoRel in a diferent language. See the documentation for more details.");
                    for (int p=0; p < availableLanguages.length; p++)
                    {
                        out.println (availableLanguages[p][0]+" - "+availableLanguages[p][1]);
                    }
                    out.print ("Choose the default language, ex. en for English, it for Italian, etc. ["+defaultLanguage+"]: ");
                    s=in.readLine ();
                    if (s.equals("")) s = defaultLanguage;
                    out.println (s);
                    for (int p=0; p < availableLanguages.length && !chosen; p++)
                    {
                        if (availableLanguages[p][0].equals(s)) {
                            chosen = true;
                            settings.languageCode = s;
                        }
                    }
                    if (!chosen)
                    {
                        out.print ("Invalid selection.");
                    }
                    
                }
                


                out.println (separator);
                out.println ("Please select the default dictionary that ValnoRel will use for the SPELLING CHECKER for new users. Users can choose a different dictionary later.\nTHIS IS NOT THE INTERFACE LANGUAGE. IT IS ONLY FOR THE SPELLING CHECKER.");
                
                // spelling checker
                chosen = false;
                // The match ignores letter case, but the typed text is stored, so "en-us" matches
                // EN-US and is saved as "en-us".
                while (!chosen) {
                    out.println ("The following spelling checker dictionaries are currently available.");
                    for (int p=0; p < availableSpellLanguages.length; p++)
                    {
                        out.println (availableSpellLanguages[p][1]+" - "+availableSpellLanguages[p][0]);
                    }
                    out.print ("Choose the default spelling checker dictionary, ex. EN-US for English, IT for Italian, etc. ["+defaultSpellLanguage+"]: ");
                    s=in.readLine ();
                    if (s.equals("")) s = defaultSpellLanguage;
                    out.println (s);
                    for (int p=0; p < availableSpellLanguages.length && !chosen; p++)
                    {
                        if (availableSpellLanguages[p][1].equalsIgnoreCase(s)) {
                            chosen = true;
                            settings.languageSpellCode = s;
                        }
                    }
                    if (!chosen)
                    {
                        out.print ("Invalid selection.");
                    }
                    
                }
                
                // timezone
                TimeZone tz = detectTimezone ();
                
                out.println(separator);
                out.println ("ValnoRel will use the following timezone by default. Individual users can always choose to use a different timezone. To change the default, use the Configuration Wizard with the graphic UI, or see the configuration property 'ServerTimeZone' in the documentation.");
                out.println (tz.getID()+" : "+tz.getDisplayName());
                out.println("Press <ENTER> to continue");
                in.readLine();
                
                // Only on the first run; the password is read with masked input through jline,
                // must be at least 6 characters long, and must be typed twice identically.
                if (isFirstRun)
                {
                    // set the password for 'admin'
                    out.println(separator);
                    out.println ("Please input the initial password for the 'admin' account. The account with username 'admin' is the account used to administer the server. You will have to login as admin to administer the server.\nThe password must be at least 6 characters long.");
                    chosen=false;
                    while (!chosen) {
                        out.print ("Password for 'admin': ");
                        String password = ((new jline.ConsoleReader()).readLine(new Character('*')));
                        if (!checkPassword(password)) {
                            out.println ("The password must be at least 6 characters long.");
                            continue;
                        }
                        out.print ("Confirm (type the password again): ");
                        String confirmation = ((new jline.ConsoleReader()).readLine(new Character('*')));
                        if (!confirmation.equals(password))
                        {
                            out.println("The passwords don't match.");
                            continue;
                        }
                        settings.adminPassword = password;
                        chosen = true;
                    }
                }
                
                // Relays are recorded only for mode 1 and the external SMTP host only for mode 2;
                // other fields keep their Settings defaults.
                settings.mailUse = mailMode;
                if (settings.mailUse == 1)
                {
                    settings.enableClients = enablePOP3;
                    if (settings.enableClients) {
                        settings.authorizedRelays = (String[]) authorizedRelay.toArray(new String[authorizedRelay.size()]);
                    }
                }
                else if (settings.mailUse == 2)
                {
                    settings.externalSMTP = smtp;
                }
                
                settings.mailDomain = mailDomain;
                
                // These are either the ports just chosen or, without a server.xml, the values kept
                // from initialization, which storeHttpSettings then ignores.
                settings.httpPort = Integer.toString(portHttp);
                settings.httpsPort = Integer.toString(portHttps);
                
                
                // Saving happens once, inside the loop, and the break then leaves the outer
                // mail-mode loop.
                saveSettings(settings);
                
                out.println ();
                out.println (separator);
                out.println ("Your settings have been saved. You need to start or restart ValnoRel for the changes to have effect");
                break;
                

            }
            else {
                out.println ("Invalid value.");
                continue;
            }
        }
      }
      catch (Exception ex) {
          ex.printStackTrace();
          System.exit(-1);
      }
      
  }
  
  /**
   * Translates a Settings object into Main.cfg keys, writes them, then rewrites server.xml. The
   * written keys are the ones the console later reads for its defaults. For example, in the newer
   * layout mode 2 stores useSMTPIn FALSE and allowExternalDelivery TRUE, so a rerun defaults to 2.
   */
  static void saveSettings (Settings settings) throws Exception
  {
      java.util.HashMap map = new java.util.HashMap();
    
    String url = "localhost";
    if (tomcatFile != null)
    {
        url = (settings.httpInterface == null) ? "localhost" : settings.httpInterface;
    }
    boolean directin, smtp, embedded;
    if (settings.mailUse == 1) { // main collab. server + email server
      directin = true;
      smtp = true;
      embedded = true;
      settings.enableClients = true;
      ArrayList filteredHosts = new ArrayList();
      if (settings.enableClients) {
        for (int j=0; j < settings.authorizedRelays.length; j++) {
            String s = settings.authorizedRelays[j];
            int dots = 0;
            for (int i=0; i<s.length(); i++)
                if (s.charAt(i)=='.') dots ++;
            if (dots != 3) {
                // a subnet: must end with .
                s+='.';
            }
            settings.authorizedRelays[j] = s;
        }
      }
      if (settings.authorizedRelays != null)
          map.put("Mail.EmbeddedServer.authorizeRelay", settings.authorizedRelays);
      // In the older layout, webmail sends through the embedded server on localhost port 25.
      if (propertiesReadFromPre31Version)
      {
        map.put("Mail.SMTP.host", "localhost");
        map.put("Mail.SMTP.port", "25");
      }
      
      if (settings.dnsServers != null)
      {
          map.put("Mail.EmbeddedServer.DNSServer", settings.dnsServers);
      }
    }
    else if (settings.mailUse == 3) { // no smtp out..
      smtp = false;
      embedded = false;
      directin = true;
      }
    else { // external mail server
      embedded=false;
      directin = true;
      smtp = true;
        if (propertiesReadFromPre31Version)
        {
            map.put("Mail.SMTP.host", settings.externalSMTP);
            map.put("Mail.SMTP.port", "25");
        }
        else
        {
            map.put ("Mail.EmbeddedServer.SMTPForwardHost", settings.externalSMTP);
        }
      }
      
    String domain = settings.mailDomain;
    map.put("Mail.Domain", domain);
    map.put("Mail.Administrator", "admin@"+domain);
      
    // The older layout has two switches. In the newer one, POP3, inbound SMTP and IMAP all follow
    // the embedded flag, and external webmail delivery follows the smtp flag.
    if (propertiesReadFromPre31Version)
    {
        map.put("Mail.EmbeddedServer.use",(embedded)?"TRUE":"FALSE");
        map.put("Mail.SMTP.use",(smtp)?"TRUE":"FALSE");
    }
    else {
        map.put("Mail.EmbeddedServer.usePOP3",(embedded)?"TRUE":"FALSE");
        map.put("Mail.EmbeddedServer.useSMTPIn",(embedded)?"TRUE":"FALSE");
        map.put("Mail.EmbeddedServer.IMAP.Enable",(embedded)?"TRUE":"FALSE");
        map.put("Mail.Webmail.allowExternalDelivery", (smtp)?"TRUE":"FALSE");
    }
    // All three branches set directin to true, so this key is always TRUE.
    map.put("Mail.DirectIn.use",(directin)?"TRUE":"FALSE");
      
    map.put("Messenger.use", settings.enableXMPP ? "TRUE" : "FALSE");
    map.put("Messenger.WebConnector.use", settings.enableXMPPWeb ? "TRUE" : "FALSE");
    map.put("Messenger.PlainConnector.port", settings.xmppPort);
    map.put("Messenger.SSLConnector.port", settings.xmppsPort);
      
    map.put("International.DefaultLanguage", settings.languageCode);
    map.put("International.Spelling.DefaultLexicon", settings.languageSpellCode);
    if (settings.timeZoneID != null)
        map.put("ServerTimeZone", settings.timeZoneID);
    
    // Present only after the first-run prompt; it is written as a reset request for the admin
    // account.
    if (settings.adminPassword != null)
        map.put("Security.ResetAdminPassword", settings.adminPassword);
      
      
    // The cfg files are written before server.xml, so a failure while rewriting server.xml leaves
    // the new Main.cfg values in place.
    storeProperties(map);
      
    storeHttpSettings(settings.httpPort, settings.httpsPort, settings.httpInterface);
  }
  
  /**
   * Tests a port by binding a ServerSocket and closing it at once. Any Throwable gives false, so
   * non-numeric text, ports outside 0 to 65535, ports in use and ports without permission all
   * fail, while "0" always binds.
   */
  static boolean checkPort (String txt)
  {
        ServerSocket ss = null;
        try {
           ss = new ServerSocket (Integer.parseInt(txt));
           return true;
        }
        catch (Throwable t){
            return false;
        }
        finally {
            if (ss!=null) try {ss.close();} catch (IOException e){}
        }
    }



  /**
   * Only the length is checked; a null password throws.
   */
  static boolean checkPassword(String password) {
        return password.length() >=6;
    }
  
    /**
     * Accepts any text containing a dot; it does not check the characters or the structure of the
     * name.
     */
    static boolean checkMailDomain(String mailDomain) {
        return (mailDomain.indexOf('.') != -1);
    }
    
  static boolean checkRelayAddress (String txt) {
    int len = txt.length();
    boolean ok = true;
    if (len == 0) return false;
    else {
      if (txt.charAt(len-1)== '.') return false;
      int dots=0;
      for (int i=0; i<len; i++) {
        char c=txt.charAt(i);
        if (c!='.' && (c< '0' || c> '9')) {
          ok = false;
          break;
        }
        if (c=='.') dots++;
      }
      if (!ok) return false;
      // add other .1
      for (int i=dots; i<3; i++) txt+=".1";
      try {
          InetAddress.getByName (txt);
      }
      catch (Throwable t){
          ok = false;
      }
      return ok;
    }
  }

  /**
   * PrintWriter that flushes after each String print and println, so console prompts appear before
   * input is read. The no-argument println is not overridden and is pushed out by the next String
   * write.
   */
  private static class FlushingPrintWriter extends PrintWriter {
        
        private final Main main;
        
        FlushingPrintWriter (Main main, OutputStream out) {
            super(out);
            this.main = main;
        }
        
        public void println (String x) {
            super.println(x);     
            super.flush();
        }
        
        public void print (String x) {
            super.print(x);     
            super.flush();
        }
        
    }
}
