package com.welrelor.freedom.model;

import java.io.Serializable;

/**
 * An attachment reference.
 */
public class Attachment2 implements Serializable
{
	public static final String ATTACHMENT_SERVICE = "AttachmentService";

	/** Stored ID for this entry */
	public long id;
	/** The name. */
	public String name;
	/** A displayed label */
	public String label;
	
	/** An optional description. The default
	 * value of the description for any object
	 * is null.
	 */
	public String description;
	
	/**
	 * Optional: The content type.
	 */
	public String contentType;
	
	/**
	 * The id path of the node.
	 */
	public long[] ids;
	
	public String getIcon()
	{
		return "ic/unknown.gif";
	}
	
	public Attachment2(TreeNode tn)
	{
		// Node-based attachments get id 0. ids carries the node's location instead.
		id = 0L;
		// label and name both start as the node name.
		label = name = tn.getName2();
		ids = tn.getIdPath();
	}
	
	/**
	 * ids stays null with this constructor.
	 */
	public Attachment2(long id, String name, String label)
	{
		this.id = id;
		this.name = name;
		this.label = label;
	}

}
