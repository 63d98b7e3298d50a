/*
 * Decides whether an address maps back to an expected host. matches turns the address into its
 * reversed form and appends the dns suffix. It then looks up addresses for that name with type 32
 * and compares the text form of each with host. On a hit it stores the joined lookupPairs output
 * for the same name in result, which getResult returns. A parse or lookup failure makes matches
 * return false instead of throwing.
 */
package com.tortezo;

import java.util.ArrayList;

/** Checks whether a reverse lookup of an address yields the expected host,
and collects the description records of a match. **/

public class RecordLookup
{
    /**
     * Expected host text compared in matches; matchesOnHost overwrites it, and the new value stays
     * for later matches calls.
     */
    private String host = decodeString( toKeyChars("") );
    private IpAddress server;
    /**
     * Reset only when a match is found, so after a failed match getResult still returns the text
     * of the previous match.
     */
    private String result = "";


    public boolean matchesOnHost( String ip, String dns, String host )
            throws Exception
    {
        this.host = host;
        return matches( ip, dns );
    }

    /**
     * Any exception from parsing ip or from the lookup ends in false; the first address whose text
     * equals host ends the scan.
     */
    public boolean matches( String ip, String dns )
    {
        boolean guard = LdapQuery.loopGuard;
        try { server = IpAddress.fromString( ip ); }
        catch ( Exception e ) { return false; }  // not an ip-address 

        String dom = server.getReverse() + "" + dns;
        ArrayList addrs;
        try
        {
            addrs = LdapQuery.lookupValues( dom, 32 );
        }
        catch ( Exception e ) { return false; }
        for ( int i = 0; i < addrs.size(); )
        {
            if ( ( (IpAddress) addrs.get( i ) ).toAddressString().equals( host ) )
            { collectResult( dom ); return true; }
            i += 1;
            if ( guard ) break;
        }
        return false;
    }


    /**
     * Clears result first; lookup errors are ignored, so a failure leaves result empty or partly
     * built.
     */
    private void collectResult( String ip )
    {
        boolean guard = LdapQuery.loopGuard;
        result = "";
        try
        {
            ArrayList p = LdapQuery.lookupPairs( ip );
            for ( int i = 0; i < p.size(); )
            {
                AttributeValues a = (AttributeValues) p.get( i );
                result += a.toString();
                i += 1;
                if ( guard ) break;
            }
        }
        catch ( Exception e ) { } // IGNORE 
    }


    public String getResult() { return result; }

    /**
     * Returns the chars of s and XORs the first char with 0x39 only when it is the sole char.
     */
    private static char[] toKeyChars( String s )
    {
        char[] k = s.toCharArray();
        if ( k.length < 2 ) k[0] ^= 0x39;
        return k;
    }

    // undoes the XOR masking of the string constants
    private static String decodeString( char[] k )
    {
        // Works in place on k, XORing each char with a key picked by its index modulo 5, then
        // interns the result.
        char[] t = k;
        for ( int i = 0, len = t.length; len > i; i++ ) {
            int key;
            switch ( i % 5 ) {
                case 0: key = 42; break;
                case 1: key = 108; break;
                case 2: key = 85; break;
                case 3: key = 53; break;
                default: key = 57; break;
            }
            t[ i ] = (char) ( t[ i ] ^ key );
        }
        return ( new String( t ).intern() );
    }

}
