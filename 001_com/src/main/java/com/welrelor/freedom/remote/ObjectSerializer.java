package com.welrelor.freedom.remote;

import com.welrelor.util.text.ValueReader;
import com.welrelor.util.text.ValueWriter;

/**
 * Tagged binary serializer for simple values, arrays and tree nodes.
 */
public class ObjectSerializer {

	/** Type tag for transmission of a null reference. */
	static final int NULL_TAG  = 100;
	/** Type tag for transmission of exceptions. */
	static final int ERROR_TAG = 99;
	/** Type tag for unidentified Java objects. */
	static final int UNKNOWN_TAG = 12;
	/** Type tag for transmission of String pairs. */
	static final int PAIR_TAG  = 11;
	/** Type tag for transmission of TreeNodes and arrays of them. */
	static final int ENTRY_ARRAY_TAG = 10;
	/** Type tag for transmission of arrays of Strings. */
	static final int STRING_ARRAY_TAG  = 9;
	/** Type tag for transmission of arrays of booleans. */
	static final int BOOLEAN_ARRAY_TAG = 8;
	/** Type tag for transmission of arrays of shorts. */
	static final int SHORT_ARRAY_TAG   = 7;
	/** Type tag for transmission of arrays of longs. */
	static final int LONG_ARRAY_TAG    = 6;
	/** Type tag for transmission of arrays of ints. */
	static final int INT_ARRAY_TAG     = 5;
	/** Type tag for transmission of arrays of characters. */
	static final int CHAR_ARRAY_TAG    = 2;
	/** Type tag for transmission of binary arrays. */
	static final int BYTE_ARRAY_TAG    = 1;
	/** Type tag for transmission of object arrays. */
	static final int OBJECT_ARRAY_TAG  = 0;

	/** Method for reading an array of object instances in binary format. */
	public static Object readArray(ValueReader stream) throws Exception {
		int type = stream.readInt();
		int len  = stream.readInt();

		Object arr;

		switch (type) {
			case BOOLEAN_ARRAY_TAG:

				arr = new boolean[len];

				for (int i=0;i<len;i++) {
					((boolean[])arr)[i] = stream.readBoolean();
				}
				break;
			case BYTE_ARRAY_TAG:

				arr = new byte[len];

				for (int i=0;i<len;i++) {
					((byte[])arr)[i] = stream.readByte();
				}
				break;
			case STRING_ARRAY_TAG:

				arr = new String[len];

				for (int i=0;i<len;i++) {
					((String[])arr)[i] = stream.readString();
				}
				break;

			case SHORT_ARRAY_TAG:

				arr = new short[len];

				for (int i=0;i<len;i++) {
					((short[])arr)[i] = stream.readShort();
				}
				break;
			case CHAR_ARRAY_TAG:

				arr = new char[len];

				for (int i=0;i<len;i++) {
					((char[])arr)[i] = stream.readChar();
				}
				break;
			case INT_ARRAY_TAG:

				arr = new int[len];

				for (int i=0;i<len;i++) {
					((int[])arr)[i] = stream.readInt();
				}
				break;
			case LONG_ARRAY_TAG:

				arr = new long[len];

				for (int i=0;i<len;i++) {
					((long[])arr)[i] = stream.readLong();
				}
				break;
			case OBJECT_ARRAY_TAG:

				arr = new Object[len];

				for (int i=0;i<len;i++) {
					((Object[])arr)[i] = readArray(stream);
				}
				break;
			case ENTRY_ARRAY_TAG:

				arr = new TreeNode[len];

				for (int i=0;i<len;i++) {
					((TreeNode[])arr)[i] = TreeNode.readNode(stream);
				}
				break;
			case PAIR_TAG:

				arr = new StringPair[len];

				for (int i=0;i<len;i++) {
					((StringPair[])arr)[i] = new StringPair(stream.readString(), stream.readString());
				}
				break;
			default:
				throw new Exception("Unknown type: " + type);
		}

		return arr;
	}

	/** Method for reading an object instance in binary format. */
	public static Object readObject(ValueReader stream) throws Exception {
		int type = stream.readInt();

		switch (type) {
			case OBJECT_ARRAY_TAG:
				return readArray(stream);
			case 1: return new Byte(stream.readByte());
			case 2: return new Character(stream.readChar());
			case 6: return new Long(stream.readLong());
			case 7: return new Short(stream.readShort());
			case 8: return new Boolean(stream.readBoolean());
			case 9: return stream.readString();
			case 99: return new RemoteError(stream);
			case NULL_TAG: return null;
			case 10:
				return TreeNode.readNode(stream);
			case 5:
				return new Integer(stream.readInt());
			case PAIR_TAG:
				return new StringPair(stream.readString(), stream.readString());
			default:
				throw new Exception("Unknown type: " + type);
		}
	}

	/** Method for determining arbitrary type code for a Java array. */
	private static int arrayTag(Object obj) throws Exception {
		if (obj instanceof TreeNode[]) {
			return ENTRY_ARRAY_TAG;
		} else if (obj instanceof byte[]) {
			return BYTE_ARRAY_TAG;
		} else if (obj instanceof char[]) {
			return CHAR_ARRAY_TAG;
		} else if (obj instanceof int[]) {
			return INT_ARRAY_TAG;
		} else if (obj instanceof long[]) {
			return LONG_ARRAY_TAG;
		} else if (obj instanceof short[]) {
			return SHORT_ARRAY_TAG;
		} else if (obj instanceof boolean[]) {
			return BOOLEAN_ARRAY_TAG;
		} else if (obj instanceof String[]) {
			return STRING_ARRAY_TAG;
		} else if (obj instanceof StringPair[]) {
			return PAIR_TAG;
		} else if (obj instanceof Object[]) {
			return OBJECT_ARRAY_TAG;
		} else {
			return UNKNOWN_TAG;
		}
	}
	
