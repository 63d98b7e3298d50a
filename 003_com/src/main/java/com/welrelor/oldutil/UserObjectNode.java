package com.welrelor.oldutil;

/**
 * A tree node that carries a user object (the object that a
 * {@link TreeNodeWrapper} shows).
 */
public class UserObjectNode extends TNode
{
	protected Object userObject;

	public UserObjectNode(Object userObject)
	{
		this.userObject = userObject;
	}
}
