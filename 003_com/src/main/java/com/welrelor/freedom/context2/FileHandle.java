/*
 * Wraps a RandomAccessFile, opened on a path that the store's context resolves for a user account
 * looked up through the database handler, and exposes it through DataInput and DataOutput. Reads
 * pass straight through to the file. Every write first calls reserve, which works out how far the
 * write would extend the file past its current end and charges that growth to the store's quota
 * before any bytes land. The multi-byte DataOutput methods are built from the single-byte write,
 * so each byte gets its own reserve check.
 */
package com.welrelor.freedom.context2;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.util.WrappedIOException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileHandle implements DataInput, DataOutput {
	private FileStore store;
	private RandomAccessFile file;
	private String path, name;
	private long id;
	/**
	 * Scratch stream used only by writeUTF to measure a string's encoded size; it is reset at each
	 * call.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private final static String encoded = decodeString(decodeChars(""));

	/**
	 * RuntimeState must already hold a store, and the file opens right away, so a failed lookup,
	 * resolution or open makes the constructor throw; mode goes unchanged to RandomAccessFile.
	 */
	public FileHandle(String path, long time, String name, String mode)
			throws Exception {
		this.store = RuntimeState.getStore();
		this.path = path;
		// A mode equal to the constant selects 3 as the third resolveFile argument; any other mode
		// selects 1.
		this.file = new RandomAccessFile(store.context.resolveFile(resolveEntry(), name,
				mode.equals(encoded) ? 3 : 1), mode);
		this.name = name;
	}

	/**
	 * Looks the account up again on every call, so each growing write and each exists call reaches
	 * the database handler.
	 */
	private UserAccount resolveEntry() throws Exception {
		return DatabaseManager.getHandler().lookupUser(path, id);
	}

	public int read() throws IOException {
		return file.read();
	}

	private int readRaw(byte[] buf, int offset, int len) throws IOException {
		return file.read(buf, offset, len);
	}

	public int read(byte[] buf, int offset, int len) throws IOException {
		return readRaw(buf, offset, len);
	}

	/**
	 * Unlike readFully, this may return fewer than buf.length bytes, and it returns -1 at end of
	 * file.
	 */
	public int readBytes(byte[] buf) throws IOException {
		return readRaw(buf, 0, buf.length);
	}

	public void readFully(byte[] buf) throws IOException {
		readFully(buf, 0, buf.length);
	}

	public void readFully(byte[] buf, int offset, int len) throws IOException {
		file.readFully(buf, offset, len);
	}

	public int skipBytes(int skipped) throws IOException {
		return file.skipBytes(skipped);
	}

	public void write(int b) throws IOException {
		reserve(1);
		file.write(b);
	}

	private void writeRaw(byte[] buf, int offset, int len) throws IOException {
		reserve(len);
		file.write(buf, offset, len);
	}

	/**
	 * For example, with length 100, position 90 and add 20, the requirement is 110 and dif is 10,
	 * so 10 is charged; at position 50 dif is -30 and nothing is charged, since overwriting costs
	 * no quota.
	 */
	private void reserve(long add) throws IOException {
		long size = getLength();
		long requirement = getPosition() + add;
		long dif = requirement - size;
		if (dif > 0) {
			try {
				DatabaseManager.flushQueue(2);
				store.adjustQuota(resolveEntry(), name, dif);
			} catch (Exception ex) {
				// Wrapping keeps the IOException signature of the write methods; when this throws,
				// the caller's bytes are not written.
				throw new WrappedIOException(ex);
			}
		}
	}

	public void write(byte[] buf) throws IOException {
		writeRaw(buf, 0, buf.length);
	}

	public void write(byte[] buf, int offset, int len) throws IOException {
		writeRaw(buf, offset, len);
	}

	public long getPosition() throws IOException {
		return file.getFilePointer();
	}

	public void seek(long offset) throws IOException {
		file.seek(offset);
	}

	public long getLength() throws IOException {
		return file.length();
	}

	public void setLength(long length) throws IOException {
		file.setLength(length);
	}

	public void close() throws IOException {
		file.close();
	}

	public boolean readBoolean() throws IOException {
		return file.readBoolean();
	}

	public byte readByte() throws IOException {
		return file.readByte();
	}

	public int readUnsignedByte() throws IOException {
		return file.readUnsignedByte();
	}

	public short readShort() throws IOException {
		return file.readShort();
	}

	public int readUnsignedShort() throws IOException {
		return file.readUnsignedShort();
	}

	public char readChar() throws IOException {
		return file.readChar();
	}

	public int readInt() throws IOException {
		return file.readInt();
	}

	public long readLong() throws IOException {
		return file.readLong();
	}

	public float readFloat() throws IOException {
		return file.readFloat();
	}

	public double readDouble() throws IOException {
		return file.readDouble();
	}

	public String readLine() throws IOException {
		return file.readLine();
	}

	public String readUTF() throws IOException {
		return file.readUTF();
	}

	public void writeBoolean(boolean v) throws IOException {
		write(v ? 1 : 0);
	}

	public void writeByte(int v) throws IOException {
		write(v);
	}

	/**
	 * Big-endian: 0x1234 writes 0x12 then 0x34, each through write(int) and its own reserve.
	 */
	public void writeShort(int v) throws IOException {
		write((v >>> 8) & 0xff);
		write((v >>> 0) & 0xff);
	}

	public void writeChar(int v) throws IOException {
		write((v >>> 8) & 0xff);
		write((v >>> 0) & 0xff);
	}

	public void writeInt(int v) throws IOException {
		write((v >>> 24) & 0xff);
		write((v >>> 16) & 0xff);
		write((v >>> 8) & 0xff);
		write((v >>> 0) & 0xff);
	}

	public void writeLong(long v) throws IOException {
		write((int) (v >>> 56) & 0xff);
		write((int) (v >>> 48) & 0xff);
		write((int) (v >>> 40) & 0xff);
		write((int) (v >>> 32) & 0xff);
		write((int) (v >>> 24) & 0xff);
		write((int) (v >>> 16) & 0xff);
		write((int) (v >>> 8) & 0xff);
		write((int) (v >>> 0) & 0xff);
	}

	public void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * The deprecated getBytes keeps only the low 8 bits of each char, so "A" becomes one byte,
	 * 0x41.
	 */
	public void writeBytes(String s) throws IOException {
		int len = s.length();
		byte[] buf = new byte[len];
		s.getBytes(0, len, buf, 0);
		writeRaw(buf, 0, len);
	}

	/**
	 * Two bytes per char, high byte first, so the whole string is reserved in one call of len*2
	 * bytes.
	 */
	public void writeChars(String s) throws IOException {
		int len = s.length();
		byte[] buf = new byte[len * 2];
		char[] cBuf = new char[len];
		s.getChars(0, len, cBuf, 0);

		for (int i = 0, w = 0; i < len; i++) {
			buf[w++] = (byte) (cBuf[i] >>> 8);
			buf[w++] = (byte) (cBuf[i] >>> 0);
		}

		writeRaw(buf, 0, buf.length);
	}

	/**
	 * Encodes into buffer first only to learn the size: a 2-byte length prefix plus modified
	 * UTF-8, so "abc" reserves 5 bytes before file.writeUTF writes the same bytes.
	 */
	public void writeUTF(String s) throws IOException {
		buffer.reset();
		DataOutputStream dataOut = new DataOutputStream(buffer);
		dataOut.writeUTF(s);
		reserve(buffer.size());
		file.writeUTF(s);
	}

	public boolean exists() throws Exception {
		return store.exists2(resolveEntry(), name);
	}

	/**
	 * XORs each char with one of five keys chosen by index mod 5, in place, and returns the
	 * interned result.
	 */
	private static String decodeString(char[] decChar) {
		int len = decChar.length;

		for (int i = 0; i < len; i++) {
			switch (i % 5) {
			case 0:
				decChar[i] ^= 'Q';
				break;
				
			case 1:
				decChar[i] ^= 31;
				break;
				
			case 2:
				decChar[i] ^= 'a';
				break;
				
			case 3:
				decChar[i] ^= 'm';
				break;
				
			default:
				decChar[i] ^= 'o';
				break;
			}
		}

		return new String(decChar).intern();
	}

	/**
	 * Copies the string's chars; an array shorter than two chars also has its first char XORed
	 * with 111 before decodeString runs.
	 */
	private static char[] decodeChars(String enc) {
		char[] decChar = enc.toCharArray();
		if (decChar.length < 2)
			decChar[0] ^= 111;
		return decChar;
	}

}
