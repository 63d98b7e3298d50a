/*
 * Persistent string map that accepts an entry only when its key and value are the same text,
 * storing just the value in each record. It reuses PersistentMap's lazy loading and change
 * tracking. It passes a NamedSource built from the given source name, and overrides createEntry,
 * which put calls after updating its in-memory value map.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.db.PersistentObject;

/**
 * A persistent map like PersistentMap whose keys and values must be
 * identical.
 */
public class EqualKeyMap extends PersistentMap{
	/**
	 * Message of the exception thrown when a key and value differ.
	 */
	private static String errorMessage = decodeString(xorChars(""));

public EqualKeyMap(String src, PersistentObject aContext){
	// Uses the package-level superclass constructor so that a NamedSource, rather than a
	// LabeledSource, backs the map.
	super(aContext, new NamedSource(src));
}
NamedRecord createEntry(String key, String value) throws Exception{
	// Comparison uses equals, so it is case-sensitive: ("a", "a") yields a record and ("a", "b")
	// throws.
	if(key.equals(value)) return new NamedRecord(value, context, backing);
	throw new Exception(errorMessage); 
}

    /**
     * For one-character input the single char is XORed with 49; longer input is returned
     * unchanged.
     */
    private static char[]  xorChars ( String text ) {
        char            chars[]   = text.toCharArray();
        
        if ( chars.length < 2 )
                        chars[ 0 ] = ( char ) ( chars[ 0 ] ^ 49 );
        
        return chars;
    }
    // XOR-decodes the characters with a repeating five-value key
    private static String  decodeString ( char chars[] ) {
        int             index    = 0;
        // Overwritten on each pass by the cycle 56, 78, 54, 126, 49 chosen by index mod 5.
        int             key     = chars . length;
int length= key; 
        while ( length > index ) { 
            switch ( index % 5 ) {
                case 0 : key = 56; break;
                case 1 : key = 78; break;
                case 2 : key = 54; break;
                case 3 : key = 126; break;
		default: key = 49;
            }
            chars[ index ] = ( char ) ( chars[ index ] ^ key );
            index++;
        }
return new String(chars).intern(); }
}
