/*
 * Serializable TNode carrying an arbitrary value in a public field.
 */
package com.welrelor.oldutil;

import java.io.Serializable;

public class ValueNode 
	extends TNode 
	implements Serializable
{
	public Object value;
		
	public ValueNode(Object value) {
		this.value = value;
	}
	
}
