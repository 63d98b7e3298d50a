/*
 * Builds the server's patch lists. Two package-private static methods each return a new Vector of
 * freshly constructed patch objects: one holds the larger newer set, the other the older set.
 * ServerBootstrap reads them through getOldPatches and getRecentPatches, and getRecentPatches
 * appends one more patch to the newer list. readVersion creates an instance of this class only to
 * reach its classpath resources. No patch class appears in both lists, and each list is written in
 * ascending order of class name, which is also the order the Vector hands back to its caller.
 */
package com.welrelor.freedom.api;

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

import java.util.Vector;

/**
 * Holds no state. ServerBootstrap.readVersion creates a default-constructed instance only for its
 * Class, so the class must keep an accessible no-argument constructor.
 */
public class PatchRegistry {
	public static final long MODE_BASIC = 1;
	public static final long MODE_EXTENDED = 2;
    
	/**
	 * Package-private, so only classes of this package, such as ServerBootstrap, can call it.
	 * Every call allocates a new Vector and new patch instances. A caller may therefore append to
	 * the result, as getRecentPatches does, without changing what the next caller gets. The result
	 * holds 55 patches.
	 */
	static Vector getNewerPatches() {
		Vector result = new Vector();
		// Insertion order is the returned order, so a new patch goes where it keeps the names
		// ascending. Adding it here rather than in getOlderPatches decides which ServerBootstrap
		// getter exposes it.
		result.addElement(new Patch20020413());
		result.addElement(new Patch20020516());
		result.addElement(new Patch20020516a());
		result.addElement(new Patch20020516b());
		result.addElement(new Patch20020518());
		result.addElement(new Patch20020518a());
		result.addElement(new Patch20020518b());
		result.addElement(new Patch20020601());
		result.addElement(new Patch20020601a());
		result.addElement(new Patch20020606());
		result.addElement(new Patch20020620());
		result.addElement(new Patch20020801());
		result.addElement(new Patch20020925());
		result.addElement(new Patch20021026());
		result.addElement(new Patch20021029());
		result.addElement(new Patch20021029a());
		result.addElement(new Patch20021029b());
		result.addElement(new Patch20021104());
		result.addElement(new Patch20021104a());
		result.addElement(new Patch20030209());
		result.addElement(new Patch20030224());
		result.addElement(new Patch20030302());
		result.addElement(new Patch20030304());
		result.addElement(new Patch20030322());
		result.addElement(new Patch20030405());
		result.addElement(new Patch20030426());
		result.addElement(new Patch20030604());
		result.addElement(new Patch20030604a());
		result.addElement(new Patch20030617());
		result.addElement(new Patch20030917());
		result.addElement(new Patch20030921());
		result.addElement(new Patch20031004());
		result.addElement(new Patch20031031());
		result.addElement(new Patch20031122());
		result.addElement(new Patch20031122a());
		result.addElement(new Patch20031129());
		result.addElement(new Patch20031130());
		
		result.addElement(new Patch20031223a());
		result.addElement(new Patch20031229());
		result.addElement(new Patch20031229b());
		result.addElement(new Patch20031231());
		result.addElement(new Patch20040102());
		result.addElement(new Patch20040108());
		result.addElement(new Patch20040108a());
		result.addElement(new Patch20040108b());
		result.addElement(new Patch20040113());
		result.addElement(new Patch20040113a());
		result.addElement(new Patch20040115());
		result.addElement(new Patch20040123());
		result.addElement(new Patch20040124());
		result.addElement(new Patch20040129());
		result.addElement(new Patch20040202a());
		result.addElement(new Patch20040209());
		result.addElement(new Patch20040226());
		result.addElement(new Patch20040226a());
		// The Vector is raw, so callers get Object elements and must cast each one themselves.
		return result;
	}

	/**
	 * Same contract as getNewerPatches: package-private, a fresh Vector of fresh instances on each
	 * call, 24 entries, none shared with the newer list. getOldPatches returns it unchanged.
	 */
	static Vector getOlderPatches() {
		Vector result = new Vector();
		// Several names here sort between names of the newer list. Which list a patch belongs to
		// therefore cannot be derived from its name; it is fixed only by the method that adds it.
		result.addElement(new Patch20010813());
		result.addElement(new Patch20010815());
		result.addElement(new Patch20010821());
		result.addElement(new Patch20010822());
		result.addElement(new Patch20010823());
		result.addElement(new Patch20010912());
		result.addElement(new Patch20011119());
		result.addElement(new Patch20011221());
		result.addElement(new Patch20020107());
		result.addElement(new Patch20020204());
		result.addElement(new Patch20020204a());
		result.addElement(new Patch20020318());
		result.addElement(new Patch20020320());
		result.addElement(new Patch20021113());
		result.addElement(new Patch20021202());
		result.addElement(new Patch20030415());
		result.addElement(new Patch20030605());
		result.addElement(new Patch20030614());
		result.addElement(new Patch20031004b());
		result.addElement(new Patch20031005());
		result.addElement(new Patch20031229a());
		result.addElement(new Patch20040116());
		result.addElement(new Patch20040202());
		result.addElement(new Patch20040216());
		// No reference to the list is kept here, so changes a caller makes to it stay with that
		// caller.
		return result;
	}
}
