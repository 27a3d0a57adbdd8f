// Stand-in for Minecraft: FriendlyByteBuf, a wrapper over a netty ByteBuf that writes and reads
// the values the mod's messages send: numbers, VarInts, strings, UUIDs, block positions, NBT,
// byte and int arrays, and item stacks. Each read takes back what the matching write put in.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf {
	private static final int MAX_STRING_LENGTH = 32767;
	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) {
		this.source = source;
	}

	/** writeVarInt: 7 bits a byte, the high bit set while more bytes follow. */
	public FriendlyByteBuf m_130130_(int value) {
		while ((value & ~0x7F) != 0) {
			source.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		source.writeByte(value);
		return this;
	}

	/** readVarInt */
	public int m_130242_() {
		int value = 0;
		for (int i = 0; i < 5; i++) {
			byte b = source.readByte();
			value |= (b & 0x7F) << 7 * i;
			if ((b & 0x80) == 0)
				return value;
		}
		throw new IllegalStateException("VarInt too big");
	}

	/** writeUtf: a string of at most 32767 characters. */
	public FriendlyByteBuf m_130070_(String text) {
		return m_130072_(text, MAX_STRING_LENGTH);
	}

	/** writeUtf: a string of at most maxLength characters, as a VarInt byte count and UTF-8 bytes. */
	public FriendlyByteBuf m_130072_(String text, int maxLength) {
		if (text.length() > maxLength)
			throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		m_130130_(bytes.length);
		source.writeBytes(bytes);
		return this;
	}

	/** readUtf: a string of at most 32767 characters. */
	public String m_130277_() {
		return m_130136_(MAX_STRING_LENGTH);
	}

	/** readUtf: a string of at most maxLength characters. */
	public String m_130136_(int maxLength) {
		int byteLength = m_130242_();
		if (byteLength < 0 || byteLength > maxLength * 3)
			throw new IllegalStateException("The received encoded string buffer length is not valid: " + byteLength + " (max " + maxLength * 3 + ")");
		if (byteLength > source.readableBytes())
			throw new IllegalStateException("Not enough bytes in buffer, expected " + byteLength + ", but got " + source.readableBytes());
		byte[] bytes = new byte[byteLength];
		source.readBytes(bytes);
		String text = new String(bytes, StandardCharsets.UTF_8);
		if (text.length() > maxLength)
			throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
		return text;
	}

	/** writeUUID */
	public FriendlyByteBuf m_130077_(UUID id) {
		source.writeLong(id.getMostSignificantBits());
		source.writeLong(id.getLeastSignificantBits());
		return this;
	}

	/** readUUID */
	public UUID m_130259_() {
		return new UUID(source.readLong(), source.readLong());
	}

	/** writeBlockPos */
	public FriendlyByteBuf m_130064_(BlockPos pos) {
		source.writeInt(pos.m_123341_());
		source.writeInt(pos.m_123342_());
		source.writeInt(pos.m_123343_());
		return this;
	}

	/** readBlockPos */
	public BlockPos m_130135_() {
		return new BlockPos(source.readInt(), source.readInt(), source.readInt());
	}

	/** writeNbt: the compound in binary NBT, or a single 0 byte for null. */
	public FriendlyByteBuf m_130079_(CompoundTag tag) {
		if (tag == null) {
			source.writeByte(0);
			return this;
		}
		try {
			NbtIo.m_128941_(tag, new ByteBufOutputStream(source));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	/** readNbt: the compound, or null where null was written. */
	public CompoundTag m_130260_() {
		if (source.getByte(source.readerIndex()) == 0) {
			source.readByte();
			return null;
		}
		try {
			return NbtIo.read(new ByteBufInputStream(source));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** writeByteArray: a VarInt length and the bytes. */
	public FriendlyByteBuf m_130087_(byte[] bytes) {
		m_130130_(bytes.length);
		source.writeBytes(bytes);
		return this;
	}

	/** readByteArray: at most maxLength bytes. */
	public byte[] m_130101_(int maxLength) {
		int length = m_130242_();
		if (length < 0 || length > maxLength)
			throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
		byte[] bytes = new byte[length];
		source.readBytes(bytes);
		return bytes;
	}

	/** writeVarIntArray: a VarInt length and the values as VarInts. */
	public FriendlyByteBuf m_130089_(int[] values) {
		m_130130_(values.length);
		for (int value : values)
			m_130130_(value);
		return this;
	}

	/** readVarIntArray */
	public int[] m_130100_() {
		int length = m_130242_();
		if (length < 0 || length > source.readableBytes())
			throw new IllegalStateException("VarIntArray with size " + length + " is bigger than allowed " + source.readableBytes());
		int[] values = new int[length];
		for (int i = 0; i < length; i++)
			values[i] = m_130242_();
		return values;
	}

	/** writeItem: the stack as its saved compound. */
	public FriendlyByteBuf m_130055_(ItemStack stack) {
		return m_130079_(stack.m_41739_(new CompoundTag()));
	}

	/** readItem */
	public ItemStack m_130267_() {
		CompoundTag tag = m_130260_();
		return ItemStack.m_41712_(tag == null ? new CompoundTag() : tag);
	}

	// The plain netty calls the mod's messages make.

	public FriendlyByteBuf writeBoolean(boolean value) {
		source.writeBoolean(value);
		return this;
	}

	public boolean readBoolean() {
		return source.readBoolean();
	}

	public FriendlyByteBuf writeByte(int value) {
		source.writeByte(value);
		return this;
	}

	public byte readByte() {
		return source.readByte();
	}

	public short readUnsignedByte() {
		return source.readUnsignedByte();
	}

	public FriendlyByteBuf writeInt(int value) {
		source.writeInt(value);
		return this;
	}

	public int readInt() {
		return source.readInt();
	}

	public FriendlyByteBuf writeLong(long value) {
		source.writeLong(value);
		return this;
	}

	public long readLong() {
		return source.readLong();
	}

	public FriendlyByteBuf writeFloat(float value) {
		source.writeFloat(value);
		return this;
	}

	public float readFloat() {
		return source.readFloat();
	}

	public FriendlyByteBuf writeDouble(double value) {
		source.writeDouble(value);
		return this;
	}

	public double readDouble() {
		return source.readDouble();
	}

	public int readableBytes() {
		return source.readableBytes();
	}

	public boolean isReadable() {
		return source.isReadable();
	}
}
