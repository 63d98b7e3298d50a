/*
 * Keeps a table of named target objects and runs calls on them by reflection. dispatch finds the
 * target by name, then tries each public method with the requested name until one accepts the
 * argument array. An exception thrown by the target comes back as the return value after passing
 * through the wrapError hook. Callers must therefore inspect the result's type. The enabled flag
 * gates every call, and close() turns it off.
 */
package com.welrelor.util.rpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

class RpcDispatcher
  implements Host
{
  /**
   * Shared with subclasses. Registering a name again replaces the earlier target, and Hashtable
   * rejects null names and null targets.
   */
  Hashtable objects = new Hashtable();
  private boolean enabled = true;

  public void register(String name, Target target)
  {
    this.objects.put(name, target);
  }

  public void enable() {
    this.enabled = true;
  }

  public void disable() {
    this.enabled = false;
  }

  public void close() {
    disable();
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  // Calls the first public method of the registered object with a matching name that accepts the arguments
  protected Object dispatch(String tName, String method, Object[] request)
    throws Exception
  {
    boolean bool = RpcException.singleStep;

    // A disabled dispatcher refuses every call with code 8 before any lookup happens.
    if (!this.enabled) {
      throw new RpcException(disabledMessage, 8);
    }

    Object object = this.objects.get(tName);
    if (object == null) {
      // An unregistered target name gives code 3.
      throw new RpcException(3);
    }
    // getMethods includes inherited public methods, Object's among them, and its order is
    // unspecified, so among overloads the winner is whichever accepting method is listed first.
    Method[] methods = object.getClass().getMethods();

    for (int i = 0; i < methods.length; i++) {
      if (method.equals(methods[i].getName())) {
        try {
          // A wrong argument count or wrong argument types raise IllegalArgumentException, which
          // the empty catch below absorbs so the loop moves on to the next method.
          return methods[i].invoke(object, request);
        } catch (InvocationTargetException ite) {
          Throwable throwable = ite.getTargetException();
          // A target's exception is returned rather than thrown, after wrapError has had a chance
          // to translate it.
          return wrapError(throwable);
        } catch (IllegalAccessException iae) {
          throw new RpcException(5);
        }
        catch (IllegalArgumentException iae)
        {
        }
      }
      if (bool) {
        break;
      }
    }

    // Reached when no method has the name, or none of the methods with that name accepted the
    // arguments.
    throw new RpcException(4);
  }

  /**
   * Subclass hook for turning a target's throwable into the value returned to the caller; here it
   * is returned unchanged.
   */
  protected Throwable wrapError(Throwable throwable) {
    return throwable;
  }

  private static char[] toXorChars(String string) {
    char[] arrayOfChar = string.toCharArray();
    if (arrayOfChar.length < 2) {
      arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x7E));
    }
    return arrayOfChar;
  }

  // Reverses the XOR scrambling of string constants
  private static String xorDecode(char[] paramArrayOfChar) {
    // Each char is XORed with a key chosen by its index modulo 5, so running the same routine
    // twice restores the input.
    for (int i = 0; i < paramArrayOfChar.length; i++) {
      int n = 0;
      switch (i % 5) { case 0:
        n = 97; break;
      case 1:
        n = 61; break;
      case 2:
        n = 78; break;
      case 3:
        n = 28; break;
      default:
        n = 126; }
      paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ n));
    }
    return new String(paramArrayOfChar).intern();
  }

  private static String disabledMessage = xorDecode(toXorChars(""));
}
