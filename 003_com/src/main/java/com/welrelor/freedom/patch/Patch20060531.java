/*
 * Moves a group of configuration properties into preferences and new properties, then deletes the
 * old keys. A flag read from strings[15] decides whether three preferences are first set to
 * strings[26]. When strings[25] checks true, a value, a number and two optional strings are copied
 * to preferences, unless the earlier configured values show nothing changed. Two enabled flags are
 * then rewritten as properties holding strings[2] or strings[26], and several old keys are
 * removed. PatchDbUtil.stopRequested is read once into stopSentry.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.TypedProperties;

public class Patch20060531
    implements Patch {
    
    
   private static String[] strings = {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
};
    public Patch20060531() {
        //    Empty constructor
    }
    /* (non-Javadoc)
     * @see com.welrelor.freedom.patch.Patch#apply(com.welrelor.freedom.api.ServerContext)
     */
    public void apply(ServerContext c) throws Exception {
        boolean stopSentry = PatchDbUtil.stopRequested;
        
        c.getErrorLogger().logLevel(1,
            strings[22] + getClass().getName() + strings[20]);
    
        TypedProperties props = c.getProperties();
    
        // Held in a local before removeProperty(strings[15]) below, so later branches use the
        // value this key had when apply started.
        boolean alreadyConfigured = props.isTrueOrDefault(strings[15], false);        

        if (!alreadyConfigured) {
            PatchCfgUtil.setPreference(strings[30], strings[26]);
            
            PatchCfgUtil.setPreference(strings[13], strings[26]);
            
            PatchCfgUtil.setPreference(strings[5], strings[26]);
        }
        
        PatchCfgUtil.removeProperty(strings[15]);
        
        PatchCfgUtil.removeProperty(strings[23]);
        
        // The migration below runs only when this check passes; otherwise only the two removals
        // above take effect.
        if (props.isTrueChecked(strings[25], true)) {
            
            String value = 
                props.getStringChecked(strings[24], false);
            
            if (null != value) {
                // Defaults to 25, and the old number below uses the same default, so two unset
                // numbers compare equal.
                int number = props.getIntDefault(strings[7], 25);

                // Stays false when nothing was configured before, so in that case the preferences
                // are always written.
                boolean settingsUpToDate = false;
                
                // Only compare with the earlier values if they were configured before
                if (alreadyConfigured) {
                    String oldValue = props.getStringDefault(strings[1], "");
                    int oldNumber = props.getIntDefault(strings[14], 25);

                    boolean checkEnabled = props.isTrueOrDefault(strings[18], true);
                    // The result needs the check flag on, equal numbers, and either equal values
                    // or an empty old value with value equal to strings[3] or strings[28].
                    // Example: both numbers unset (25 and 25), old value empty, value equal to
                    // strings[3]; this gives true, so no preferences are written.
                    boolean unchanged = checkEnabled && (number == oldNumber) &&
                            ( 
                                (oldValue.equals("") && (value.equals(strings[3]) || value.equals(strings[28]))) ||
                                (oldValue.equals(value)));
                    
                    settingsUpToDate = unchanged; 
                }
                
                if (!settingsUpToDate) {
                    PatchCfgUtil.setPreference(strings[8], value);
                    PatchCfgUtil.setPreference(strings[17], Integer.toString(number));                    

                    String firstOptional = 
                        props.getStringChecked(strings[29], false);
                    // A missing optional value removes the old property strings[11] instead of
                    // setting a preference from it.
                    if (null == firstOptional) {
                        PatchCfgUtil.removeProperty(strings[11]);

                        if (stopSentry) {
                            PatchCfgUtil.setPreference(strings[11], firstOptional);
                        }
                    }
                    else {
                        PatchCfgUtil.setPreference(strings[11], firstOptional);                        
                    }

                    String secondOptional = 
                        props.getStringChecked(strings[16], false);
                    if (null == secondOptional) {
                        PatchCfgUtil.removeProperty(strings[6]);

                        if (stopSentry) {
                            PatchCfgUtil.setPreference(strings[6], secondOptional);
                        }
                    }
                    else {
                        PatchCfgUtil.setPreference(strings[6], secondOptional);
                    }
                    
                    boolean flagSet = props.isTrueChecked(strings[10], false);
                    if (flagSet)
                    {
                    }                    

                }
            }
            
            // These removals run whether or not value was found, but only inside the strings[25]
            // branch.
            PatchCfgUtil.removeProperty(strings[24]);
            PatchCfgUtil.removeProperty(strings[7]);
            PatchCfgUtil.removeProperty(strings[29]);
            PatchCfgUtil.removeProperty(strings[16]);
            
            // strings[25] is read again just before its removal: true stores strings[2] and false
            // stores strings[26] in the new property strings[27].
            boolean firstEnabled = props.isTrueOrDefault(strings[25], true);        
            PatchCfgUtil.removeProperty(strings[25]);
            PatchCfgUtil
            .setProperty(strings[27], 
                    (firstEnabled ? strings[2] : strings[26]));
            
            // Same mapping for the second flag: strings[12] becomes property strings[0], holding
            // strings[2] or strings[26].
            boolean secondEnabled = props.isTrueOrDefault(strings[12], true);
            PatchCfgUtil.removeProperty(strings[12]);
            PatchCfgUtil
            .setProperty(strings[0], 
                    (secondEnabled ? strings[2] : strings[26]));                        
            
            PatchCfgUtil.removeProperty(strings[9]);
            PatchCfgUtil.removeProperty(strings[21]);
            PatchCfgUtil.removeProperty(strings[19]);
            PatchCfgUtil.removeProperty(strings[4]);     
        }
    }

private static char[] encodeChars(String _text){
char[] _chars = _text.toCharArray();
if (_chars.length < 2) {
_chars[0] = (char) (_chars[0] ^ 'o');
}

return _chars;
}

/**
 * XORs each character in place with the key picked by its index modulo 5, then interns the result.
 */
private static String decodeString(char[] _chars) {
int k = _chars.length;
char[] _buf = _chars;
for (int i = 0; i < k; i++) {
_buf[i] = 
(char) (_buf[i] ^ 
((i % 5 == 0)?4:
(i % 5 == 1 )?77:
(i % 5 == 2 )?89:
(i % 5 == 3)?29:111));
}

return (new String(_buf)).intern();
}
}
