/*
 * Builds three fixed, ordered lists of patch objects, each as a fresh Vector of newly constructed
 * instances: 32 from getEarlyPatches, 152 from getPatches and 6 from getLatePatches. Nothing is
 * cached between calls. Each call repeats every constructor in its list and hands back a Vector
 * that only the caller holds. The only static state the getters touch is in getPatches, which
 * reads ConfigFlags.changeCount and may write AbstractLogger.counter. Within each list the classes
 * are added in ascending order of their names. A caller that walks a returned Vector by index sees
 * them in exactly that order.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.patch.Patch20010813;
import com.welrelor.freedom.patch.Patch20010815;
import com.welrelor.freedom.patch.Patch20010821;
import com.welrelor.freedom.patch.Patch20010822;
import com.welrelor.freedom.patch.Patch20010823;
import com.welrelor.freedom.patch.Patch20010912;
import com.welrelor.freedom.patch.Patch20011119;
import com.welrelor.freedom.patch.Patch20011221;
import com.welrelor.freedom.patch.Patch20020107;
import com.welrelor.freedom.patch.Patch20020204;
import com.welrelor.freedom.patch.Patch20020204a;
import com.welrelor.freedom.patch.Patch20020318;
import com.welrelor.freedom.patch.Patch20020320;
import com.welrelor.freedom.patch.Patch20020413;
import com.welrelor.freedom.patch.Patch20020516;
import com.welrelor.freedom.patch.Patch20020516a;
import com.welrelor.freedom.patch.Patch20020516b;
import com.welrelor.freedom.patch.Patch20020518;
import com.welrelor.freedom.patch.Patch20020518a;
import com.welrelor.freedom.patch.Patch20020518b;
import com.welrelor.freedom.patch.Patch20020601;
import com.welrelor.freedom.patch.Patch20020601a;
import com.welrelor.freedom.patch.Patch20020606;
import com.welrelor.freedom.patch.Patch20020620;
import com.welrelor.freedom.patch.Patch20020801;
import com.welrelor.freedom.patch.Patch20020925;
import com.welrelor.freedom.patch.Patch20021026;
import com.welrelor.freedom.patch.Patch20021029;
import com.welrelor.freedom.patch.Patch20021029a;
import com.welrelor.freedom.patch.Patch20021029b;
import com.welrelor.freedom.patch.Patch20021104;
import com.welrelor.freedom.patch.Patch20021104a;
import com.welrelor.freedom.patch.Patch20021113;
import com.welrelor.freedom.patch.Patch20021202;
import com.welrelor.freedom.patch.Patch20030209;
import com.welrelor.freedom.patch.Patch20030224;
import com.welrelor.freedom.patch.Patch20030302;
import com.welrelor.freedom.patch.Patch20030304;
import com.welrelor.freedom.patch.Patch20030322;
import com.welrelor.freedom.patch.Patch20030405;
import com.welrelor.freedom.patch.Patch20030415;
import com.welrelor.freedom.patch.Patch20030426;
import com.welrelor.freedom.patch.Patch20030604;
import com.welrelor.freedom.patch.Patch20030604a;
import com.welrelor.freedom.patch.Patch20030605;
import com.welrelor.freedom.patch.Patch20030614;
import com.welrelor.freedom.patch.Patch20030617;
import com.welrelor.freedom.patch.Patch20030621;
import com.welrelor.freedom.patch.Patch20030917;
import com.welrelor.freedom.patch.Patch20030921;
import com.welrelor.freedom.patch.Patch20031004;
import com.welrelor.freedom.patch.Patch20031004b;
import com.welrelor.freedom.patch.Patch20031005;
import com.welrelor.freedom.patch.Patch20031031;
import com.welrelor.freedom.patch.Patch20031122;
import com.welrelor.freedom.patch.Patch20031122a;
import com.welrelor.freedom.patch.Patch20031129;
import com.welrelor.freedom.patch.Patch20031130;
import com.welrelor.freedom.patch.Patch20031223a;
import com.welrelor.freedom.patch.Patch20031229;
import com.welrelor.freedom.patch.Patch20031229a;
import com.welrelor.freedom.patch.Patch20031229b;
import com.welrelor.freedom.patch.Patch20031231;
import com.welrelor.freedom.patch.Patch20040102;
import com.welrelor.freedom.patch.Patch20040108;
import com.welrelor.freedom.patch.Patch20040108a;
import com.welrelor.freedom.patch.Patch20040108b;
import com.welrelor.freedom.patch.Patch20040113;
import com.welrelor.freedom.patch.Patch20040113a;
import com.welrelor.freedom.patch.Patch20040115;
import com.welrelor.freedom.patch.Patch20040116;
import com.welrelor.freedom.patch.Patch20040123;
import com.welrelor.freedom.patch.Patch20040124;
import com.welrelor.freedom.patch.Patch20040129;
import com.welrelor.freedom.patch.Patch20040202;
import com.welrelor.freedom.patch.Patch20040202a;
import com.welrelor.freedom.patch.Patch20040209;
import com.welrelor.freedom.patch.Patch20040216;
import com.welrelor.freedom.patch.Patch20040226;
import com.welrelor.freedom.patch.Patch20040226a;
import com.welrelor.freedom.patch.Patch20040315c;
import com.welrelor.freedom.patch.Patch20040323b;
import com.welrelor.freedom.patch.Patch20040323c;
import com.welrelor.freedom.patch.Patch20040326g;
import com.welrelor.freedom.patch.Patch20040326h;
import com.welrelor.freedom.patch.Patch20040326i;
import com.welrelor.freedom.patch.Patch20040331;
import com.welrelor.freedom.patch.Patch20040331a;
import com.welrelor.freedom.patch.Patch20040401;
import com.welrelor.freedom.patch.Patch20040405;
import com.welrelor.freedom.patch.Patch20040407;
import com.welrelor.freedom.patch.Patch20040408;
import com.welrelor.freedom.patch.Patch20040412;
import com.welrelor.freedom.patch.Patch20040413;
import com.welrelor.freedom.patch.Patch20040522;
import com.welrelor.freedom.patch.Patch20040527;
import com.welrelor.freedom.patch.Patch20040527a;
import com.welrelor.freedom.patch.Patch20040528;
import com.welrelor.freedom.patch.Patch20040606;
import com.welrelor.freedom.patch.Patch20040607;
import com.welrelor.freedom.patch.Patch20040614;
import com.welrelor.freedom.patch.Patch20040614a;
import com.welrelor.freedom.patch.Patch20040614b;
import com.welrelor.freedom.patch.Patch20040616;
import com.welrelor.freedom.patch.Patch20040620;
import com.welrelor.freedom.patch.Patch20040624;
import com.welrelor.freedom.patch.Patch20040629;
import com.welrelor.freedom.patch.Patch20040629a;
import com.welrelor.freedom.patch.Patch20040702;
import com.welrelor.freedom.patch.Patch20040705;
import com.welrelor.freedom.patch.Patch20040709;
import com.welrelor.freedom.patch.Patch20040709a;
import com.welrelor.freedom.patch.Patch20040815a;
import com.welrelor.freedom.patch.Patch20040816;
import com.welrelor.freedom.patch.Patch20040818;
import com.welrelor.freedom.patch.Patch20040818a;
import com.welrelor.freedom.patch.Patch20040820;
import com.welrelor.freedom.patch.Patch20040821;
import com.welrelor.freedom.patch.Patch20040823;
import com.welrelor.freedom.patch.Patch20040827;
import com.welrelor.freedom.patch.Patch20040829;
import com.welrelor.freedom.patch.Patch20040831;
import com.welrelor.freedom.patch.Patch20040831a;
import com.welrelor.freedom.patch.Patch20040912;
import com.welrelor.freedom.patch.Patch20040912a;
import com.welrelor.freedom.patch.Patch20040912b;
import com.welrelor.freedom.patch.Patch20040912c;
import com.welrelor.freedom.patch.Patch20040912d;
import com.welrelor.freedom.patch.Patch20040914;
import com.welrelor.freedom.patch.Patch20040914a;
import com.welrelor.freedom.patch.Patch20040914b;
import com.welrelor.freedom.patch.Patch20040914c;
import com.welrelor.freedom.patch.Patch20040920;
import com.welrelor.freedom.patch.Patch20040920a;
import com.welrelor.freedom.patch.Patch20040924;
import com.welrelor.freedom.patch.Patch20040927;
import com.welrelor.freedom.patch.Patch20041109;
import com.welrelor.freedom.patch.Patch20050123;
import com.welrelor.freedom.patch.Patch20050125;
import com.welrelor.freedom.patch.Patch20050214;
import com.welrelor.freedom.patch.Patch20050512;
import com.welrelor.freedom.patch.Patch20050512a;
import com.welrelor.freedom.patch.Patch20050516;
import com.welrelor.freedom.patch.Patch20050524;
import com.welrelor.freedom.patch.Patch20050524a;
import com.welrelor.freedom.patch.Patch20050807a;
import com.welrelor.freedom.patch.Patch20050808;
import com.welrelor.freedom.patch.Patch20050818;
import com.welrelor.freedom.patch.Patch20050829;
import com.welrelor.freedom.patch.Patch20050829a;
import com.welrelor.freedom.patch.Patch20050906;
import com.welrelor.freedom.patch.Patch20050919;
import com.welrelor.freedom.patch.Patch20050921;
import com.welrelor.freedom.patch.Patch20050927;
import com.welrelor.freedom.patch.Patch20051003;
import com.welrelor.freedom.patch.Patch20051006;
import com.welrelor.freedom.patch.Patch20051006b;
import com.welrelor.freedom.patch.Patch20051006c;
import com.welrelor.freedom.patch.Patch20051014;
import com.welrelor.freedom.patch.Patch20051025;
import com.welrelor.freedom.patch.Patch20051025a;
import com.welrelor.freedom.patch.Patch20051025b;
import com.welrelor.freedom.patch.Patch20051025c;
import com.welrelor.freedom.patch.Patch20051026;
import com.welrelor.freedom.patch.Patch20051108;
import com.welrelor.freedom.patch.Patch20051129;
import com.welrelor.freedom.patch.Patch20051129a;
import com.welrelor.freedom.patch.Patch20051202;
import com.welrelor.freedom.patch.Patch20051205;
import com.welrelor.freedom.patch.Patch20051205a;
import com.welrelor.freedom.patch.Patch20060114;
import com.welrelor.freedom.patch.Patch20060118;
import com.welrelor.freedom.patch.Patch20060131;
import com.welrelor.freedom.patch.Patch20060202;
import com.welrelor.freedom.patch.Patch20060209;
import com.welrelor.freedom.patch.Patch20060303;
import com.welrelor.freedom.patch.Patch20060313b;
import com.welrelor.freedom.patch.Patch20060320;
import com.welrelor.freedom.patch.Patch20060320a;
import com.welrelor.freedom.patch.Patch20060323;
import com.welrelor.freedom.patch.Patch20060324;
import com.welrelor.freedom.patch.Patch20060327;
import com.welrelor.freedom.patch.Patch20060328;
import com.welrelor.freedom.patch.Patch20060418;
import com.welrelor.freedom.patch.Patch20060428;
import com.welrelor.freedom.patch.Patch20060502;
import com.welrelor.freedom.patch.Patch20060531;
import com.welrelor.freedom.patch.Patch20060605;
import com.welrelor.freedom.patch.Patch20060605a;
import com.welrelor.freedom.patch.Patch20060607;
import com.welrelor.util.AbstractLogger;

import java.util.Vector;

/**
 * Every member is static, so callers reach the masks and the three getters through the class name
 * and never need an instance.
 */
