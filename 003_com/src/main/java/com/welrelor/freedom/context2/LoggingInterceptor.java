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
    boolean logEnabled;

    LoggingInterceptor(FreedomServlet freedomservlet)
    {
        logEnabled = Log.isLevelEnabled(2);
        context = freedomservlet;
        service = (FreedomContext)RuntimeState.getService();
    }

    public Object intercept(Object obj, Method method, Object aobj[], MethodProxy methodproxy)
        throws Throwable
    {
        int interruptFlag = RuntimeState.interruptFlag;
        int i = DatabaseManager.getState();
        String s = null;
        String s1 = null;
        if(logEnabled)
        {
            s = obj.getClass().getName();
            s1 = method.getName();
            context.logInvocation(s, s1, aobj);
        }
        Object obj1 = null;
        Object obj2;
        try
        {
            obj1 = methodproxy.invokeSuper(obj, aobj);
        }
        catch(Throwable throwable)
        {
            while(throwable instanceof InvocationTargetException)
            {
                throwable = ((InvocationTargetException)throwable).getTargetException();
                if(interruptFlag != 0)
                    break;
            }

            Throwable obj3 = null;
            try
            {
                obj3 = (Throwable)service.processError(throwable, i == 0);
            }
            catch(Throwable throwable1)
            {
                AbstractLogger.getInstance().logErrorAt(0, throwable1);
            }
            if(obj3 == null)
                obj3 = new FreedomInternalServerException();
            throw obj3;
        }
        if(i == 0)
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
        AbstractShare.sharedCount++;
        if(logEnabled)
            context.logResult(s, s1, obj1);
        obj2 = obj1;
        return obj2;
    }
}
