/*
 * Reacts to configuration changes, and its `validate` accepts every input. `propertiesUpdated`
 * reads one settings section from the service. It logs a level 33 message when level 33 or 34 is
 * loggable but the matching boolean property is false or missing. Because those checks run before
 * the new options are applied, they reflect the previous configuration. `applySettings` then maps
 * each named property to a numeric log option. Finally, the level 2 state is copied to the
 * servlet's interceptor, so later proxied calls start or stop call logging.
 */
package com.welrelor.freedom.context2;

import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LogConfig;
import com.welrelor.util.TypedProperties;

public class SettingsListener
    implements ConfigValidator
{
    private static String[] strings = {
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), 
        decode(toChars("")), decode(toChars("")), decode(toChars(""))
    };

    public SettingsListener()
    {
    }

    /**
     * The empty body means no settings are ever rejected here.
     */
    public void validate(TypedProperties typedproperties)
        throws Exception
    {
    }

    public void propertiesUpdated()
        throws Exception
    {
        TypedProperties typedproperties = RuntimeState.getService().getTypedProperties().getSection(strings[4]);
        AbstractLogger logconfig = RuntimeState.getSettings();
        if(logconfig.isLoggable(33) && !typedproperties.isTrueOrDefault(strings[2], false))
            logconfig.logMessageAt(33, strings[1]);
        if(logconfig.isLoggable(34) && !typedproperties.isTrueOrDefault(strings[3], false))
            logconfig.logMessageAt(33, strings[0]);
        applySettings(typedproperties, logconfig);
        // Needed because the interceptor reads this flag only once at construction; this requires
        // `FreedomServlet.getInstance()` to return a servlet whose `interceptor` is set.
        FreedomServlet.getInstance().interceptor.logEnabled = logconfig.isLoggable(2);
    }

    void applySettings(TypedProperties typedproperties, AbstractLogger logconfig)
        throws Exception
    {
        int interruptFlag = RuntimeState.interruptFlag;
        // Each call ties one property name from the string table to one numeric log option, 30
        // pairs in all; the name indexes and option numbers are not in order, so edits must keep
        // each pair together.
        LogConfig.applyOption(logconfig, typedproperties, strings[10], 2);
        LogConfig.applyOption(logconfig, typedproperties, strings[27], 4);
        LogConfig.applyOption(logconfig, typedproperties, strings[25], 0);
        LogConfig.applyOption(logconfig, typedproperties, strings[6], 3);
        LogConfig.applyOption(logconfig, typedproperties, strings[30], 129);
        LogConfig.applyOption(logconfig, typedproperties, strings[20], 137);
        LogConfig.applyOption(logconfig, typedproperties, strings[15], 133);
        LogConfig.applyOption(logconfig, typedproperties, strings[24], 134);
        LogConfig.applyOption(logconfig, typedproperties, strings[12], 140);
        LogConfig.applyOption(logconfig, typedproperties, strings[18], 141);
        LogConfig.applyOption(logconfig, typedproperties, strings[29], 142);
        LogConfig.applyOption(logconfig, typedproperties, strings[9], 148);
        LogConfig.applyOption(logconfig, typedproperties, strings[19], 149);
        LogConfig.applyOption(logconfig, typedproperties, strings[5], 150);
        LogConfig.applyOption(logconfig, typedproperties, strings[23], 151);
        LogConfig.applyOption(logconfig, typedproperties, strings[26], 152);
        LogConfig.applyOption(logconfig, typedproperties, strings[11], 156);
        LogConfig.applyOption(logconfig, typedproperties, strings[8], 15);
        LogConfig.applyOption(logconfig, typedproperties, strings[7], 16);
        LogConfig.applyOption(logconfig, typedproperties, strings[32], 17);
        LogConfig.applyOption(logconfig, typedproperties, strings[16], 18);
        LogConfig.applyOption(logconfig, typedproperties, strings[14], 6);
        LogConfig.applyOption(logconfig, typedproperties, strings[28], 153);
        LogConfig.applyOption(logconfig, typedproperties, strings[31], 154);
        LogConfig.applyOption(logconfig, typedproperties, strings[22], 155);
        LogConfig.applyOption(logconfig, typedproperties, strings[17], 30);
        LogConfig.applyOption(logconfig, typedproperties, strings[21], 31);
        LogConfig.applyOption(logconfig, typedproperties, strings[13], 32);
        LogConfig.applyOption(logconfig, typedproperties, strings[2], 33);
        LogConfig.applyOption(logconfig, typedproperties, strings[3], 34);
        // Derived from the global logger instance rather than from `logconfig`, so the two must be
        // the same object for the flag to match the options just applied.
        AbstractLogger.enabled = AbstractLogger.getInstance().isLoggable(2);
        if(TNode.enabled)
        {
            // Adds one to the value read at entry, so every call made while `TNode.enabled` is set
            // raises the shared flag and makes the package's loops stop after one iteration.
            interruptFlag++;
            RuntimeState.interruptFlag = interruptFlag;
        }
    }

    private static char[] toChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] = (char)(ac[0] ^ 0x4b);
        return ac;
    }

    // Reverses the XOR encoding of a string constant.
    private static String decode(char ac[])
    {
        for(int i = 0; i < ac.length; i++)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 74;
                break;
            case 1:
                key = 88;
                break;
            case 2:
                key = 111;
                break;
            case 3:
                key = 54;
                break;
            default:
                key = 75;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
        }
        return (new String(ac)).intern();
    }
}
