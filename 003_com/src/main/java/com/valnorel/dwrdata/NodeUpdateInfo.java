/*
 * Immutable pair of a tree node id and its display text, collected through
 * TreeUpdateInfo.addNodeInfo.
 */
package com.valnorel.dwrdata;

public class NodeUpdateInfo
{
	private long nodeId;
	
	private String text;
	
	public NodeUpdateInfo(long nodeId,String text)
	{
		this.nodeId=nodeId;
		this.text=text;
	}

	/**
	 * @return the nodeId
	 */
	public long getNodeId() {
		return nodeId;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	

}
