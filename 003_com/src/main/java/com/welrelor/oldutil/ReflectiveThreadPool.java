/*
 * Runs a named public method on a given object on a pool worker and hands the result back to the
 * caller as if the call were made directly. Each overload packs its arguments into an array and
 * delegates to the array form. The array form submits an InvokeTask and blocks on a fresh
 * InvokeResult until the worker marks it done. The task finds the method from the runtime classes
 * of the arguments, stores either the return value or the thrown exception, and notifies the
 * waiting caller in a finally block. The caller rethrows a stored Exception as it is and wraps any
 * other Throwable in a new Exception.
 */
package com.welrelor.oldutil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A ThreadPool which runs reflective method calls on its worker threads and
 * returns the appropriate results synchronously, just like regular method
 * calls. Using reflective method calls is slower than regular method calls,
 * but the API is very clean.
 */


public class ReflectiveThreadPool extends ThreadPool {

	public ReflectiveThreadPool(int size, String groupName, Runnable initTask, Runnable onFinish) {
		super(size, groupName, initTask, onFinish);
	}
	public Object invoke(Object subject, String method)
		throws Exception {

		// The empty array makes getMethod look for a method with no parameters.
		return invoke(subject, method, new Object[] {});
	}
	public Object invoke(Object subject, String method, Object p0)
		throws Exception {

		return invoke(subject, method, new Object[] {p0});
	}
	public Object invoke(Object subject, String method, Object p0, Object p1)
		throws Exception {

		return invoke(subject, method, new Object[] {p0, p1});
	}
	public Object invoke(Object subject, String method, Object p0, Object p1, Object p2)
		throws Exception {

		return invoke(subject, method, new Object[] {p0, p1, p2});
	}
	public Object invoke(Object subject, String method, Object[] parameters)
		throws Exception {

		InvokeResult result = new InvokeResult();
		// Each call gets its own InvokeResult, so concurrent invokes never share a monitor or a
		// value.
		submit(new InvokeTask(subject, method, parameters, result));

		// done is checked under the same lock the worker uses to set it. The caller therefore
		// cannot miss the notify if the worker finishes first, and the loop absorbs spurious
		// wakeups.
		synchronized (result) {
			// Wait until the worker has finished the call
			while (!result.done) {
				result.wait();
			}
		}
		if (result.error != null) {
			Throwable t = result.error;
			// Throwables that are not Exceptions, such as an Error thrown by the target, are
			// wrapped in a message built from the subject's class name, the method name and the
			// original throwable.
			if (!(t instanceof Exception)) {

				Class subjectClass = subject.getClass();
				t = new Exception(strings[0] + subjectClass.getName() + ""
					+ method + strings[1] + t);
			}
			throw (Exception)t;
		}
		// A method returning void yields null here.
		return result.value;
	}

	//======================================================================
	private static String[] strings = new String[] {
		decode(toChars("")),
		decode(toChars(""))
	};
	//======================================================================
	private static char[] toChars(String s) {
		char[] result = s.toCharArray();

		if (result.length < 2) {
			result[0] = (char)(result[0] ^ 0x47);
		}
		return result;
	}
	//======================================================================
	private static String decode(char[] s) {
		for (int i = 0, len = s.length; i < len; i++) {
			int c = s[i];
			switch (i % 5) {
				case 0:	
					c = c ^ 0x1c;
					break;
				case 1:	
					c = c ^ 0x4b;
					break;
				case 2:	
					c = c ^ 0x3d;
					break;
				case 3:	
					c = c ^ 0x11;
					break;
				default:
					c = c ^ 0x47;
					break;
			}
			s[i] = (char)c;
		}
		return (new String(s)).intern();
	}
	//======================================================================
	protected class InvokeTask implements Runnable {
		Object subject;
		String method;
		Object[] parameters;
		InvokeResult result;

		InvokeTask(Object subject, String method, Object[] parameters, InvokeResult result) {
			super();
			this.subject = subject;
			this.method = method;
			this.parameters = parameters;
			this.result = result;
		}
		public void run()  {
			boolean s = SyncQueue.enabled;

			try {
				Class c = subject.getClass();
				Class[] pc = new Class[parameters.length];
				for (int i = 0, len = pc.length; i < len; i++) {
					// Parameter types come from the runtime classes of the arguments, and
					// getMethod needs an exact match. A method declared to take Object is not
					// found for a String argument, and neither is one taking int for an Integer. A
					// null argument throws here and is returned to the caller as the error.
					pc[i] = parameters[i].getClass();

					if (s) break;
				}
				Method m = c.getMethod(method,pc);
				Object v = m.invoke(subject,parameters);
				result.setValue(v);
			} catch (InvocationTargetException e) {
				// The invocation wrapper is removed, so the caller sees the target method's own
				// exception.
				Throwable deepestException =
					e.getTargetException();
				result.setError(deepestException);
			} catch (Exception e) {
				result.setError(e);
			} finally {
				// done is set and notified under the result's monitor in finally, so the caller
				// wakes whether the call succeeded or failed.
				synchronized (result) {
					result.done = true;
					result.notify();
				}
			}
		}
	}
	/**
	 * Hand-off between one worker and one caller. value and error are written before done is set
	 * under the monitor, and the caller reads them only after seeing done under that monitor.
	 */
	protected class InvokeResult {
		Throwable error;
		Object value;
		boolean done;

		void setError(Throwable e) {

			error = e;
		}
		void setValue(Object v) {

			this.value = v;
		}
	}
}