public class PatchRegistry
{
    /**
     * Each FLAG value sets one distinct bit of a long, bits 0 to 4, so several can be combined
     * with OR and tested with AND. For example FLAG_1 | FLAG_8 is 9, and 9 & FLAG_8 is nonzero
     * while 9 & FLAG_2 is zero.
     */
    public static final long FLAG_1 = 1L;
    public static final long FLAG_2 = 2L;
    /**
     * Being single bits, no FLAG value equals the sum of two others. OR and plus therefore give
     * the same result when distinct flags are combined, but adding the same flag twice does not:
     * FLAG_4 + FLAG_4 is 8, which reads as FLAG_8.
     */
    public static final long FLAG_4 = 4L;
    public static final long FLAG_8 = 8L;
    /**
     * FLAG_16 is the highest of the five bits, and all five ORed together give 31. A mask above 31
     * therefore carries at least one bit that none of these constants names.
     */
    public static final long FLAG_16 = 16L;

    /**
     * Builds the early list of 32 patches on every call, with nothing memoized. Two calls give two
     * different Vector objects holding different instances, and changing one list leaves the other
     * and any later call untouched. Unlike getPatches it reads and writes no static state, and
     * unlike getLatePatches it declares no checked exception.
     */
    public static java.util.Vector getEarlyPatches()
    {
        // Vector starts at its default capacity and grows as elements are appended. The list stays
        // local to this method until it is returned.
        Vector vector = new Vector();
        // addElement appends, so the index of each patch equals its place in this sequence: this
        // one is index 0, and the last one added below is index 31.
        vector.addElement(new Patch20010813());
        vector.addElement(new Patch20010815());
        vector.addElement(new Patch20010821());
        vector.addElement(new Patch20010822());
        vector.addElement(new Patch20010823());
        vector.addElement(new Patch20010912());
        vector.addElement(new Patch20011119());
        vector.addElement(new Patch20011221());
        vector.addElement(new Patch20020107());
        vector.addElement(new Patch20020204());
        vector.addElement(new Patch20020204a());
        vector.addElement(new Patch20020318());
        vector.addElement(new Patch20020320());
        // The early list is not contiguous in name order with the main list. Entries here sit
        // between names that getPatches adds, so the two lists interleave by name rather than one
        // following the other.
        vector.addElement(new Patch20021113());
        vector.addElement(new Patch20021202());
        vector.addElement(new Patch20030415());
        vector.addElement(new Patch20030605());
        vector.addElement(new Patch20030614());
        vector.addElement(new Patch20031004b());
        vector.addElement(new Patch20031005());
        vector.addElement(new Patch20031229a());
        vector.addElement(new Patch20040116());
        vector.addElement(new Patch20040202());
        vector.addElement(new Patch20040216());
        vector.addElement(new Patch20040407());
        vector.addElement(new Patch20040413());
        vector.addElement(new Patch20040527());
        vector.addElement(new Patch20040607());
        vector.addElement(new Patch20040815a());
        vector.addElement(new Patch20050927());
        vector.addElement(new Patch20051026());
        // Last early entry, at index 31. Inserting a patch anywhere above shifts the index of
        // every later entry by one, which matters to any caller that reads by position.
        vector.addElement(new Patch20060418());
        // The raw Vector type is returned, so elementAt and the other element accessors give back
        // Object, and callers must cast each element to the patch type they expect.
        return vector;
    }

