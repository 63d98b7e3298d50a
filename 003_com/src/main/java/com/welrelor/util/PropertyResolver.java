/*
 * Looks up a named value on any object by trying strategies in a fixed order and stopping at the
 * first non-null result: map key, length of arrays and collections, entry key or value, prefixed
 * getter, public field, no-arg method, generic one-argument lookup methods, a single-value
 * iterator, and finally a wrapped decorated object. Dotted names resolve segment by segment
 * through recursion. Objects marked OpaqueValue skip every reflective step. A miss throws when
 * required is true, otherwise it yields null.
 */
package com.welrelor.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

public class PropertyResolver {

	/**
	 * Exact parameter lists for getMethod, which matches declared types exactly, so a
	 * lookups[10](Object) method and a lookups[10](String) method are found separately.
	 */
	@SuppressWarnings("rawtypes")
	static private final Class stringArgTypes[] = { new String().getClass() };

	@SuppressWarnings("rawtypes")
	static private final Class objectArgTypes[] = { new Object().getClass() };

	@SuppressWarnings("rawtypes")
	static private final Class noArgTypes[] = {};

	static private final Object noArgs[] = {};

	/**
	 * Defaults to required, so a miss throws instead of returning null.
	 */
	static public Object getProperty(Object o, String name) {
		return getProperty(o, name, true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static public Object getProperty(Object input, String name, boolean required) {

		boolean x = AbstractLogger.quiet;

		Object result = null;
		Object original = input;

		// Splits at the last dot: "a.b.c" first resolves "a.b" (itself split into "a" then "b")
		// and then reads "c" from that result. A null intermediate value throws with leftName in
		// the message.
		int lastDot = name.lastIndexOf('.');
		if (lastDot != -1) {
			String leftName = name.substring(0, lastDot);
			name = name.substring(lastDot + 1);
			input = PropertyResolver.getProperty(input, leftName);
			if (input == null) {
				throw new NullPointerException(lookups[7] + leftName
						+ lookups[6] + original.getClass() + "");
			}
		}
		// A missing key or a null value does not stop the lookup; the later strategies still run
		// on the map.
		if (input instanceof Map) {
			result = ((Map) input).get(name);
		}
		Class inputClass = input.getClass();

		boolean wasRequired = required;

		// While a decorated object exists, a miss is not an error yet, so the lookup can fall back
		// to that object; required is restored before the fallback.
		if (required && input instanceof PropertyDecorated
				&& ((PropertyDecorated) input).getPropertyDecoratedObject() != null) {
			required = false;
		}

		// Covers Object[] (including String[] and other reference arrays), int[], long[] and
		// Collection; other primitive arrays do not match here.
		arrayLength: if (result == null && name.equals(lookups[1])) {
			if (input instanceof Object[]) {
				result = new Integer(((Object[]) input).length);
				if (!x)
					break arrayLength;
			}
			if (input instanceof int[]) {
				result = new Integer(((int[]) input).length);
				if (!x)
					break arrayLength;
			}
			if (input instanceof long[]) {
				result = new Integer(((long[]) input).length);
				if (!x)
					break arrayLength;
			}
			if (input instanceof Collection)
				result = new Integer(((Collection) input).size());
		}
		// An entry answers only to lookups[5] and lookups[8]; any other name throws instead of
		// trying reflection.
		entryLookup: if (result == null && input instanceof Map.Entry) {
			Map.Entry entry = (Map.Entry) input;
			if (name.equals(lookups[5])) {
				result = entry.getKey();
				if (!x)
					break entryLookup;
			}
			if (name.equals(lookups[8])) {
				result = entry.getValue();
				if (!x)
					break entryLookup;
			}
			throw new IllegalArgumentException(lookups[0]);
		}
		if (result == null && !(input instanceof OpaqueValue)) {

			try {
				// For name "title", this looks for a public no-arg method named lookups[10] +
				// "Title". A null return ends the lookup at once, so the later strategies and the
				// decorated object are not tried.
				Method m = inputClass.getMethod(lookups[10] + StringUtils.capitalize(name),
						noArgTypes);
				result = m.invoke(input, noArgs);
				if (result == null) {
					if (required)
						throw new NullPointerException(lookups[11] + name
								+ lookups[3] + inputClass.getName());
					return null;
				}
			} catch (InvocationTargetException x2) {
				throw new WrappedException2(x2);
			} catch (IllegalAccessException | IllegalArgumentException
					| SecurityException | NoSuchMethodException e) {
			}

			try {
				Field m = inputClass.getField(name);
				result = m.get(input);
				if (result == null) {
					if (required)
						throw new NullPointerException(lookups[11] + name
								+ lookups[3] + inputClass.getName());
					return null;
				}
			} catch (SecurityException | NoSuchFieldException
					| IllegalAccessException | IllegalArgumentException e) {
			}
		}

		if (result == null && !(input instanceof OpaqueValue)) {
			Method m;
			try {
				// A public no-arg method whose name is exactly the property name; for example,
				// name "size" calls size().
				m = inputClass.getMethod(name, noArgTypes);
				result = m.invoke(input, noArgs);
				if (result == null) {
					if (required)
						throw new NullPointerException(lookups[11] + name
								+ lookups[3] + inputClass.getName());
					return null;
				}
			} catch (InvocationTargetException x1) {
				throw new WrappedException2(x1);
			} catch (IllegalAccessException | IllegalArgumentException
					| SecurityException | NoSuchMethodException e) {
			}

		}

		if (result == null && !(input instanceof OpaqueValue)) {
			try {
				// Unlike the steps above, a null result here does not return when not required, so
				// the later steps still run.
				Method m = inputClass.getMethod(lookups[10], objectArgTypes);
				result = m.invoke(input, new Object[] { name });
				if (result == null && required)
					throw new NullPointerException(lookups[11] + name
							+ lookups[3] + inputClass.getName());
			} catch (InvocationTargetException x1) {
				throw new WrappedException2(x1);
			} catch (IllegalAccessException | IllegalArgumentException
					| SecurityException | NoSuchMethodException e) {
			}

		}

		if (result == null && !(input instanceof OpaqueValue)) {
			try {
				Method m = inputClass.getMethod(lookups[10], stringArgTypes);
				result = m.invoke(input, new Object[] { name });
				if (result == null && required)
					throw new NullPointerException(lookups[11] + name
							+ lookups[3] + inputClass.getName());
			} catch (InvocationTargetException x1) {
				throw new WrappedException2(x1);
			} catch (IllegalAccessException | IllegalArgumentException
					| SecurityException | NoSuchMethodException e) {
			}
		}

		// A non-collection object asked for lookups[4] is treated as a sequence that holds just
		// itself.
		if (result == null && !(input instanceof Collection)
				&& name.equals(lookups[4])) {
			result = new SingleValueIterator(input);
		}

		required = wasRequired;

		if (result == null && input instanceof PropertyDecorated) {
			Object decorated = ((PropertyDecorated) input).getPropertyDecoratedObject();
			// Recurses with the caller's original required flag, so the decorated object's own
			// miss produces the error.
			if (decorated != null)
				result = getProperty(decorated, name, required);
		}

		if (result == null && required)
			throw new IllegalArgumentException(lookups[9] + name
					+ lookups[2] + inputClass.getName());

		return result;
	}

	private static char[] xorChars(String x) {
		char[] zz = x.toCharArray();
		if (zz.length < 2) {
			zz[0] ^= 0x50;
		}
		return zz;
	}

	private static String xorDecode(char[] x) {
		final int l = x.length;
		for (int i = 0; i < l; i++) {
			x[i] ^= i % 5 == 0 ? 0x18 : i % 5 == 1 ? 0x42 : i % 5 == 2 ? 0x52
					: i % 5 == 3 ? 0x6e : 0x50;

		}
		return new String(x).intern();
	}

	static final private boolean quiet = false;
	static private String[] lookups = {
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")) };

}
