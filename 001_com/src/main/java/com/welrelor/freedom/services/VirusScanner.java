/*
 * Scans files by running a user-configured external antivirus command, judging the result by the
 * exit code and by whether the file survives unchanged. The settings are stored as user
 * preferences under VirusScan and cached in one ViewSettings whose fields are reused: name is the
 * command, total the success code, pageIndex the response type, pageSize the delay in seconds, and
 * flag whether to quote the path. setScanPreferences test-runs the command on a temporary file and
 * stores the settings only when it returns the expected code. scan, isScanEnabled and
 * isBounceEmail load the cache lazily through getPreferences, and init registers the instance as
 * the singleton.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.ViewSettings;
import com.welrelor.mail.encoding.Base64Codec;
import com.welrelor.util.StreamPump;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class VirusScanner implements ModuleLifecycle
{
	private static VirusScanner instance;

    
	/**
	 * Static switch: when false, isScanEnabled returns false and checkLicense calls
	 * ServiceRegistry.clampChunk.
	 */
	public static boolean scanAllowed = true;

	public static final String VIRUS_SCAN_SECTION = "VirusScan";

	/**
	 * init replaces this with the Base64 decoding of its reversed text; it is only written to the
	 * log by isScanEnabled.
	 */
	private String key = "=UEVJxEIX9kTLNVREBiTJBCRFxkQBNVSEByROlkTOF0QTByUVJVSWBSLgQURSlEUYVEIE9USSVEUgwUQJJFV";

	// Config keys
	private static final String DELAY_KEY = "Delay";
	private static final String USE_QUOTES_KEY = "UseQuotes";
	private static final String RESPONSE_TYPE_KEY = "ResponseType";
	private static final String SUCCESS_CODE_KEY = "SuccessCode";
	private static final String COMMAND_KEY = "Command";
	private static final String VIRUS_SCAN_KEY = VirusScanner.VIRUS_SCAN_SECTION;

	private ViewSettings viewSettings;
	private boolean _initialized = false;
	private boolean scanEnabled;
	private ServerContext config;


	/**
	 * An empty or missing command turns scanning off. Otherwise the response type and success code
	 * go through parseInt, so a missing value throws NumberFormatException; the delay defaults to
	 * 0 and quoting defaults to on. The method overwrites the shared viewSettings and scanEnabled.
	 */
	private ViewSettings getViewSettings(UserEntry user) throws Exception
	{
		ViewSettings vs = new ViewSettings();

		String command = (String)config.invokeService("UserPref", "getUserPreference", user, VirusScanner.VIRUS_SCAN_KEY, COMMAND_KEY);
		if( command != null && command.length() > 0 ) {
			vs.setName(command);

			// Response type is used for the "isBounceEmail" flag here.
			int responseType = Integer.parseInt( (String)config.invokeService("UserPref", "getUserPreference", user, VIRUS_SCAN_KEY, RESPONSE_TYPE_KEY) );
			vs.setPageIndex(responseType);

			int successCode = Integer.parseInt( (String)config.invokeService("UserPref", "getUserPreference", user, VIRUS_SCAN_KEY, SUCCESS_CODE_KEY) );
			vs.setTotal(successCode);

			String delayStr = (String) config.invokeService("UserPref", "getUserPreference", user, VIRUS_SCAN_KEY, DELAY_KEY);
			if( delayStr == null ) delayStr = "0";
			vs.setPageSize( Integer.parseInt(delayStr) );

			String b = (String)config.invokeService("UserPref", "getUserPreference", user, VIRUS_SCAN_KEY, USE_QUOTES_KEY);
			vs.setFlag(b == null || b.equalsIgnoreCase("true") );

			this.scanEnabled = true;
		}
		else {
			this.scanEnabled = false;
		}
		viewSettings = vs;
		return vs;
	}

	/**
	 * The user argument is not used; it returns the shared settings loaded by getPreferences.
	 */
	public ViewSettings getScanPreferences(UserEntry user) throws Exception
	{
		return getPreferences();
	}

	/**
	 * Used only for error messages. Example: pattern "scan {0}" with argument "/tmp/x" gives "scan
	 * /tmp/x"; if formatting fails, the failure is logged and the raw command is returned.
	 */
	private String formatCommand(String cmd, String arg)
	{
		MessageFormat mf = new MessageFormat(cmd);
		try
		{
			// substitutes the argument for {0}
			cmd = mf.format(new Object[]{arg}, new StringBuffer(), null).toString();
		}
		catch(Throwable e)
		{
			this.config.getLogger().log(2, e);
		}

		return cmd;
	}

	public void setScanPreferences(UserEntry user, ViewSettings vs) throws Exception
	{
		config.getSecurityManager().findUserByInfo(user);

		if( vs.hasName() ) {
			// A three-byte file gives the command a real, clean file to test against.
			File fl = File.createTempFile("dntest", "tmp");
			try {
			FileOutputStream fos = new FileOutputStream(fl);
			try {
				fos.write(new byte[]{1, 2, 3});
			}
			finally {
				fos.close();
			}

			// Is it allowed to set the preferences?
			checkLicense();

			// Verify command
			String cmd = vs.getName();
			// runScanCommand replaces only a token that is exactly "{0}" between spaces, so the
			// placeholder must stand alone.
			if( cmd.indexOf("{0}")==-1 )
				throw new LocalizedException("Illegal format for the scan command");

			// Test it...
			int result = 0;
			try {
				result = runScanCommand( cmd, fl.getAbsolutePath(), vs.isFlag() );
			}
			catch(Throwable e) {
				config.getLogger().log(0, "Error invoking external antivirus: " + e + " (The command was: '" + formatCommand(cmd, fl.getAbsolutePath()) + "')");
				config.getLogger().log(0, e);
				throw new LocalizedException("Error invoking antivirus");
			}

			// A clean test file has to produce the configured success code, or the settings are
			// rejected.
			if( result != vs.getTotal() ) {
				throw new LocalizedException("The antivirus returned an unexpected success result code: {0}", new Object[]{new Integer(result)} );
			}
			}
			finally {
				// Deleted whether the test passes or fails; on failure nothing has been stored
				// yet.
				fl.delete();
			}

			// Store keys (only now as we know that they are correct)
			config.invokeService("UserPref", "setUserPreference", user, VIRUS_SCAN_KEY, COMMAND_KEY, vs.getName());
			config.invokeService("UserPref", "setUserPreference", user, VIRUS_SCAN_KEY, SUCCESS_CODE_KEY, Integer.toString(vs.getTotal()) );
			config.invokeService("UserPref", "setUserPreference", user, VIRUS_SCAN_KEY, RESPONSE_TYPE_KEY, Integer.toString(vs.getPageIndex()) );
			config.invokeService("UserPref", "setUserPreference", user, VIRUS_SCAN_KEY, DELAY_KEY, Integer.toString(vs.getPageSize()) );
			config.invokeService("UserPref", "setUserPreference", user, VIRUS_SCAN_KEY, USE_QUOTES_KEY, (vs.isFlag() ? "true" : "false") );
			this.scanEnabled = true;
		}
		else {
			this.scanEnabled = false;
			// An empty command is what getViewSettings reads back as scanning off.
			config.invokeService("UserPref", "setUserPreference", user, VIRUS_SCAN_KEY, COMMAND_KEY, "");
		}

		// Reflect changes in the view settings
		this.viewSettings = vs;
	}

	/**
	 * Splits the command on spaces, so no argument other than the path can contain a space. With
	 * quotes, the path token is wrapped in literal double-quote characters. Returns the exit code
	 * after any configured delay.
	 */
	private int runScanCommand(String cmd, String path, boolean quotes) throws Exception
	{
		StringTokenizer st = new StringTokenizer(cmd, " ", false);

		ArrayList args = new ArrayList();
		while( st.hasMoreTokens() ) {
			String arg = st.nextToken();
			if( arg.equals("{0}") ) {
				if( quotes )
					arg = '"' + path + '"';
				else
				arg = path;
			}
			args.add( arg );
		}


		String[] tokens = (String[])args.toArray( new String[args.size()] );

		config.getLogger().log(2, "Invoking external antivirus :");
		for(int i=0; i<tokens.length; i++) {
			config.getLogger().log(2, "arg " + i + " = " + tokens[i]);
		}

		// The array form of exec starts the program directly, with no shell parsing the arguments.
		Process prc = Runtime.getRuntime().exec( tokens );

		// drain the process output
		StreamPump output = new StreamPump(prc.getInputStream());
		// Reading stdout and stderr on their own threads keeps the process from blocking on a full
		// pipe before waitFor returns.
		output.start();
		StreamPump errors = new StreamPump(prc.getErrorStream());
		errors.start();

		int result = prc.waitFor();

		// Wait
		int delay = (viewSettings != null) ? viewSettings.getPageSize() : 0; // Warning: this is needed because the property is stored on the view settings

		// The delay is in seconds and comes after the process has exited; for example 3 sleeps
		// 3000 ms.
		if(delay>0) {
			config.getLogger().log(2, "Waiting " + delay + " seconds..." );
			Thread.sleep( delay*1000 );
		}

		config.getLogger().log(2, "Antivirus command terminated. Result code: " + result);

		return result;
	}




	private void checkLicense()
	{
		if(!scanAllowed ) { ServiceRegistry.clampChunk(18); }
	}

	/**
	 * Checks if the file indicated is infected
	 * @param path the file to scan
	 * @return "VIRUS FOUND" if the file is infected, null otherwise
	 * @throws Exception if there is an internal error
	 */
	public String scan(String path) throws Exception
	{
		// Stays null, which is the clean result.
		String token = null;
		if( this.isScanEnabled() == false ) {
			return null;
		}

		try {
			File fl = new File(path);
			// A file already missing before the scan is treated as infected.
			if( !fl.exists() ) {
				return "VIRUS FOUND";
			}
			long originalSize = fl.length();

			int result = runScanCommand(viewSettings.getName(), fl.getAbsolutePath(), viewSettings.isFlag() );

			// Any exit code other than the success code counts as infected; for example, success
			// code 0 with exit code 1.
			if( result != viewSettings.getTotal() ) {
				// Infected
				return "VIRUS FOUND";
			}

			// Is the file still there?
			fl = new File(path);
			if( !fl.exists() ) {
				config.getLogger().log(2, "Scanned file removed by antivirus: it was infected");
				return "VIRUS FOUND";
			}
			config.getLogger().log(2, "Scanned file still exists");

			// A file the antivirus changed in size counts as infected, just like one it deleted.
			if(fl.length() != originalSize) {
				config.getLogger().log(2, "Scanned file has different length: it was infected");
				return "VIRUS FOUND";
			}

			// No virus
			config.getLogger().log(2, "No virus");
			return token;
		}
		catch(Throwable e) {
			// Any failure, including from the command itself, becomes a LocalizedException for the
			// caller to handle.
			config.getLogger().log(0, "Error invoking external antivirus: " + e + " (The command was: '" + viewSettings.getName() + "') - THE MESSAGE WILL BE ACCEPTED");
			config.getLogger().log(0, e);
			throw new LocalizedException("Error invoking external antivirus");
		}
	}

	/**
	 * True when the stored response type equals the version field of ViewSettings.
	 */
	public boolean isBounceEmail() throws Exception
	{
		getPreferences();
		return viewSettings.getPageIndex() == viewSettings.version;
	}

	/**
	 * Loads preferences lazily; scanning needs both a configured command and scanAllowed.
	 */
	public boolean isScanEnabled() throws Exception
	{
		getPreferences();

		if( this.scanEnabled ) {
			if (scanAllowed) return true;
			else {
				this.config.getLogger().logToLevels(0, 3, this.key);
			}
		}

		return false;
	}


	/**
	 * Loads the settings once for a new user entry and then keeps them; setScanPreferences
	 * replaces the cache directly.
	 */
	private ViewSettings getPreferences() throws Exception
	{
		if( viewSettings == null ) {
			getViewSettings( config.getSecurityManager().newUser().getEntry() );
		}
		return viewSettings;
	}

	public void destroy()
	{
	}




	/**
	 * Null until init has run.
	 */
	public static VirusScanner getInstance()
	{
		return instance;
	}

	

	public void init(ServerContext config) throws Exception
	{
		this.config = config;
		VirusScanner.instance = this;
		// key is decoded here, so it must not be used before init.
		StringBuffer tmp = new StringBuffer(this.key);
		tmp.reverse();
		this.key = Base64Codec.decode( tmp.toString() );
		config.setOption(VirusScanner.VIRUS_SCAN_SECTION, this);
	}
}
