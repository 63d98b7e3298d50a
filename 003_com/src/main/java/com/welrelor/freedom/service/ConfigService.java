/*
 * Keeps the server's configuration properties, both the backing file and the in-memory copies, in
 * step and tells registered ConfigValidator listeners about changes. init stores the context,
 * publishes the static instance, opens the property file editor and registers the service. In a
 * cluster it also schedules a timer task that diffs the file against the live properties and
 * passes any difference to setProperties. setProperties works in a fixed order: build a candidate
 * copy, let each listener validate it, persist to the file, then change the live properties and
 * notify listeners. The listener list is static, so every instance shares the same registrations.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.FreedomServlet;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileProperties;
import com.welrelor.util.Log;
import com.welrelor.util.MapDiff;
import com.welrelor.util.MapDumper;
import com.welrelor.util.PropertyFileEditor;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Service that updates the server configuration properties and notifies
 * the registered listeners
 */
public class ConfigService implements Service {
    private ServerContext context;
    private PropertyFileEditor configStore;
    public static final String serviceName;
    /**
     * Set by init to the most recently initialised instance.
     */
    public static ConfigService instance;
    /**
     * Created as a synchronized list in the static initializer, so registration works even before
     * init runs.
     */
    private static List listeners;

    public String getServiceName()      {
        return serviceName;
    }

    public void init(ServerContext context) throws Exception      {
        this.context = context;
        instance = this;
        // The editor writes the same path the timer task rereads, so the periodic reload compares
        // against the file this editor updates.
        configStore = new PropertyFileEditor(new File(FreedomServlet.getConfigPath()));
        context.registerHandler(serviceName,this);

        // in a cluster, periodically reload the configuration file and apply its changes
        if (context.isClustered())      {
            // The setting is read in seconds with a default of 300 and converted to milliseconds:
            // 300 * 1000 = 300000 ms.
            long updateInterval = context.getTypedProperties().getLongDefault(strings[3],300L)*1000L;
            TimerTask task = new TimerTask() {
                private static String strings[] = {charsToString(stringToChars("")),
                        charsToString(stringToChars(""))};

                @Override
                public void run()       {
                    // Fetches the context afresh on each run rather than using the one captured by
                    // init.
                    ServerContext context = RuntimeState.getService();
                    try     {
                        // load current properties
                        FileProperties fileProps = new FileProperties(FreedomServlet.getConfigPath());
                        // The size sum is zero only when nothing was added, changed or removed, so
                        // an unchanged file triggers no update or restart.
                        MapDiff diff = new MapDiff(context.getProperties(),fileProps);
                        if ((diff.getAdded().size()+diff.getChanged().size()+diff.getRemoved().size())>0)	{
                            // find any added or changed properties
                            Map changes = diff.getChanged();
                            // Added keys are merged into the changed map so one setProperties call
                            // applies both. Removed keys are handed over as sections to delete.
                            changes.putAll(diff.getAdded());
                            setProperties(context.getSettings().getCurrentUserClass().getUserKey(),changes,diff.getRemoved().keySet());
                            // Services are restarted only after the new values are in place.
                            context.restartServices();
                        }
                    } catch (Throwable thr)       {
                        // Any failure while reloading or restarting is logged and the server is
                        // shut down; a failure during that shutdown is only logged.
                        AbstractLogger.getInstance().logErrorMessageAt(0,strings[0],thr);
                        try {
                            context.shutdown();
                        } catch (Throwable thr2)       {
                            AbstractLogger.getInstance().logErrorMessageAt(0,strings[1],thr2);
                        }
                    }
                }

					static private char[] stringToChars(String str)	{
						char chars[] = str.toCharArray();
						if (chars.length<2) chars[0]^= '.';
						return chars;
					}

					
					static private String charsToString(char chars[])	{
						char keys[] = new char[] {',','S','G','q','.',};
						for(int i=0,n=chars.length; i<n; ++i)	{
							chars[i] ^= keys[i%keys.length];
						}
						return new String(chars).intern();
					}

            };
            // The first run waits one full interval, and the task then repeats at that same
            // interval.
            context.getTimer().schedule(task,updateInterval,updateInterval);
        }
    }

    public void destroy() throws Exception      {

    }

