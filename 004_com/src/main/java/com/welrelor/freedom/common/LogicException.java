package com.welrelor.freedom.common;

/**
 * A code logic error occurred. In other words, an assumption or constraint set by the previous person to work on the
 * code has been violated. This is here to highlight the fact that the code needs to be fixed - as it signifies an
 * exception that is not `inevitable' in its very nature. There's just something wrong with the logic or an assumption
 * that wasn't met.
 */
public class LogicException extends FreedomException
{

    public LogicException(String logMsg)
    {
        super(logMsg);
    }

    public LogicException(String logMsg, Object[] args)
    {
        super(logMsg, args);
    }
}
