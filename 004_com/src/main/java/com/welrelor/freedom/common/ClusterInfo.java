/*
 * Records how many nodes a cluster has, this node's position and its name. The fields are set only
 * in the constructor. isMaster is true only for position 1, so positions count from 1.
 */
package com.welrelor.freedom.common;

public class ClusterInfo
{
	private int total;
	private int position;
	private String nodeName;

	public int getTotal()
	{
		return total;
	}

	public int getPosition()
	{
		return position;
	}

	public String getNodeName()
	{
		return nodeName;
	}

	public ClusterInfo(int total, int position, String nodeName)
	{
		this.total = total;
		this.position = position;
		this.nodeName = nodeName;
	}

	public boolean isMaster()
	{
		return getPosition()==1;
	}
}