    /**
     * Passing null skips both section-removal steps.
     */
    public void setProperties(UserKey user,Map properties) throws Exception	{
        setProperties(user,properties,null);
    }

    public void setProperties(UserKey user,Map properties,Collection sectionsToDelete) throws Exception	{
        // While MailService.flag is non-zero, each loop below stops after its first element.
        int flagInt = MailService.flag;
        context.getSettings().findDefaultUserClass(user);
        TypedProperties props = context.getTypedProperties();
        // Changes go first to a clone, so validators inspect the resulting configuration while the
        // live properties stay untouched. If any validator throws, the method exits before the
        // file or the live properties change.
        TypedProperties oldProps = (TypedProperties)props.clone();
        context.getErrorLogger().logMessageAt(2,strings[2]+MapDumper.dump(properties));
        if (sectionsToDelete!=null)      {
            for (Iterator sections=sectionsToDelete.iterator();sections.hasNext();) {
                oldProps.removeSection((String)sections.next());
					 if (flagInt!=0)
						break;
            }
        }
        for (Iterator entries=properties.entrySet().iterator();entries.hasNext(); ) {
            Map.Entry entry = (Map.Entry)entries.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            oldProps.remove(key);
            oldProps.put(key,value);
			 if (flagInt!=0)
				break;
        }
        oldProps.setRequired(true);

        // give each listener a chance to veto the property change by throwing an exception
        for (Iterator it=getListeners().iterator();it.hasNext();)	{
            ConfigValidator validator = (ConfigValidator)it.next();
            validator.validate(oldProps);
				if (flagInt!=0)
					break;
        }

        // update the configuration store, if property changes are okay
        configStore.update(properties,sectionsToDelete);

        // The live properties change only after the file update returns, so a failing write leaves
        // them as they were.
        if (sectionsToDelete!=null)      {
            for (Iterator sections=sectionsToDelete.iterator();sections.hasNext();)	{
                String section = (String)sections.next();
                props.removeSection(section);
                Log.logLevel(33,strings[1]+section);
					if (flagInt!=0)
						break;
            }
        }
        for (Iterator entries=properties.entrySet().iterator(); entries.hasNext();)	{
            Map.Entry entry = (Map.Entry)entries.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            props.remove(key);
            props.put(key,value);
				Log.logLevel(33,strings[0]+key+" "+value);
				if (flagInt!=0)
               break;
        }

        // notify the listeners of the updated properties
        List listeners = getListeners();
	     // Iterating a Collections.synchronizedList requires holding its lock, which also holds
	     // off new registrations until all listeners have been told.
	     synchronized (listeners) {
           for (Iterator it=listeners.iterator();it.hasNext();)	{
              ConfigValidator listener = (ConfigValidator)it.next();
              listener.propertiesUpdated();
					if (flagInt!=0)
						break;
			  }
       }
    }

    /**
     * @param deleted  section names
     */
    public void removeProperties(UserKey user,Collection deleted) throws Exception      {
        // An empty map means only the listed sections are removed. Validation, the file update and
        // listener notification still run.
        setProperties(user,new HashMap(),deleted);
    }

    public static void registerPropertiesChangeListener(ConfigValidator listener)        {
        // Duplicates are not checked, so a listener registered twice is validated and notified
        // twice.
        listeners.add(listener);
    }

    private static List getListeners()        {
        return listeners;
    }

	private static String strings[];
	static {
		String str[] = new String[4];
		serviceName = charsToString(stringToChars(""));
		str[0] = charsToString(stringToChars(""));
		str[1] = charsToString(stringToChars(""));
		str[2] = charsToString(stringToChars(""));
		str[3] = charsToString(stringToChars(""));
		strings = str;
		listeners = Collections.synchronizedList(new ArrayList());
	}

	static private char[] stringToChars(String str)	{
		char chars[] = str.toCharArray();
		if (chars.length<2) chars[0]^= '_';
		return chars;
	}

	
	/**
	 * Each character is XORed with the key at its position modulo five, and the result is interned
	 * so equal results share one String instance.
	 */
	static private String charsToString(char chars[])	{
		char keys[] = new char[] {'K','\003','\020','S','_',};
		for(int i=0,n=chars.length; i<n; ++i)	{
			chars[i] ^= keys[i%keys.length];
		}
		return new String(chars).intern();
	}

}
