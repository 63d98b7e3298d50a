/*
 * A cglib MethodInterceptor that wraps each call on a proxied object. It optionally logs the call
 * and its return through the owning FreedomServlet, and runs the real method through invokeSuper.
 * Any thrown error is mapped through the server context's handleError before being rethrown. The
 * connection state is read before the call; when it is 0, the engine is started after a successful
 * call and stopped again if starting fails.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.freedom.attachments.SharedItem;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.util.LogFacade;
import com.welrelor.util.AbstractLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class ServiceInterceptor
        implements MethodInterceptor {

    /**
     * Servlet that receives the logCall and logReturn notifications.
     */
    private FreedomServlet target;
    private ServerContext handler;

    ServiceInterceptor( FreedomServlet caller ) {
        target = caller;
        handler = ( ServerContext ) RuntimeContext.getContext();
    }

    public Object intercept( Object obj, Method method,
                             Object[] args, MethodProxy proxy )
    throws Throwable {

        boolean once = RuntimeContext.singlePass;

        // Read before invoking, so both handleError and the start check below see the state as it
        // was when the call began.
        int state = ConnectionManager
                    .getState();
        String className = null;
        String methodName = null;

        // logEnabled is read again after the call. If SettingsListener turns it on in between,
        // logReturn runs with null class and method names.
        if ( logEnabled ) {
            className = obj.getClass().getName();
            methodName = method.getName();
            target.logCall( className, methodName, args );
        }

        Object ret = null;

        try {
            ret = proxy.invokeSuper( obj, args );
        } catch ( Throwable thrown ) {

            // Unwraps nested InvocationTargetException to reach the underlying cause; only one
            // level is unwrapped when singlePass is set.
            while ( thrown instanceof InvocationTargetException ) {
                InvocationTargetException ite = ( InvocationTargetException )
                                                thrown;
                thrown = ite.getTargetException();

                if ( once ) {
                    break;
                }
            }

            Throwable t = null;

            // If handleError itself throws, that error is logged at level 0. Both that case and a
            // null result end in a FreedomInternalServerException being thrown.
            try {
                t = ( Throwable ) handler.handleError(
                        thrown, state == 0 );
            } catch ( Throwable t2 ) {
                AbstractLogger.getInstance()
                .logException( 0, t2 );
            }

            if ( t == null ) {
                t = new FreedomInternalServerException();
            }

            throw t;
        }

        if ( state == 0 ) {
            try {
                ConnectionManager.startEngine();
            } catch ( Throwable t ) {
                LogFacade.logError( 0, t );
                ConnectionManager.stopEngine();
                throw t;
            }

        }

        // Counted only for calls that returned normally and passed the engine start.
        ++SharedItem.instanceCount;

        if ( logEnabled ) {
            target.logReturn( className, methodName, ret );
        }

        return ret;
    }

    /**
     * Set from log level 2 when the interceptor is created, and rewritten by
     * SettingsListener.propertiesUpdated.
     */
    boolean logEnabled = LogFacade.isEnabled( 2 );
}
