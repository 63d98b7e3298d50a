package com.welrelor.freedom.sql;

/** The control-flow counter of this package's maps: PersistentMap steps it while TNode.active is set, and reads it as its loop guard. */
class Flags {
	static int state;
}