    /**
     * Returns the main list of 152 patches in the order they are added. Unlike the other getters,
     * this one has a side effect. When ConfigFlags.changeCount is nonzero, it raises
     * AbstractLogger.counter by one per call, after the list has been built.
     */
    public static java.util.Vector getPatches()
    {
        // The flag is read once, before any patch is built. The later decision to bump the counter
        // uses this snapshot even if ConfigFlags.changeCount changes while the 152 constructors
        // run.
        int changeCount = ConfigFlags.changeCount;
        // A fresh Vector is built per call, as in the other getters. The counter step below
        // neither reads nor changes its contents or size.
        Vector vector = new Vector();
        // First of 152 entries, at index 0. The list runs on in ascending name order to index 151
        // at the end.
        vector.addElement(new Patch20020413());
        vector.addElement(new Patch20020516());
        vector.addElement(new Patch20020516a());
        vector.addElement(new Patch20020516b());
        vector.addElement(new Patch20020518());
        vector.addElement(new Patch20020518a());
        vector.addElement(new Patch20020518b());
        vector.addElement(new Patch20020601());
        vector.addElement(new Patch20020601a());
        vector.addElement(new Patch20020606());
        vector.addElement(new Patch20020620());
        vector.addElement(new Patch20020801());
        vector.addElement(new Patch20020925());
        vector.addElement(new Patch20021026());
        vector.addElement(new Patch20021029());
        vector.addElement(new Patch20021029a());
        vector.addElement(new Patch20021029b());
        vector.addElement(new Patch20021104());
        vector.addElement(new Patch20021104a());
        vector.addElement(new Patch20030209());
        vector.addElement(new Patch20030224());
        vector.addElement(new Patch20030302());
        vector.addElement(new Patch20030304());
        vector.addElement(new Patch20030322());
        vector.addElement(new Patch20030405());
        vector.addElement(new Patch20030426());
        vector.addElement(new Patch20030604());
        vector.addElement(new Patch20030604a());
        vector.addElement(new Patch20030617());
        vector.addElement(new Patch20030917());
        vector.addElement(new Patch20030921());
        vector.addElement(new Patch20031004());
        vector.addElement(new Patch20031031());
        vector.addElement(new Patch20031122());
        vector.addElement(new Patch20031122a());
        vector.addElement(new Patch20031129());
        vector.addElement(new Patch20031130());
        vector.addElement(new Patch20031223a());
        vector.addElement(new Patch20031229());
        vector.addElement(new Patch20031229b());
        vector.addElement(new Patch20031231());
        vector.addElement(new Patch20040102());
        vector.addElement(new Patch20040108());
        vector.addElement(new Patch20040108a());
        vector.addElement(new Patch20040108b());
        vector.addElement(new Patch20040113());
        vector.addElement(new Patch20040113a());
        vector.addElement(new Patch20040115());
        vector.addElement(new Patch20040123());
        vector.addElement(new Patch20040124());
        vector.addElement(new Patch20040129());
        vector.addElement(new Patch20040202a());
        vector.addElement(new Patch20040209());
        vector.addElement(new Patch20040226());
        vector.addElement(new Patch20040226a());
        vector.addElement(new Patch20040315c());
        vector.addElement(new Patch20040323b());
        vector.addElement(new Patch20040323c());
        vector.addElement(new Patch20040326g());
        vector.addElement(new Patch20040326h());
        vector.addElement(new Patch20040326i());
        vector.addElement(new Patch20040331());
        vector.addElement(new Patch20040331a());
        vector.addElement(new Patch20040401());
        vector.addElement(new Patch20040405());
        vector.addElement(new Patch20040408());
        vector.addElement(new Patch20040412());
        vector.addElement(new Patch20040522());
        vector.addElement(new Patch20040528());
        vector.addElement(new Patch20040606());
        vector.addElement(new Patch20040614());
        vector.addElement(new Patch20040614a());
        vector.addElement(new Patch20040614b());
        vector.addElement(new Patch20040616());
        vector.addElement(new Patch20040624());
        vector.addElement(new Patch20040629());
        vector.addElement(new Patch20040629a());
        vector.addElement(new Patch20040702());
        vector.addElement(new Patch20040705());
        vector.addElement(new Patch20040709());
        vector.addElement(new Patch20040709a());
        vector.addElement(new Patch20040816());
        vector.addElement(new Patch20040818());
        vector.addElement(new Patch20040818a());
        vector.addElement(new Patch20040820());
        vector.addElement(new Patch20040821());
        vector.addElement(new Patch20040823());
        vector.addElement(new Patch20040827());
        vector.addElement(new Patch20040829());
        vector.addElement(new Patch20040831());
        vector.addElement(new Patch20040831a());
        vector.addElement(new Patch20040912());
        vector.addElement(new Patch20040912a());
        vector.addElement(new Patch20040912b());
        vector.addElement(new Patch20040912c());
        vector.addElement(new Patch20040912d());
        vector.addElement(new Patch20040914());
        vector.addElement(new Patch20040914a());
        vector.addElement(new Patch20040914b());
        vector.addElement(new Patch20040914c());
        vector.addElement(new Patch20040920());
        vector.addElement(new Patch20040920a());
        vector.addElement(new Patch20040924());
        vector.addElement(new Patch20040927());
        vector.addElement(new Patch20041109());
        vector.addElement(new Patch20050125());
        vector.addElement(new Patch20050512());
        vector.addElement(new Patch20050512a());
        vector.addElement(new Patch20050516());
        vector.addElement(new Patch20050524());
        vector.addElement(new Patch20050524a());
        vector.addElement(new Patch20050807a());
        vector.addElement(new Patch20050808());
        vector.addElement(new Patch20050818());
        vector.addElement(new Patch20050829());
        vector.addElement(new Patch20050829a());
        vector.addElement(new Patch20050906());
        vector.addElement(new Patch20050919());
        vector.addElement(new Patch20050921());
        vector.addElement(new Patch20051003());
        vector.addElement(new Patch20051006());
        vector.addElement(new Patch20051006b());
        vector.addElement(new Patch20051006c());
        vector.addElement(new Patch20051014());
        vector.addElement(new Patch20051025());
        vector.addElement(new Patch20051025a());
        vector.addElement(new Patch20051025b());
        vector.addElement(new Patch20051025c());
        vector.addElement(new Patch20051108());
        vector.addElement(new Patch20051129());
        vector.addElement(new Patch20051129a());
        vector.addElement(new Patch20051202());
        vector.addElement(new Patch20051205());
        vector.addElement(new Patch20051205a());
        vector.addElement(new Patch20060114());
        vector.addElement(new Patch20060118());
        vector.addElement(new Patch20060131());
        vector.addElement(new Patch20060202());
        vector.addElement(new Patch20060209());
        vector.addElement(new Patch20060303());
        vector.addElement(new Patch20060313b());
        vector.addElement(new Patch20060320());
        vector.addElement(new Patch20060320a());
        vector.addElement(new Patch20060323());
        vector.addElement(new Patch20060324());
        vector.addElement(new Patch20060327());
        vector.addElement(new Patch20060328());
        vector.addElement(new Patch20060428());
        vector.addElement(new Patch20060502());
        vector.addElement(new Patch20060531());
        vector.addElement(new Patch20060605a());
        // Index 151, the final entry. Every patch constructor above runs before the counter step,
        // so if one of them throws, the exception leaves the method with AbstractLogger.counter
        // unchanged and no Vector returned.
        vector.addElement(new Patch20060607());
        // bump the shared counter when the config value is set
        if (changeCount != 0) {
            // Example: with changeCount at 3 and the counter at 10, one call leaves the counter at
            // 11 and a second call leaves it at 12. The amount added is always 1, not changeCount.
            // A negative changeCount such as -1 is also nonzero and bumps the counter, while 0
            // leaves it at 10.
            int counter = AbstractLogger.counter;
            // The increment works on a local copy using int arithmetic. If the counter holds
            // Integer.MAX_VALUE, it wraps to Integer.MIN_VALUE instead of failing.
            counter++;
            // The result is written back to the static field, so every reader of
            // AbstractLogger.counter sees the new value, not just this method.
            AbstractLogger.counter = counter;
        }
        // The same 152-entry list is returned whether or not the counter was bumped. changeCount
        // affects only the side effect, never the contents or order.
        return vector;
    }

    /**
     * Returns the late list of 6 patches in the order they are added. The throws Exception clause
     * means every caller must catch or declare Exception, which the other two getters do not
     * require.
     */
    public static java.util.Vector getLatePatches() throws Exception
    {
        // Builds a fresh Vector of 6 entries, at indexes 0 to 5. Like getEarlyPatches, it reads
        // and writes no static state.
        Vector vector = new Vector();
        // Index 0 of the late list. Its name sorts before several entries of the main list, so
        // this list, like the early one, is not simply a continuation of getPatches by name.
        vector.addElement(new Patch20030621());
        vector.addElement(new Patch20040527a());
        vector.addElement(new Patch20040620());
        vector.addElement(new Patch20050123());
        vector.addElement(new Patch20050214());
        // Index 5, the last late entry. The three getters together return 32 + 152 + 6 = 190 patch
        // objects per full set of calls, and each call builds its own instances.
        vector.addElement(new Patch20060605());
        return vector;
    }

}
