package com.welrelor.freedom.files;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.WrappedIOException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FreedomFileStream implements DataInput, DataOutput {

	private String userName;
	private String filePath;
	private RandomAccessFile file;
	private Exporter backend;
	private long handleId;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private static String writeMode = xorDecode(xorChars(""));

	public FreedomFileStream(String userName, long handleId, String filePath, String mode) throws Exception {
		backend = RuntimeContext.getDispatcher();
		this.userName = userName;
		file = new RandomAccessFile(
				backend.registry.resolveFile(resolveEntry(), filePath, (mode.equals(writeMode) ?
						3 : 1)), mode);
		this.filePath = filePath;
	}

	private UserAccount resolveEntry() throws Exception {
		return ConnectionManager.getHandler().findByNameAndId(userName, handleId);
	}

	public int readSingleByte() throws IOException {
		return file.read();
	}

	private int readRaw(byte[] buffer, int offset, int count) throws IOException {
		return file.read(buffer, offset, count);
	}

	public int read(byte[] buffer, int offset, int count) throws IOException {
		return readRaw(buffer, offset, count);
	}

	public int readBuffer(byte[] data) throws IOException {
		return readRaw(data, 0, data.length);
	}

	public void readFully(byte[] data) throws IOException {
		readFully(data, 0, data.length);
	}

	public void readFully(byte[] data, int offset, int count) throws IOException {
		file.readFully(data, offset, count);
	}

	public int skipBytes(int count) throws IOException {
		return file.skipBytes(count);
	}

	public void write(int b) throws IOException {
		ensureCapacity(1);
		file.write(b);
	}

	private void writeRaw(byte[] data, int offset, int count) throws IOException {
		ensureCapacity(count);
		file.write(data, offset, count);
	}

	private void ensureCapacity(long targetCount) throws IOException {
		long at = getLength();
		long newSize = getPosition() + targetCount - at;
		if (newSize > 0) {
			try {
				ConnectionManager.flushEngine(2);
				backend.reserveSpace(resolveEntry(), filePath, newSize);
			} catch (Exception exc) {
				throw new WrappedIOException(exc);
			}
		}
	}

	public void write(byte[] b) throws IOException {
		writeRaw(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		writeRaw(b, off, len);
	}

	public long getPosition() throws IOException {
		return file.getFilePointer();
	}

	public void seek(long at) throws IOException {
		file.seek(at);
	}

	public long getLength() throws IOException {
		return file.length();
	}

	public void setLength(long newLength) throws IOException {
		file.setLength(newLength);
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

	public void writeBoolean(boolean b) throws IOException {
		write((b ? 1 : 0));
	}

	public void writeByte(int b) throws IOException {
		write(b);
	}

	public void writeShort(int b) throws IOException {
		write((b >>> 8) & 0xFF);
		write((b >>> 0) & 0xFF);
	}

	public void writeChar(int b) throws IOException {
		write((b >>> 8) & 0xFF);
		write((b >>> 0) & 0xFF);
	}

	public void writeInt(int b) throws IOException {
		write((b >>> 24) & 0xFF);
		write((b >>> 16) & 0xFF);
		write((b >>> 8) & 0xFF);
		write((b >>> 0) & 0xFF);
	}

	public void writeLong(long b) throws IOException {
		write((int) (b >>> 56) & 0xFF);
		write((int) (b >>> 48) & 0xFF);
		write((int) (b >>> 40) & 0xFF);
		write((int) (b >>> 32) & 0xFF);
		write((int) (b >>> 24) & 0xFF);
		write((int) (b >>> 16) & 0xFF);
		write((int) (b >>> 8) & 0xFF);
		write((int) (b >>> 0) & 0xFF);
	}

	public void writeFloat(float b) throws IOException {
		writeInt(Float.floatToIntBits(b));
	}

	public void writeDouble(double b) throws IOException {
		writeLong(Double.doubleToLongBits(b));
	}

	public void writeBytes(String str) throws IOException {
		int size = str.length();
		byte[] data = new byte[size];
		str.getBytes(0, size, data, 0);
		writeRaw(data, 0, size);
	}

	public void writeChars(String str) throws IOException {
		boolean singlePass = RuntimeContext.singlePass;
		int size = str.length();
		byte[] data = new byte[2 * size];
		char[] chars = new char[size];
		str.getChars(0, size, chars, 0);
		for (int i = 0, j = 0; i < size; i++) {
			data[j++] = (byte) (chars[i] >>> 8);
			data[j++] = (byte) (chars[i] >>> 0);
			if (singlePass) break;
		}
		writeRaw(data, 0, 2 * size);
	}

	public void writeUTF(String str) throws IOException {
		buffer.reset();
		new DataOutputStream(buffer).writeUTF(str);
		ensureCapacity(buffer.size());
		file.writeUTF(str);
	}

	public boolean exists() throws Exception {
		return backend.exists(resolveEntry(), filePath);
	}

    // Decodes an obfuscated string constant with a repeating five-char XOR key
    private static String xorDecode(char[] n){
        for(int i = 0; i < n.length; i++){
            n[i] = (char) (n[i] ^ (" m0\u0014\u0002".charAt(i%5)));
        }
        return (new String(n)).intern();
    }
    private static char[] xorChars(String n){
        char[] c = n.toCharArray();
        if(c.length<2) c[0] = (char) (c[0] ^ 2);
        return c;
    }
}
