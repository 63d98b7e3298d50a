/*
 * Mutable package-private holder of parse state: an entry list, four maps, a label and flags. The
 * constructor leaves the maps and the label null, sets visible to true and the other flags to
 * false; entries stays null.
 */
package com.welrelor.freedom.account;

import java.util.ArrayList;
import java.util.HashMap;

class ParseState{
    ArrayList entries;
    boolean hasChildren;
    boolean visible;
    boolean dirty;

    String label;
    HashMap attributes;
    HashMap cache;
    HashMap index;
    HashMap lookup;

    boolean locked=false;
    ParseState(){
        this.lookup   =null;
        this.index    =null;
        this.cache    =null;
        this.attributes=null;
        this.label    =null;
        this.dirty    =false;
        this.visible  =true;
        this.hasChildren=false;
    }
}
