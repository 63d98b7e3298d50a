/*
 * Maps a numeric attachment type code to a new, empty record of the matching attachment kind for
 * the ATTACHMENT table, through one shared instance.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.datum2.FileAttachment;
import com.welrelor.freedom.datum2.VCardAttachment;
import com.welrelor.freedom.store.NullableLookupStore;
import com.welrelor.persistency.PolymorphicRecord;

public class AttachmentFactory extends NullableLookupStore {

	public static final int TYPE_REMOTE = 2;
	public static final int TYPE_LOCAL = 1;

	public String getTableName() {

		return BaseAttachment.TABLE_NAME;
	}

	/**
	 * Code 1 (TYPE_LOCAL) yields a VCardAttachment and code 2 (TYPE_REMOTE) a FileAttachment. Any
	 * other code, such as 0 or 3, falls out of the switch and throws, with the code in the
	 * message.
	 */
	public PolymorphicRecord createInstance(int games) throws Exception {
		switch (games) {
		case TYPE_LOCAL:
			return new VCardAttachment();
		case TYPE_REMOTE:
			return new FileAttachment();
		}

		throw new Exception("ATTACHMENT type unknown: " + games);
	}

	public static AttachmentFactory getInstance() {
		return instance;
	}

	private static AttachmentFactory instance = new AttachmentFactory();
	private AttachmentFactory() {
	}
}