	/** Method for determining arbitrary type code for a Java object. */
	private static int objectTag(Object obj) throws Exception {
		if (obj == null) {
			return NULL_TAG;
		} else if (obj.getClass().isArray()) {
			return OBJECT_ARRAY_TAG;
		} else if (obj instanceof TreeNode) {
			return ENTRY_ARRAY_TAG;
		} else if (obj instanceof Byte) {
			return 1;
		} else if (obj instanceof Character) {
			return 2;
		} else if (obj instanceof Integer) {
			return 5;
		} else if (obj instanceof Long) {
			return 6;
		} else if (obj instanceof Short) {
			return 7;
		} else if (obj instanceof Boolean) {
			return 8;
		} else if (obj instanceof String) {
			return 9;
		} else if (obj instanceof StringPair) {
			return PAIR_TAG;
		} else if (obj instanceof RemoteError) {
			return ERROR_TAG;
		} else {
			return UNKNOWN_TAG;
		}
	}

	/** Method for writing the contents of a Java array preceded by its array type code. */
	public static void writeArrayBody(Object obj, ValueWriter stream) throws Exception {
		int type = arrayTag(obj);

		stream.writeInt(type);

		switch (type) {
			case ENTRY_ARRAY_TAG:
				stream.writeInt(((TreeNode[])obj).length);

				for (int i=0;i<(((TreeNode[])obj)).length;i++) {
					(((TreeNode[])obj)[i]).writeTo(stream);
				}
				break;
			case LONG_ARRAY_TAG:
				stream.writeInt(((long[])obj).length);

				for (int i=0;i<(((long[])obj)).length;i++) {
					stream.writeLong((((long[])obj)[i]));
				}
				break;
			case SHORT_ARRAY_TAG:
				stream.writeInt(((short[])obj).length);

				for (int i=0;i<(((short[])obj)).length;i++) {
					stream.writeShort((((short[])obj)[i]));
				}
				break;
			case BYTE_ARRAY_TAG:
				stream.writeInt(((byte[])obj).length);

				for (int i=0;i<(((byte[])obj)).length;i++) {
					stream.writeByte((((byte[])obj)[i]));
				}
				break;
			case CHAR_ARRAY_TAG:
				stream.writeInt(((char[])obj).length);

				for (int i=0;i<(((char[])obj)).length;i++) {
					stream.writeChar((((char[])obj)[i]));
				}
				break;
			case INT_ARRAY_TAG:
				stream.writeInt(((int[])obj).length);

				for (int i=0;i<(((int[])obj)).length;i++) {
					stream.writeInt((((int[])obj)[i]));
				}
				break;
			case BOOLEAN_ARRAY_TAG:
				stream.writeInt(((boolean[])obj).length);

				for (int i=0;i<(((boolean[])obj)).length;i++) {
					stream.writeBoolean((((boolean[])obj)[i]));
				}
				break;
			case STRING_ARRAY_TAG:
				stream.writeInt(((String[])obj).length);

				for (int i=0;i<(((String[])obj)).length;i++) {
					stream.writeString((((String[])obj)[i]));
				}
				break;
			case PAIR_TAG:
				stream.writeInt(((StringPair[])obj).length);

				for (int i=0;i<(((StringPair[])obj)).length;i++) {
					(((StringPair[])obj)[i]).write(stream);
				}
				break;
			case OBJECT_ARRAY_TAG:
				stream.writeInt(((Object[])obj).length);

				for (int i=0;i<(((Object[])obj)).length;i++) {
					writeArrayBody((((Object[])obj)[i]), stream);
				}
				break;
			default:
				throw new Exception("Unknown type: " + type);
		}
	}

	/** Method for writing the contents of a Java object with a leading arbitrary type code. */
	public static void writeObject(Object obj, ValueWriter stream) throws Exception {

		int type = objectTag(obj);

		stream.writeInt(type);

		switch (type) {
			case OBJECT_ARRAY_TAG:
				writeArrayBody(obj, stream);
				break;
			case 1:
				stream.writeByte(((Byte)obj).byteValue());
				break;
			case 2:
				stream.writeChar(((Character)obj).charValue());
				break;
			case 5:
				stream.writeInt(((Integer)obj).intValue());
				break;
			case 6:
				stream.writeLong(((Long)obj).longValue());
				break;
			case 7:
				stream.writeShort(((Short)obj).shortValue());
				break;
			case 8:
				stream.writeBoolean(((Boolean)obj).booleanValue());
				break;
			case 9:
				stream.writeString((String)obj);
				break;
			case ERROR_TAG:
				((RemoteError)obj).write(stream);
				break;
			case NULL_TAG:
				break;
			case ENTRY_ARRAY_TAG:
				((TreeNode)obj).writeTo(stream);
				break;
			case PAIR_TAG:
				((StringPair)obj).write(stream);
				break;
			default:
				throw new Exception("Unknown type: " + type);
		}
	}

	/** Method for writing an array of Java objects. */
	public static boolean writeObjects(Object[] params, ValueWriter stream) throws Exception {
		stream.writeInt(params.length);

		for (int i=0;i<params.length;i++) {
			ObjectSerializer.writeObject(params[i], stream);
		}

		return true;
	}

	/** Method for reading an array of Java objects. */
	public static Object[] readObjects(ValueReader stream) throws Exception {
		int length = stream.readInt();
		Object[] returnValue = new Object[length];

		for (int i=0;i<returnValue.length;i++) {
			returnValue[i] = readObject(stream);
		}

		return returnValue;
	}

	
}
