package com.welrelor.freedom.service;

import com.welrelor.freedom.api.NewUserSetup;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.UserKey;

/**
 *  TipService maintains a counter for each user. The counter is stored as a user
 * property. The size of the range of tip numbers to cycle through during normal
 * page and administrator interface rendering is specified by tipLimit and
 * adminTipLimit respectively. Each time getNextTipNumber or
 * getNextAdminTipNumber is called the current counter is returned and the
 * stored counter is incremented. If the incremented counter is greater than or
 * equal to the limit then it is reset to zero.
 */
public class TipService implements Service {

    public final static String serviceName = unscramble( toScrambled( "" ) );


    ServerContext host;


    private int tipLimit, adminTipLimit;


    public String getServiceName() {
        return serviceName;
    }


    public void init( ServerContext host ) throws Exception {

        this.host = host;

        host.registerHandler( serviceName, this );

        tipLimit = NewUserSetup.getMajorVersion();
        tipLimit = host.getTypedProperties().getInt( strings[ 4 ], tipLimit );
        adminTipLimit = NewUserSetup.getMinorVersion();
        adminTipLimit = host.getTypedProperties().getInt( strings[ 5 ], adminTipLimit );
    }


    public void destroy() throws Exception {}


    public int getNextTipNumber( UserKey userKey ) throws Exception {
        return allocateTipNumber( userKey, strings[ 6 ], tipLimit );
    }


    public int getNextAdminTipNumber( UserKey userKey ) throws Exception {
        return allocateTipNumber( userKey, strings[ 7 ], adminTipLimit );
    }


    /**
     *  Allocates a tip number by incrementing the user's property counter.
     *
     *@param  userKey        The user to allocate the tip to.
     *@param  vType          name of the tip counter property
     *@param  readVarLimit   The maximum number of tips to cycle through.
     *@return                the counter value before it was incremented
     */
    private int allocateTipNumber( UserKey userKey, String vType, int readVarLimit ) throws Exception {

        String tipStr = ( String ) host.invokeWithThreeArgs( strings[ 0 ], strings[ 1 ],
                userKey, strings[ 3 ], vType );

        if ( tipStr == null )
            tipStr = "";

        int tipId = Integer.parseInt( tipStr );

        // Increment the Tip number property for this user
        int nextTipId = tipId + 1;

        if ( nextTipId >= readVarLimit )
            nextTipId = 0;

        tipStr = Integer.toString( nextTipId );

        host.invokeWithFourArgs( strings[ 0 ], strings[ 2 ], userKey, strings[ 3 ], vType, tipStr );

        return tipId;
    }


    private static String unscramble( char[] array ) {

        int mask;

        for ( int i = 0, max = array.length; i < max; ++i ) {

            switch ( i % 5 ) {

                case 0:
                    mask = 76;
                    break;

                case 1:
                    mask = 8;
                    break;

                case 2:
                    mask = 99;
                    break;

                case 3:
                    mask = 9;
                    break;

                default:
                    mask = 25;
                    break;
            }

            array[ i ] = ( char ) ( array[ i ] ^ mask );
        }

        return ( new String( array ) ).intern();
    }


    private static char[] toScrambled( String input ) {

        char[] array = input.toCharArray();

        if ( array.length < 2 ) {

            array[ 0 ] = ( char ) ( array[ 0 ] ^ 25 );
        }

        return array;
    }


    private static String[] strings;

    static {

        strings = new String[]
                {
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ) };
    }
}
