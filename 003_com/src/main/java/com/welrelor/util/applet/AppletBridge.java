/*
 * Lets JavaScript call Java objects registered by service name. JavaScript passes a hex string to
 * enqueueCall, which turns it into a CallInfo and puts it on the queue. A daemon MessagePump
 * thread takes each entry from the queue and shows it to the optional ResponseHandler. It then
 * invokes the matching method on the registered Target by reflection and returns the result
 * through a JavaScript function on the applet's window. The queue is the only hand-off between the
 * calling thread and the pump.
 */
package com.welrelor.util.applet;

import com.welrelor.oldutil.SyncQueue;
import com.welrelor.util.rpc.Host;
import com.welrelor.util.rpc.Target;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import netscape.javascript.JSObject;

public class AppletBridge implements ResultMarker, Host
{
    private Applet applet;
    /**
     * Name of the window function that returnResult calls; the static strings array is filled when
     * the class loads, so it is ready before this instance field is set.
     */
    private String callbackName = strings[0];
    private ResponseHandler handler;

    /**
     * Shared by enqueueCall (producer) and the pump (consumer); it holds decoded calls or the
     * bridge itself, put there by close.
     */
    SyncQueue queue = new SyncQueue();
    /**
     * Maps a service name to its Target; register targets before their calls arrive, or dispatch
     * fails with code 3.
     */
    private Hashtable services = new Hashtable();

    private static String[] strings = {
        decode(prepare("")),
        decode(prepare(""))
    };

    public AppletBridge(Applet applet) {
        this.applet = applet;
        // The pump is an inner-class thread, so it reads this instance's queue and services.
        new MessagePump().start();
    }

    public void setHandler(ResponseHandler handler) {
        this.handler = handler;
    }

    public void register(String name, Target target) {
        services.put(name, target);
    }

    /**
     * The bridge is not a CallInfo, so the pump returns when it takes this entry.
     */
    public void close() {
        queue.put(this);
    }

    /**
     * Runs before dispatch for each call; a handler failure becomes code 7, which the pump
     * catches, so dispatch is skipped and the code is sent back instead.
     */
    private void deliver(CallInfo info) throws Exception {
        if (handler != null) {
            try {
                handler.handle(info);
            } catch (Exception e) {
                throw new RpcException(e.getMessage(), 7);
            }
        }
    }

