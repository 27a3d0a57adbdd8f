// Stand-in for the base mod: KeyStartTechniqueMessage, with only what the mod calls.
package net.mcreator.jujutsucraft.network;

public class KeyStartTechniqueMessage {
	private int type;
	private int pressedms;

	protected KeyStartTechniqueMessage() {
	}

	/** Read from the buffer as the encoder wrote it. */
	public KeyStartTechniqueMessage(net.minecraft.network.FriendlyByteBuf buffer) {
		this.type = buffer.readInt();
		this.pressedms = buffer.readInt();
	}

	public static void buffer(KeyStartTechniqueMessage message, net.minecraft.network.FriendlyByteBuf buffer) {
		buffer.writeInt(message.type);
		buffer.writeInt(message.pressedms);
	}

	/** The handler: on the server, pressAction for the sender (the base mod's technique start does nothing here). */
	public static void handler(KeyStartTechniqueMessage message, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> contextSupplier) {
		net.minecraftforge.network.NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> pressAction(context.getSender(), message.type, message.pressedms));
		context.setPacketHandled(true);
	}
	public KeyStartTechniqueMessage(int type, int pressedms) {
		this.type = type;
		this.pressedms = pressedms;
	}

	public static void pressAction(net.minecraft.world.entity.player.Player entity, int type, int pressedms) {
	}
}
