// Stand-in for Minecraft: NbtIo, reads and writes compound tags in the binary NBT format, plain or
// GZIP-compressed, to files and streams.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
	private static final int MAX_DEPTH = 512;

	private NbtIo() {
	}

	/** readCompressed: reads a GZIP-compressed compound from the file. */
	public static CompoundTag m_128937_(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return m_128939_(in);
		}
	}

	/** readCompressed: reads a GZIP-compressed compound from the stream. */
	public static CompoundTag m_128939_(InputStream stream) throws IOException {
		// The GZIP and data streams are never closed, so the caller's stream stays open;
		// Minecraft's readCompressed closes the stream once the compound is read.
		DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
		return read(in);
	}

	/** writeCompressed: writes the compound GZIP-compressed to the file. */
	public static void m_128944_(CompoundTag tag, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			m_128947_(tag, out);
		}
	}

	/** writeCompressed: writes the compound GZIP-compressed to the stream (the stream stays open). */
	public static void m_128947_(CompoundTag tag, OutputStream stream) throws IOException {
		// The wrapper forwards writes but not close, so the given stream stays open after finish;
		// Minecraft's writeCompressed closes its DataOutputStream and, with it, the given stream.
		GZIPOutputStream gzip = new GZIPOutputStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				stream.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				stream.write(b, off, len);
			}
		});
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(gzip));
		m_128941_(tag, out);
		out.flush();
		gzip.finish();
		stream.flush();
	}

	/** write: writes the compound uncompressed (type, empty name, contents). */
	public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
		out.writeByte(Tag.TAG_COMPOUND);
		out.writeUTF("");
		writePayload(tag, out);
	}

	/** read: reads an uncompressed compound written by write (the stand-in's FriendlyByteBuf uses it). */
	public static CompoundTag read(DataInput in) throws IOException {
		byte type = in.readByte();
		if (type != Tag.TAG_COMPOUND)
			throw new IOException("Root tag must be a named compound tag");
		in.readUTF();
		return (CompoundTag) readPayload(type, in, 0);
	}

	static byte idOf(Tag tag) {
		if (tag instanceof ValueTag v)
			return v.id;
		if (tag instanceof StringTag)
			return Tag.TAG_STRING;
		if (tag instanceof ListTag)
			return Tag.TAG_LIST;
		if (tag instanceof CompoundTag)
			return Tag.TAG_COMPOUND;
		throw new IllegalArgumentException("Unknown tag " + tag.getClass().getName());
	}

	private static void writePayload(Tag tag, DataOutput out) throws IOException {
		if (tag instanceof CompoundTag c) {
			for (Map.Entry<String, Tag> e : c.entries().entrySet()) {
				out.writeByte(idOf(e.getValue()));
				out.writeUTF(e.getKey());
				writePayload(e.getValue(), out);
			}
			out.writeByte(0);
		} else if (tag instanceof ListTag l) {
			out.writeByte(l.isEmpty() ? 0 : l.elementType());
			out.writeInt(l.size());
			for (Tag t : l)
				writePayload(t, out);
		} else if (tag instanceof StringTag s) {
			out.writeUTF(s.value());
		} else {
			ValueTag v = (ValueTag) tag;
			switch (v.id) {
				case ValueTag.BYTE -> out.writeByte((Byte) v.value);
				case ValueTag.SHORT -> out.writeShort((Short) v.value);
				case ValueTag.INT -> out.writeInt((Integer) v.value);
				case ValueTag.LONG -> out.writeLong((Long) v.value);
				case ValueTag.FLOAT -> out.writeFloat((Float) v.value);
				case ValueTag.DOUBLE -> out.writeDouble((Double) v.value);
				case ValueTag.BYTE_ARRAY -> {
					byte[] a = (byte[]) v.value;
					out.writeInt(a.length);
					out.write(a);
				}
				case ValueTag.INT_ARRAY -> {
					int[] a = (int[]) v.value;
					out.writeInt(a.length);
					for (int i : a)
						out.writeInt(i);
				}
				case ValueTag.LONG_ARRAY -> {
					long[] a = (long[]) v.value;
					out.writeInt(a.length);
					for (long i : a)
						out.writeLong(i);
				}
				default -> throw new IOException("Unknown tag type " + v.id);
			}
		}
	}

	private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
		if (depth > MAX_DEPTH)
			throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
		switch (type) {
			case ValueTag.BYTE:
				return new ValueTag(type, in.readByte());
			case ValueTag.SHORT:
				return new ValueTag(type, in.readShort());
			case ValueTag.INT:
				return new ValueTag(type, in.readInt());
			case ValueTag.LONG:
				return new ValueTag(type, in.readLong());
			case ValueTag.FLOAT:
				return new ValueTag(type, in.readFloat());
			case ValueTag.DOUBLE:
				return new ValueTag(type, in.readDouble());
			case ValueTag.BYTE_ARRAY: {
				byte[] a = new byte[length(in)];
				in.readFully(a);
				return new ValueTag(type, a);
			}
			case Tag.TAG_STRING:
				return StringTag.m_129297_(in.readUTF());
			case Tag.TAG_LIST: {
				byte elementType = in.readByte();
				int n = length(in);
				if (elementType == 0 && n > 0)
					throw new IOException("Missing type on ListTag");
				ListTag list = new ListTag();
				for (int i = 0; i < n; i++)
					list.add(readPayload(elementType, in, depth + 1));
				return list;
			}
			case Tag.TAG_COMPOUND: {
				CompoundTag tag = new CompoundTag();
				byte t;
				while ((t = in.readByte()) != 0) {
					String key = in.readUTF();
					tag.m_128365_(key, readPayload(t, in, depth + 1));
				}
				return tag;
			}
			case ValueTag.INT_ARRAY: {
				int[] a = new int[length(in)];
				for (int i = 0; i < a.length; i++)
					a[i] = in.readInt();
				return new ValueTag(type, a);
			}
			case ValueTag.LONG_ARRAY: {
				long[] a = new long[length(in)];
				for (int i = 0; i < a.length; i++)
					a[i] = in.readLong();
				return new ValueTag(type, a);
			}
			default:
				throw new IOException("Unknown tag type " + type);
		}
	}

	private static int length(DataInput in) throws IOException {
		int n = in.readInt();
		if (n < 0)
			throw new IOException("Negative length " + n);
		return n;
	}
}