    /**
     * errorText later becomes the first argument of the invoked method, while stackTrace and
     * source are echoed back in the reply; any failure here is only printed, so JavaScript gets no
     * reply for that call.
     */
    public void enqueueCall(String errorText, String stackTrace, String source, String data)
    {
        try {
            CallInfo info = deserialize(data);
            info.setErrorText(errorText);
            info.setStackTrace(stackTrace);
            info.setSource(source);
            queue.put(info);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void returnResult(CallInfo info, Object result) {
        try {
            JSObject window = JSObject.getWindow(applet);
            // Reply arguments are stackTrace, source and the encoded result, in that order.
            Object[] args = new Object[3];
            args[0] = info.getStackTrace();
            args[1] = info.getSource();
            args[2] = serialize(result);
            window.call(callbackName, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds params with errorText first, so inputs {a, b} are passed as {errorText, a, b}; target
     * methods must take that extra leading parameter.
     */
    private Object dispatch(CallInfo info)
        throws RpcException
    {
        int guard = RpcException.flowGuard;
        String name = info.getServiceName();
        String methodName = info.getMethodName();
        Object[] inputs = info.getArgs();
        Object[] params = new Object[inputs.length + 1];
        params[0] = info.getErrorText();
        for (int k = 0; k < inputs.length; k++) {
            params[k + 1] = inputs[k];
            if (guard != 0)
                break;
        }

        Target target = (Target) services.get(name);
        if (target == null)
            throw new RpcException(3);

        // Matches on name only, among public methods including inherited ones; an overload that
        // rejects the arguments throws IllegalArgumentException and the next one is tried, and if
        // none fits the result is code 4.
        Method[] allMethods = target.getClass().getMethods();
        for (int i = 0; i < allMethods.length; i++) {
            if (methodName.equals(allMethods[i].getName())) {
                try {
                    Object value = null;
                    try {
                        value = allMethods[i].invoke(target, params);
                    } catch (InvocationTargetException e) {
                        // An exception thrown by the target is returned as the call's result, not
                        // thrown, so it is serialized back to JavaScript.
                        value = wrapError(e.getTargetException());
                    } catch (IllegalAccessException e) {
                        throw new RpcException(5);
                    }
                    return value;
                } catch (IllegalArgumentException e) { ; }
            }
            if (guard != 0)
                break;
        }
        throw new RpcException(4);
    }

    private void checkHeader(InputStream in) throws RpcException, IOException {
        byte b1 = (byte) in.read();
        byte b2 = (byte) in.read();
        // The two bytes must be the same pair serialize writes; at end of stream read gives -1,
        // which casts to a byte that fails the check.
        if (b1 != (byte) 0xda || b2 != (byte) 0xD1)
            throw new RpcException(strings[1], 1);
    }

    /**
     * Hook for subclasses; by default the target's exception is returned unchanged.
     */
    protected Throwable wrapError(Throwable ae) {
        return ae;
    }

    private String serialize(Object result)
        throws RpcException
    {
        try {
            HexOutputStream baos = new HexOutputStream();
            // Header bytes come before the serialized object so that checkHeader on the other side
            // accepts them.
            baos.write(0xDA);
            baos.write(0xD1);
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(result);
            oos.flush();
            baos.close();
            return baos.getHexString();
        } catch (Exception e) {
            throw new RpcException(e, 1);
        }
    }

    /**
     * Expects the header, one count byte, then a serialized stream holding the service name, the
     * method name and count arguments; since count is a single byte read it is 0 to 255, and any
     * failure becomes code 1.
     */
    private CallInfo deserialize(String data)
        throws RpcException
    {
        int guard = RpcException.flowGuard;
        try {
            HexInputStream hin = new HexInputStream(data);
            checkHeader(hin);
            int count = hin.read();

            ObjectInputStream in = new ObjectInputStream(hin);
            // The filter is set before the first readObject, so every object in the call is
            // checked.
            in.setObjectInputFilter(CALL_FILTER);

            String serviceName = (String) in.readObject();
            String methodName = (String) in.readObject();
            Object[] args = new Object[count];
            for (int k = 0; k < count; k++) {
                args[k] = in.readObject();
                if (guard != 0)
                    break;
            }
            in.close();
            hin.close();
            return new CallInfo(serviceName, methodName, args);
        } catch (Exception e) {
            throw new RpcException(e, 1);
        }
    }

    // Decoding of the scrambled string constants
    private static char[] prepare(String s) {
        // Only a string shorter than two chars gets its first char XORed here, on top of decode's
        // key.
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x67;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // The key repeats every five chars: i = 7 gives 7 % 5 = 2 and key 10; XORing twice with
        // the same key restores a char.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 25; break;
                case 1: key = 81; break;
                case 2: key = 10; break;
                case 3: key = 68; break;
                default: key = 103; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Daemon thread, so a blocked take never keeps the JVM alive.
     */
    private class MessagePump extends Thread
    {
        private static String[] strings = {
            decode(prepare("")),
            decode(prepare(""))
        };

        MessagePump() {
            // Thread name is a fixed prefix plus the start time in milliseconds.
            super(strings[1] + System.currentTimeMillis());
            setDaemon(true);
        }

        public void run() {
            for (;;) {
                CallInfo info = null;
                Object result = null;
                try {
                    result = AppletBridge.this.queue.take();
                    // Any entry that is not a CallInfo ends the loop; close relies on this.
                    if (!(result instanceof CallInfo)) {
                        return;
                    }
                    info = (CallInfo) result;

                    AppletBridge.this.deliver(info);

                    result = AppletBridge.this.dispatch(info);
                } catch (RpcException e) {
                    e.printStackTrace();
                    // Errors go back as a prefix plus the numeric code, so an unregistered service
                    // replies with the prefix followed by 3.
                    result = strings[0] + e.getCode();
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable e) {
                    // Other failures are sent back as the Throwable object itself.
                    result = e;
                }

                // info stays null if take failed, so there is no call to reply to.
                if (info != null) {
                    AppletBridge.this.returnResult(info, result);
                }
            }
        }

        // Decoding of the scrambled string constants
        private static char[] prepare(String s) {
            // Same one-char step as the outer class, with 0x12.
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x12;
            }
            return chars;
        }

        private static String decode(char[] chars) {
            // Same five-key XOR cycle as the outer class, with its own keys.
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0: key = 18; break;
                    case 1: key = 25; break;
                    case 2: key = 73; break;
                    case 3: key = 34; break;
                    default: key = 18; break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    }
}
