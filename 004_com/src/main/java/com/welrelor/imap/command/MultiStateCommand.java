package com.welrelor.imap.command;

import com.welrelor.folders.ConnectionState;

/**Superclass for commands that run in the authenticated and
 * selected states.*/
abstract class MultiStateCommand extends ArgumentCommand
{
    public boolean accepts(ConnectionState state)
    {
        return state == ConnectionState.AUTHENTICATED ||
                state == ConnectionState.SELECTED;
    }
}
