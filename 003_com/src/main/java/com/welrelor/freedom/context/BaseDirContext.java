/*
 * Provides a base for a JNDI directory context in which most Name-taking methods call toString on
 * the name and delegate to a String-taking form that subclasses implement. The overloads without
 * attributes or attribute ids pass null for them. The class also holds settings that subclasses
 * share: a counter, a base name, a referral flag, and time and size limits. A Hashtable
 * environment is changed in place by the add, remove and close methods. The static initializer
 * fills the strings array before any constructor runs, so the constructors can use it to pick the
 * StringManager for messages.
 */
package com.welrelor.freedom.context;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

import org.apache.naming.NameParserImpl;
import org.apache.naming.StringManager;

public abstract class BaseDirContext
		implements DirContext {

	/**
	 * Defaults are referrals followed, a time limit of 5000, a size limit of 32768 and a fresh
	 * empty environment; baseName stays null until setBaseName is called.
	 */
	public BaseDirContext() {
		count = 0;
		baseName = null;
		messages = StringManager.getManager(strings[0]);
		nameParser = new NameParserImpl();

		followReferrals = true;

		timeLimit = 5000;

		sizeLimit = 32768;

		environment = new Hashtable();
	}

	/**
	 * Uses the same defaults as the no-argument constructor but keeps the caller's Hashtable
	 * itself, so later addToEnvironment, removeFromEnvironment and close calls change the caller's
	 * table too.
	 */
	public BaseDirContext(Hashtable pEnvironment) {
		count = 0;
		baseName = null;
		messages = StringManager.getManager(strings[0]);
		nameParser = new NameParserImpl();

		followReferrals = true;

		timeLimit = 5000;

		sizeLimit = 32768;

		environment = pEnvironment;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int pCount) {
		count = pCount;
	}

	public String getBaseName() {
		return baseName;
	}

	/**
	 * Null is rejected with an IllegalArgumentException whose text comes from messages; any other
	 * string, including an empty one, is stored as given.
	 */
	public void setBaseName(String pBaseName) {
		if (pBaseName == null) {
			throw new IllegalArgumentException(messages.getString(strings[1]));
		} else {
			baseName = pBaseName;
			return;
		}
	}

	public void setFollowReferrals(boolean pFollowReferrals) {
		followReferrals = pFollowReferrals;
	}

	public boolean isFollowReferrals() {
		return followReferrals;
	}

	public void setTimeLimit(int pTimeLimit) {
		timeLimit = pTimeLimit;
	}

	public int getTimeLimit() {
		return timeLimit;
	}

	public void setSizeLimit(int pSizeLimit) {
		sizeLimit = pSizeLimit;
	}

	public int getSizeLimit() {
		return sizeLimit;
	}

	public Object lookup(Name pName)
			throws NamingException {
		// The Name overloads all follow this pattern of calling toString and delegating, so a null
		// Name throws NullPointerException before any subclass code runs.
		return lookup(pName.toString());
	}

	public abstract Object lookup(String pName)
			throws NamingException;

	public void bind(Name pName, Object obj)
			throws NamingException {
		bind(pName.toString(), obj);
	}

	public void bind(String pName, Object obj)
			throws NamingException {
		// Binding without attributes goes to the abstract three-argument bind with null
		// attributes; rebind and createSubcontext below do the same.
		bind(pName, obj, null);
	}

	public void rebind(Name pName, Object obj)
			throws NamingException {
		rebind(pName.toString(), obj);
	}

	public void rebind(String pName, Object obj)
			throws NamingException {
		rebind(pName, obj, null);
	}

	public void unbind(Name pName)
			throws NamingException {
		unbind(pName.toString());
	}

	public abstract void unbind(String pName)
			throws NamingException;

	public void rename(Name pOldName, Name pNewName)
			throws NamingException {
		rename(pOldName.toString(), pNewName.toString());
	}

	public abstract void rename(String pOldName, String pNewName)
			throws NamingException;

	public NamingEnumeration list(Name pName)
			throws NamingException {
		return list(pName.toString());
	}

	public abstract NamingEnumeration list(String pName)
			throws NamingException;

	public NamingEnumeration listBindings(Name pName)
			throws NamingException {
		return listBindings(pName.toString());
	}

	public abstract NamingEnumeration listBindings(String pName)
			throws NamingException;

	public void destroySubcontext(Name pName)
			throws NamingException {
		destroySubcontext(pName.toString());
	}

	public abstract void destroySubcontext(String pName)
			throws NamingException;

	public Context createSubcontext(Name pName)
			throws NamingException {
		return createSubcontext(pName.toString());
	}

	public Context createSubcontext(String pName)
			throws NamingException {
		return createSubcontext(pName, null);
	}

	public Object lookupLink(Name pName)
			throws NamingException {
		return lookupLink(pName.toString());
	}

	public abstract Object lookupLink(String pName)
			throws NamingException;

	/**
	 * Both overloads ignore the name and build a new parser on each call instead of returning the
	 * nameParser field.
	 */
	public NameParser getNameParser(Name pName)
			throws NamingException {
		return new NameParserImpl();
	}

	public NameParser getNameParser(String pName)
			throws NamingException {
		return new NameParserImpl();
	}

	public Name composeName(Name pName, Name pPrefix)
			throws NamingException {
		// The prefix is cloned because addAll changes the Name it is called on; without the clone
		// the caller's prefix would grow and be returned.
		pPrefix = (Name) pPrefix.clone();
		return pPrefix.addAll(pName);
	}

	public String composeName(String pName, String pPrefix)
			throws NamingException {
		// Joins prefix and name around a literal separator; a null prefix turns into the text
		// "null" through String.valueOf.
		return (new StringBuilder(String.valueOf(pPrefix))).append("").append(pName).toString();
	}

	public Object addToEnvironment(String pPropName, Object propVal)
			throws NamingException {
		return environment.put(pPropName, propVal);
	}

	public Object removeFromEnvironment(String pPropName)
			throws NamingException {
		return environment.remove(pPropName);
	}

	/**
	 * Returns the live table rather than a copy, so changes a caller makes go straight into this
	 * context's environment.
	 */
	public Hashtable getEnvironment()
			throws NamingException {
		return environment;
	}

	public void close()
			throws NamingException {
		// Only clears the environment; a context built with the one-argument constructor therefore
		// empties the caller's Hashtable here.
		environment.clear();
	}

	public abstract String getNameInNamespace()
			throws NamingException;

	public Attributes getAttributes(Name pName)
			throws NamingException {
		return getAttributes(pName.toString());
	}

	public Attributes getAttributes(String pName)
			throws NamingException {
		return getAttributes(pName, null);
	}

	public Attributes getAttributes(Name pName, String pAttrIds[])
			throws NamingException {
		return getAttributes(pName.toString(), pAttrIds);
	}

	public abstract Attributes getAttributes(String pName, String pAttrIds[])
			throws NamingException;

	public void modifyAttributes(Name pName, int pModOp, Attributes pAttrs)
			throws NamingException {
		modifyAttributes(pName.toString(), pModOp, pAttrs);
	}

	public abstract void modifyAttributes(String pName, int pModOp, Attributes attributes)
			throws NamingException;

	public void modifyAttributes(Name pName, ModificationItem pMods[])
			throws NamingException {
		modifyAttributes(pName.toString(), pMods);
	}

	public abstract void modifyAttributes(String pName, ModificationItem pMods[])
			throws NamingException;

	public void bind(Name pName, Object obj, Attributes pAttrs)
			throws NamingException {
		bind(pName.toString(), obj, pAttrs);
	}

	public abstract void bind(String pName, Object obj, Attributes attributes)
			throws NamingException;

	public void rebind(Name pName, Object obj, Attributes pAttrs)
			throws NamingException {
		rebind(pName.toString(), obj, pAttrs);
	}

	public abstract void rebind(String pName, Object obj, Attributes attributes)
			throws NamingException;

	public DirContext createSubcontext(Name pName, Attributes pAttrs)
			throws NamingException {
		return createSubcontext(pName.toString(), pAttrs);
	}

	public abstract DirContext createSubcontext(String pName, Attributes attributes)
			throws NamingException;

	public DirContext getSchema(Name pName)
			throws NamingException {
		return getSchema(pName.toString());
	}

	public abstract DirContext getSchema(String pName)
			throws NamingException;

	public DirContext getSchemaClassDefinition(Name pName)
			throws NamingException {
		return getSchemaClassDefinition(pName.toString());
	}

	public abstract DirContext getSchemaClassDefinition(String pName)
			throws NamingException;

	public NamingEnumeration search(Name pName, Attributes pMatchAttrs, String pAttrsToReturn[])
			throws NamingException {
		return search(pName.toString(), pMatchAttrs, pAttrsToReturn);
	}

	public abstract NamingEnumeration search(String pName, Attributes attributes, String pAttrsToReturn[])
			throws NamingException;

	public NamingEnumeration search(Name pName, Attributes pMatchingAttributes)
			throws NamingException {
		return search(pName.toString(), pMatchingAttributes);
	}

	public abstract NamingEnumeration search(String pName, Attributes attributes)
			throws NamingException;

	public NamingEnumeration search(Name pName, String pFilter, SearchControls pCons)
			throws NamingException {
		return search(pName.toString(), pFilter, pCons);
	}

	public abstract NamingEnumeration search(String pName, String pFilter, SearchControls searchcontrols)
			throws NamingException;

	public NamingEnumeration search(Name pName, String pFilterExpr, Object pFilterArgs[], SearchControls pCons)
			throws NamingException {
		return search(pName.toString(), pFilterExpr, pFilterArgs, pCons);
	}

	public abstract NamingEnumeration search(String pName, String pFilterExpr, Object pFilterArgs[], SearchControls searchcontrols)
			throws NamingException;

	/**
	 * Turns the string into a char array and, only when it has fewer than two chars, XORs the
	 * first char with a fixed value before decode is applied.
	 */
	private static char[] prepare(String s) {
		char c[] = s.toCharArray();
		if (c.length < 2)
			c[0] = (char) (c[0] ^ 37);
		return c;
	}

	/**
	 * XORs each char in place with one of five values chosen by its index modulo 5, so indexes 0,
	 * 5 and 10 share a value, then returns the interned String.
	 */
	private static String decode(char c[]) {
		for (int i = 0; i < c.length; i++) {
			char c1 = c[i];
			int j;
			switch (i % 5) {
			case 0:
				j = 25;
				break;

			case 1:
				j = 96;
				break;

			case 2:
				j = 60;
				break;

			case 3:
				j = 118;
				break;

			default:
				j = 37;
				break;
			}
			c[i] = (char) (c1 ^ j);
		}

		return (new String(c)).intern();
	}

	/**
	 * A plain counter: only the constructors and setCount write it.
	 */
	protected int count;
	protected String baseName;
	protected StringManager messages;
	protected final NameParser nameParser;
	protected boolean followReferrals;
	protected int timeLimit;
	protected int sizeLimit;
	protected Hashtable environment;
	/**
	 * Index 0 is passed to StringManager.getManager in both constructors, and index 1 is the
	 * message key used when setBaseName gets null.
	 */
	private static String strings[];

	static {
		String as[] = new String[2];
		as[0] = decode(prepare(""));
		as[1] = decode(prepare(""));
		strings = as;
	}
}
