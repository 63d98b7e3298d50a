/*
 * Runs a reflective method call on a pool worker and blocks the caller until it ends. invoke packs
 * the arguments into an array, queues an InvokeTask and waits on the shared InvokeResult. The task
 * looks the method up by the runtime classes of the arguments, stores the return value or the
 * thrown error, and notifies under the result's lock. The caller then throws the error or returns
 * the value.
 */
package com.welrelor.oldutil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AsyncInvoker extends ThreadPool {

    private static String[] strings = {
        decodeString(toXorChars("")), 
        decodeString(toXorChars("")), 
    };

    /**
     * Passes straight to ThreadPool: n workers start at once, each running task first and onFinish
     * when it is stopped.
     */
    public AsyncInvoker(int n, String groupName, Runnable task, Runnable onFinish) {
        super(n, groupName, task, onFinish);
    }

    public Object invoke(Object receiver, String method)
        throws Exception {
        return invoke(receiver, method, new Object[0]);
    }

    public Object invoke(Object receiver, String method, Object arg1)
        throws Exception {
        return invoke(receiver, method, new Object[] {arg1});
    }

    public Object invoke(Object receiver, String method, Object arg1, Object arg2)
        throws Exception {
        return invoke(receiver, method, new Object[] {arg1, arg2});
    }

    public Object invoke(Object receiver, String method, Object arg1, Object arg2,
                         Object arg3)
        throws Exception {
        return invoke(receiver, method, new Object[] {arg1, arg2, arg3});
    }

    public Object invoke(Object receiver, String method, Object[] args)
        throws Exception {
        InvokeResult result = new InvokeResult();
        InvokeTask task = new InvokeTask(receiver, method, args, result);
        execute(task);
        synchronized (result) {
            // The check and the wait use the same lock the task notifies under, so a result stored
            // before this point is seen without waiting.
            if (result.value == null && result.error == null) {
                result.wait();
            }
        }
        Throwable ex = result.error;
        if (ex != null) {
            // Throwables that are not Exceptions, such as an Error from the called method, are
            // wrapped in a new Exception whose message names the receiver's class, the method and
            // the original throwable. Exceptions are thrown unchanged.
            if (!(ex instanceof Exception)) {
                Class c = receiver.getClass();
                ex = new Exception(strings[0] + c.getName() + ""
                                   + method + strings[1] + ex);
            }
            throw (Exception)ex;
        }
        return result.value;
    }

    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= 0x45;
        }
        return c;
    }

    private static String decodeString(char[] c) {
        int s = c.length;
        for (int i = 0; i < s; ++i) {
            switch (i % 5) {
            case 0:
                c[i] ^= 72;
                break;
            case 1:
                c[i] ^= 94;
                break;
            case 2:
                c[i] ^= 87;
                break;
            case 3:
                c[i] ^= 125;
                break;
            default :
                c[i] ^= 69;
                break;
            }
        }
        return new String(c).intern();
    }

    protected class InvokeTask implements Runnable {

        Object target;
        String methodName;
        Object[] args;
        InvokeResult result;

        InvokeTask(Object target, String method, Object[] args, InvokeResult result) {
            this.target = target;
            this.methodName = method;
            this.args = args;
            this.result = result;
        }

        public void run() {
            boolean oneIteration = TNode.singleIteration;
            try {
                Class c = target.getClass();
                int noArgs = args.length;
                Class[] argTypes = new Class[noArgs];
                for (int i = 0; i < noArgs; i++) {
                    // Types come from the argument objects themselves, so only an exact public
                    // signature matches: an Integer argument finds m(Integer) but not m(int) or
                    // m(Number). A null argument throws NullPointerException here, which becomes
                    // the call's error. With singleIteration set, only the first type is filled.
                    argTypes[i] = args[i].getClass();
                    if (oneIteration) {
                        break;
                    }
                }
                Method m = c.getMethod(methodName, argTypes);
                Object retObj = m.invoke(target, args);
                result.setValue(retObj);
            }
            catch (InvocationTargetException e) {
                // Unwraps the exception thrown inside the called method, so the caller sees it and
                // not the reflection wrapper.
                Throwable ex = e.getTargetException();
                result.setError(ex);
            }
            catch (Exception ex) {
                result.setError(ex);
            }
            finally {
                // Runs on success and on failure, so the waiting caller is notified in both cases.
                synchronized (result) {
                    result.notify();
                }
            }
        }

    }

    protected class InvokeResult {

        Throwable error;
        Object value;

        void setError(Throwable error) {
            this.error = error;
        }

        void setValue(Object value) {
            this.value = value;
        }

    }

}
