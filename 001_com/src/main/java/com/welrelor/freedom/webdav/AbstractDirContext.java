package com.welrelor.freedom.webdav;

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

public abstract class AbstractDirContext
	implements DirContext
{

	public abstract NamingEnumeration search(String name, String filter, Object filterArgs[], SearchControls cons)
	    throws NamingException;

	public NamingEnumeration search(Name name, String filter, Object filterArgs[], SearchControls cons)
	    throws NamingException
	{
		return search(name.toString(), filter, filterArgs, cons);
	}

	/**
	 * Search.
	 */
	public abstract NamingEnumeration search(String name, String filter, SearchControls cons)
	    throws NamingException;

	public NamingEnumeration search(Name name, String filter, SearchControls cons)
	    throws NamingException
	{
		return search(name.toString(), filter, cons);
	}

	/**
	 * Search.
	 */
	public abstract NamingEnumeration search(String name, Attributes matchingAttributes)
	    throws NamingException;

	/**
	 * Search.
	 */
	public NamingEnumeration search(Name name, Attributes matchingAttributes)
	    throws NamingException
	{
		return search(name.toString(), matchingAttributes);
	}

	/**
	 * Search.
	 */
	public abstract NamingEnumeration search(String name, Attributes matchingAttributes, String attributesToReturn[])
	    throws NamingException;

	/**
	 * Search.
	 */
	public NamingEnumeration search(Name name, Attributes matchingAttributes, String attributesToReturn[])
	    throws NamingException
	{
		return search(name.toString(), matchingAttributes, attributesToReturn);
	}

	public abstract DirContext getSchemaClassDefinition(String name)
	    throws NamingException;

	/**
	 * Fetches the schema class definition of the named object.
	 * 
	 * @param name
	 *            the object's name
	 * @exception NamingException
	 *                If a naming exception is encountered
	 */
	public DirContext getSchemaClassDefinition(Name name)
	    throws NamingException
	{
		return getSchemaClassDefinition(name.toString());
	}

	/**
	 * Fetches the schema associated with the named object.
	 * 
	 * @param name
	 *            the object's name
	 * @exception NamingException
	 *                If a naming exception is encountered
	 */
	public abstract DirContext getSchema(String name)
	    throws NamingException;

	public DirContext getSchema(Name name)
	    throws NamingException
	{
		return getSchema(name.toString());
	}

	/**
	 * Create a new subcontext with attributes.
	 */
	public abstract DirContext createSubcontext(String name, Attributes attributes)
	    throws NamingException;

	/**
	 * Create a new subcontext with attributes.
	 */
	public DirContext createSubcontext(Name name, Attributes attributes)
	    throws NamingException
	{
		return createSubcontext(name.toString(), attributes);
	}

	/**
	 * Binds a name to an object, along with associated attributes, replacing
	 * any existing binding.
	 * 
	 * @param name
	 *            the name to bind
	 * @param obj
	 *            the object to be bound
	 * @param attributes
	 *            the attributes to associate with the binding
	 * @exception NamingException
	 *                if an error was encountered
	 */
	public abstract void rebind(String name, Object obj, Attributes attributes)
	    throws NamingException;

	/**
	 * Binds a name to an object, along with associated attributes, replacing
	 * any existing binding.
	 * 
	 * @param name
	 *            the name to bind
	 * @param obj
	 *            the object to be bound
	 * @param attributes
	 *            the attributes to associate with the binding
	 * @exception NamingException
	 *                if an error was encountered
	 */
	public void rebind(Name name, Object obj, Attributes attributes)
	    throws NamingException
	{
		rebind(name.toString(), obj, attributes);
	}

	/**
	 * Binds a name to an object, along with associated attributes.
	 * 
	 * @param name
	 *            the name to bind
	 * @param obj
	 *            the object to be bound
	 * @param attributes
	 *            the attributes to associate with the binding
	 * @exception NamingException
	 *                if an error was encountered
	 */
	public abstract void bind(String name, Object obj, Attributes attributes)
	    throws NamingException;

	/**
	 * Binds a name to an object, along with associated attributes.
	 * 
	 * @param name
	 *            the name to bind
	 * @param obj
	 *            the object to be bound
	 * @param attributes
	 *            the attributes to associate with the binding
	 * @exception NamingException
	 *                if an error was encountered
	 */
	public void bind(Name name, Object obj, Attributes attributes)
	    throws NamingException
	{
		bind(name.toString(), obj, attributes);
	}

	/**
	 * Modify attributes.
	 */
	public abstract void modifyAttributes(String name, ModificationItem mods[])
	    throws NamingException;

	/**
	 * Modify attributes.
	 */
	public void modifyAttributes(Name name, ModificationItem mods[])
	    throws NamingException
	{
		modifyAttributes(name.toString(), mods);
	}

	/**
	 * Modify attributes.
	 */
	public abstract void modifyAttributes(String name, int flags, Attributes attributes)
	    throws NamingException;

	/**
	 * Modify attributes.
	 */
	public void modifyAttributes(Name name, int flags, Attributes attributes)
	    throws NamingException
	{
		modifyAttributes(name.toString(), flags, attributes);
	}

	/**
	 * Get attributes.
	 */
	public abstract Attributes getAttributes(String name, String attrIds[])
	    throws NamingException;

	/**
	 * Get attributes.
	 */
	public Attributes getAttributes(Name name, String attrIds[])
	    throws NamingException
	{
		return getAttributes(name.toString(), attrIds);
	}

	/**
	 * Get attributes.
	 */
	public Attributes getAttributes(String name)
	    throws NamingException
	{
		return getAttributes(name, null);
	}

	/**
	 * Get attributes.
	 */
	public Attributes getAttributes(Name name)
	    throws NamingException
	{
		return getAttributes(name.toString());
	}

	/**
	 * Retrieves the full name of this context within its own namespace.
	 * 
	 * @return this context's name in its own namespace
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public abstract String getNameInNamespace()
	    throws NamingException;

	/**
	 * Closes this context by clearing its environment.
	 * 
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public void close()
	    throws NamingException
	{
		environment.clear();
	}

	/**
	 * Retrieves the environment in effect for this context.
	 * 
	 * @return environment of this context
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public Hashtable getEnvironment()
	    throws NamingException
	{
		return environment;
	}

	/**
	 * Removes an environment property from this context's environment.
	 * 
	 * @param propName
	 *            the name of the environment property to remove
	 * @return the previous value of the property, or null if the property was
	 *         not found
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public Object removeFromEnvironment(String propName)
	    throws NamingException
	{
		return environment.remove(propName);
	}

	/**
	 * Adds a new environment property to the environment of this context.
	 * 
	 * @param propName
	 *            the name of the environment property to add
	 * @param propVal
	 *            the value of the property to add
	 * @return the previous value of the property, or null if the property was
	 *         not found
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public Object addToEnvironment(String propName, Object propVal)
	    throws NamingException
	{
		return environment.put(propName, propVal);
	}

	/**
	 * Composes the name of this context with a name relative to this context.
	 * For example, if <tt>name</tt> is "x/y" and <tt>prefix</tt> is
	 * "a/b/c", then the result is "a/b/c/x/y".
	 * 
	 * @param name
	 *            a name relative to this context
	 * @param prefix
	 *            the name of this context relative to one of its ancestors
	 * @return the composition of <tt>prefix</tt> and <tt>name</tt>
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public String composeName(String name, String prefix)
	    throws NamingException
	{
		return (new StringBuffer(String.valueOf(prefix))).append("/").append(name).toString();
	}

	/**
	 * Composes the name of this context with a name relative to this context.
	 * For example, if <tt>name</tt> is "x/y" and <tt>prefix</tt> is
	 * "a/b/c", then the result is "a/b/c/x/y".
	 * 
	 * @param name
	 *            a name relative to this context
	 * @param prefix
	 *            the name of this context relative to one of its ancestors
	 * @return the composition of <tt>prefix</tt> and <tt>name</tt>
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public Name composeName(Name name, Name prefix)
	    throws NamingException
	{
		return ((Name)prefix.clone()).addAll(name);
	}

	/**
	 * Retrieves the parser associated with the named context.
	 * 
	 * @param name
	 *            the name of the context from which to get the parser
	 * @return a new name parser
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public NameParser getNameParser(String name)
	    throws NamingException
	{
		return new NameParserImpl();
	}

	/**
	 * Retrieves the parser associated with the named context.
	 * 
	 * @param name
	 *            the name of the context from which to get the parser
	 * @return a new name parser
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public NameParser getNameParser(Name name)
	    throws NamingException
	{
		return new NameParserImpl();
	}

	/**
	 * Retrieves the named object, following links except for the terminal
	 * atomic component of the name.
	 * 
	 * @param name
	 *            the name of the object to look up
	 * @return the object bound to name, not following the terminal link (if any)
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public abstract Object lookupLink(String name)
	    throws NamingException;

	/**
	 * Retrieves the named object, following links except for the terminal
	 * atomic component of the name.
	 * 
	 * @param name
	 *            the name of the object to look up
	 * @return the object bound to name, not following the terminal link (if any)
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public Object lookupLink(Name name)
	    throws NamingException
	{
		return lookupLink(name.toString());
	}

	/**
	 * Creates and binds a new context without attributes.
	 * 
	 * @param name
	 *            the name of the context to create
	 * @return the newly created context
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public Context createSubcontext(String name)
	    throws NamingException
	{
		return createSubcontext(name, null);
	}

	/**
	 * Creates and binds a new context without attributes.
	 * 
	 * @param name
	 *            the name of the context to create
	 * @return the newly created context
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public Context createSubcontext(Name name)
	    throws NamingException
	{
		return createSubcontext(name.toString());
	}

	/**
	 * Destroys the named context and removes it from the namespace.
	 * 
	 * @param name
	 *            the name of the context to be destroyed
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public abstract void destroySubcontext(String name)
	    throws NamingException;

	/**
	 * Destroys the named context and removes it from the namespace.
	 * 
	 * @param name
	 *            the name of the context to be destroyed
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public void destroySubcontext(Name name)
	    throws NamingException
	{
		destroySubcontext(name.toString());
	}

	/**
	 * Enumerates the bindings in the named context.
	 * 
	 * @param name
	 *            the name of the context to list
	 * @return an enumeration of the bindings in this context
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public abstract NamingEnumeration listBindings(String name)
	    throws NamingException;

	/**
	 * Enumerates the bindings in the named context.
	 * 
	 * @param name
	 *            the name of the context to list
	 * @return an enumeration of the bindings in this context
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public NamingEnumeration listBindings(Name name)
	    throws NamingException
	{
		return listBindings(name.toString());
	}

	/**
	 * Enumerates the names bound in the named context.
	 * 
	 * @param name
	 *            the name of the context to list
	 * @return an enumeration of the names in this context
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public abstract NamingEnumeration list(String name)
	    throws NamingException;

	/**
	 * Enumerates the names bound in the named context.
	 * 
	 * @param name
	 *            the name of the context to list
	 * @return an enumeration of the names in this context
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public NamingEnumeration list(Name name)
	    throws NamingException
	{
		return list(name.toString());
	}

	/**
	 * Binds a new name to the object bound to an old name, and unbinds the old
	 * name.
	 * 
	 * @param oldName
	 *            the name of the existing binding
	 * @param newName
	 *            the name of the new binding
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public abstract void rename(String oldName, String newName)
	    throws NamingException;

	/**
	 * Binds a new name to the object bound to an old name, and unbinds the old
	 * name.
	 * 
	 * @param oldName
	 *            the name of the existing binding
	 * @param newName
	 *            the name of the new binding
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public void rename(Name oldName, Name newName)
	    throws NamingException
	{
		rename(oldName.toString(), newName.toString());
	}

	/**
	 * Unbinds the named object.
	 * 
	 * @param name
	 *            the name to unbind
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public abstract void unbind(String name)
	    throws NamingException;

	/**
	 * Unbinds the named object.
	 * 
	 * @param name
	 *            the name to unbind
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public void unbind(Name name)
	    throws NamingException
	{
		unbind(name.toString());
	}

	/**
	 * Binds a name to an object without attributes, replacing any existing
	 * binding.
	 * 
	 * @param name
	 *            the name to bind
	 * @param obj
	 *            the object to bind; possibly null
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public void rebind(String name, Object obj)
	    throws NamingException
	{
		rebind(name, obj, null);
	}

	/**
	 * Binds a name to an object without attributes, replacing any existing
	 * binding.
	 * 
	 * @param name
	 *            the name to bind
	 * @param obj
	 *            the object to bind; possibly null
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public void rebind(Name name, Object obj)
	    throws NamingException
	{
		rebind(name.toString(), obj);
	}

	/**
	 * Binds a name to an object without attributes.
	 * 
	 * @param name
	 *            the name to bind
	 * @param obj
	 *            the object to bind; possibly null
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public void bind(String name, Object obj)
	    throws NamingException
	{
		bind(name, obj, null);
	}

	/**
	 * Binds a name to an object without attributes.
	 * 
	 * @param name
	 *            the name to bind
	 * @param obj
	 *            the object to bind; possibly null
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public void bind(Name name, Object obj)
	    throws NamingException
	{
		bind(name.toString(), obj);
	}

	/**
	 * Retrieves the named object.
	 * 
	 * @param name
	 *            the name of the object to look up
	 * @return the object bound to name
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public abstract Object lookup(String name)
	    throws NamingException;

	/**
	 * Retrieves the named object.
	 * 
	 * @param name
	 *            the name of the object to look up
	 * @return the object bound to name
	 * @exception NamingException
	 *                if a naming exception is encountered
	 */
	public Object lookup(Name name)
	    throws NamingException
	{
		return lookup(name.toString());
	}

	/**
	 * Buffer size.
	 */
	public int getBufferSize()
	{
		return bufferSize;
	}

	/**
	 * Buffer size.
	 */
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	/**
	 * Connection timeout.
	 */
	public int getTimeout()
	{
		return timeout;
	}

	/**
	 * Connection timeout.
	 */
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	/**
	 * Cacheable.
	 */
	public boolean getCacheable()
	{
		return cacheable;
	}

	/**
	 * Cacheable.
	 */
	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	/**
	 * Set base path.
	 */
	public void setBasePath(String basePath)
	{
		if (basePath == null)
			throw new IllegalArgumentException(stringManager.getString("resources.null"));
		this.basePath = basePath;
	}

	/**
	 * Get base path.
	 */
	public String getBasePath()
	{
		return basePath;
	}

	public void setMaxDepth(int depth)
	{
		maxDepth = depth;
	}

	public int getMaxDepth()
	{
		return maxDepth;
	}

	protected int bufferSize;
	protected int timeout;
	protected boolean cacheable;
	protected final NameParser nameParser;
	protected StringManager stringManager;
	protected Hashtable environment;
	protected String basePath;
	protected int maxDepth;

	public AbstractDirContext(Hashtable env)
	{
		maxDepth = 0;
		basePath = null;
		stringManager = StringManager.getManager("com.valnorel.resourcebundles.webdav");
		nameParser = new NameParserImpl();
		cacheable = true;
		timeout = 5000;
		bufferSize = 32768;
		environment = env;
	}

	public AbstractDirContext()
	{
		maxDepth = 0;
		basePath = null;
		stringManager = StringManager.getManager("com.valnorel.resourcebundles.webdav");
		nameParser = new NameParserImpl();
		cacheable = true;
		timeout = 5000;
		bufferSize = 32768;
		environment = new Hashtable();
	}
}
