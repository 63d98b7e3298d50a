package com.welrelor.imap.command;

import com.welrelor.folders.ConnectionState;

/**Superclass for commands requiring that the session is in the
 * selected state.*/
abstract class StateCommand extends ArgumentCommand
{
    public boolean accepts(ConnectionState state)
    {
        return state == ConnectionState.SELECTED;
    }
}
