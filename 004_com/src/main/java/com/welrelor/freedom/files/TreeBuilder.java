/*
 * DatumProvider that assembles a RootDatum from registered TreePopulators. setHandler adds each
 * populator both to an ordered vector, which getDatum uses for the full tree, and to a name map,
 * which getDatumFiltered uses for a chosen subset. A populator that throws an Exception is logged
 * and skipped, and the loop goes on to the next one. Under RuntimeContext.singlePass only the
 * first populator is tried. userSettings is static: LoginService.init sets it, and getUserSettings
 * returns it as stored.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.cache.DatumProvider;
import com.welrelor.freedom.cache.TreePopulator;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.CharUnpacker;
import com.welrelor.util.TypedProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class TreeBuilder implements DatumProvider {

    protected AccountService session;
    protected AbstractLogger runtime;
    TypedProperties settings;
    /**
     * Filled only by setHandler. A repeated name replaces the map entry, but the vector keeps both
     * populators, so getDatum runs each of them.
     */
    HashMap providers = new HashMap();
    Vector populators = new Vector();
    /**
     * Static and shared by every instance; LoginService.init overwrites it.
     */
    public static String userSettings = decode(toXorChars(""));
    private static String missingMessage = decode(toXorChars(""));

    public TreeBuilder(TypedProperties settings)
            throws Exception {
        this.settings = settings;
        session = ConnectionManager.getHandler();
        runtime = RuntimeContext.getLogger();
    }

    public Datum getDatumFiltered(UserAccount account, String[] names)
            throws Exception {
        boolean over = RuntimeContext.singlePass;
        // A null list falls back to the full tree from getDatum.
        if (names == null) {
            return getDatum(account);
        }
        Datum all = new RootDatum("");
        for (int i = 0; i < names.length; i++) {
            TreePopulator tp = (TreePopulator) providers.get(names[i]);
            // An unknown name aborts the whole call with FreedomException, unlike a populator
            // failure, which is only logged.
            if (tp == null) {
                throw new FreedomException(missingMessage);
            }

            try {
                Datum result = tp.populateTree(account);
                all.insert(result);
            } catch (Exception e) {
                RuntimeContext.getContext().getRegistry().logException(
                        0, e);
            }
            // singlePass stops after the first requested name, whether its populator succeeded or
            // threw.
            if (over) {
                break;
            }
        }
        return all;
    }

    public Datum getDatum(UserAccount account)
            throws Exception {
        boolean over = RuntimeContext.singlePass;
        Datum all = new RootDatum("");
        for (Iterator i = populators.iterator(); i.hasNext();) {
            Datum temp = null;
            TreePopulator tp = (TreePopulator) i.next();

            try {
                temp = tp.populateTree(account);
                // Null results are skipped, so a populator may contribute nothing.
                if (temp != null) {
                    all.insert(temp);
                }
            } catch (Exception e) {
                RuntimeContext.getContext().getRegistry().logException(
                        0, e);
            }
            // singlePass stops after the first populator in registration order, whether it
            // succeeded or threw.
            if (over) {
                break;
            }
        }
        return all;
    }

    public static String getUserSettings() {
        return userSettings;
    }

    public void setHandler(String name, TreePopulator tp)
            throws Exception {
        populators.addElement(tp);
        providers.put(name, tp);
    }

    /**
     * Called when an account is added. The trees are built anew by each getDatum from the
     * populators, so this keeps nothing that would need to be read again.
     */
    public void refresh() {
    }

    /**
     * Reads an integer setting that defaults to 0, and also returns 0 if the lookup throws.
     */
    public int getStatus() {
        try {
            return ConnectionManager.getSettings().getIntDefault(
                    CharUnpacker.unpack(5764607523053699426L), 0);
        } catch (Exception e) {
            return 0;
        }
    }

    // A single-character string gets an extra XOR pass before decoding.
    private static char[] toXorChars(String s) {
        char[] ac = s.toCharArray();
        if (ac.length < 2) {
            ac[0] ^= 0x5d;
        }
        return ac;
    }

    // Reverses the rotating XOR applied to the string constants.
    private static String decode(char[] ac) {
        char ac2[] = ac;
        int j = ac2.length;
        for (int i = 0; j > i; i++) {
            char c = ac2[i];
            int k;
            switch (i % 5) {
                // The key repeats every five characters: index 10 gives 10 % 5 = 0, so the key is
                // 29.
                case 0: // '\0'
                    k = 29;
                    break;

                case 1: // '\001'
                    k = 20;
                    break;

                case 2: // '\002'
                    k = 102;
                    break;

                case 3: // '\003'
                    k = 127;
                    break;

                default:
                    k = 93;
                    break;
            }
            ac2[i] = (char) (c ^ k);
        }

        return (new String(ac2)).intern();
    }

}
