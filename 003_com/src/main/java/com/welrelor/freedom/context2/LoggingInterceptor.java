/*
 * Wraps each call on a cglib proxy. When level 2 logging is on, it reports the call and its result
 * through the servlet. It runs the superclass method and sends any thrown error through the
 * context's error processing before rethrowing. After a successful call, if the database state
 * read at entry was 0, it resumes the queue, and a failure there stops the queue and propagates.
 * `logEnabled` is read once at construction, and `SettingsListener` resets it after each settings
 * change.
 */
package com.welrelor.freedom.context2;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.freedom.share.AbstractShare;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class LoggingInterceptor
    implements MethodInterceptor
{
    private FreedomServlet context;
    private FreedomContext service;
    /**
     * Package-visible so that `SettingsListener.propertiesUpdated` can switch logging on or off
     * without rebuilding the interceptor.
     */
    boolean logEnabled;

    LoggingInterceptor(FreedomServlet freedomservlet)
    {
        logEnabled = Log.isLevelEnabled(2);
        context = freedomservlet;
        // The registered service must be a `FreedomContext`, or this cast throws, so
        // `RuntimeState.setService` has to run before construction.
        service = (FreedomContext)RuntimeState.getService();
    }

    public Object intercept(Object target, Method method, Object args[], MethodProxy methodproxy)
        throws Throwable
    {
        int interruptFlag = RuntimeState.interruptFlag;
        // Captured before the call, so the error handling and the queue resume both act on the
        // state as it was at entry.
        int state = DatabaseManager.getState();
        String className = null;
        String methodName = null;
        if(logEnabled)
        {
            className = target.getClass().getName();
            methodName = method.getName();
            context.logInvocation(className, methodName, args);
        }
        Object result = null;
        try
        {
            result = methodproxy.invokeSuper(target, args);
        }
        catch(Throwable throwable)
        {
            // Unwraps nested reflection wrappers down to the real cause, so an
            // `InvocationTargetException` around another one around an `IOException` yields the
            // `IOException`; a nonzero `interruptFlag` stops after one level.
            while(throwable instanceof InvocationTargetException)
            {
                throwable = ((InvocationTargetException)throwable).getTargetException();
                if(interruptFlag != 0)
                    break;
            }

            Throwable error = null;
            try
            {
                // The flag passed is true only when the entry state was 0; if processing throws or
                // returns null, the caller still gets a generic `FreedomInternalServerException`.
                error = (Throwable)service.processError(throwable, state == 0);
            }
            catch(Throwable throwable1)
            {
                AbstractLogger.getInstance().logErrorAt(0, throwable1);
            }
            if(error == null)
                error = new FreedomInternalServerException();
            throw error;
        }
        if(state == 0)
            try
            {
                DatabaseManager.resumeQueue();
            }
            catch(Throwable throwable2)
            {
                Log.logErrorAtLevel(0, throwable2);
                DatabaseManager.stopQueue();
                throw throwable2;
            }
        // Counted only on the success path, after the queue resume has succeeded.
        AbstractShare.sharedCount++;
        if(logEnabled)
            context.logResult(className, methodName, result);
        return result;
    }
}
