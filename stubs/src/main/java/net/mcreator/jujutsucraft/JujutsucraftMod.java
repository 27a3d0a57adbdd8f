// Stand-in for the base mod: JujutsucraftMod, with only what the mod calls.
package net.mcreator.jujutsucraft;

@net.minecraftforge.fml.common.Mod("jujutsucraft")
public class JujutsucraftMod {
	/** Registers the base mod's registries on the mod bus and its messages on PACKET_HANDLER (the addon sends two of them). */
	public JujutsucraftMod() {
		net.minecraftforge.eventbus.api.IEventBus bus = net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.get().getModEventBus();
		net.mcreator.jujutsucraft.init.JujutsucraftModSounds.REGISTRY.register(bus);
		net.mcreator.jujutsucraft.init.JujutsucraftModItems.REGISTRY.register(bus);
		net.mcreator.jujutsucraft.init.JujutsucraftModEntities.REGISTRY.register(bus);
		net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.REGISTRY.register(bus);
		net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes.REGISTRY.register(bus);
		net.mcreator.jujutsucraft.init.JujutsucraftModAttributes.REGISTRY.register(bus);
		PACKET_HANDLER.registerMessage(0, net.mcreator.jujutsucraft.network.KeyStartTechniqueMessage.class, net.mcreator.jujutsucraft.network.KeyStartTechniqueMessage::buffer, net.mcreator.jujutsucraft.network.KeyStartTechniqueMessage::new, net.mcreator.jujutsucraft.network.KeyStartTechniqueMessage::handler);
		PACKET_HANDLER.registerMessage(1, net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariablesSyncMessage.class, (message, buffer) -> buffer.m_130079_((net.minecraft.nbt.CompoundTag) message.data.writeNBT()).writeInt(message.target), buffer -> {
			net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables data = new net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables();
			data.readNBT(buffer.m_130260_());
			return new net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariablesSyncMessage(data, buffer.readInt());
		}, JujutsucraftMod::syncPlayerVariables);
	}

	/** On the client: the variables go to the entity with the target id (the local player when there is none). */
	private static void syncPlayerVariables(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariablesSyncMessage message, java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> contextSupplier) {
		net.minecraftforge.network.NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
			if (mc == null || mc.f_91074_ == null)
				return;
			net.minecraft.world.entity.Entity target = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(message.target);
			if (target == null)
				target = mc.f_91074_;
			target.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> vars.readNBT(message.data.writeNBT()));
		});
		context.setPacketHandled(true);
	}
	public static final String MODID = "jujutsucraft";
	public static final net.minecraftforge.network.simple.SimpleChannel PACKET_HANDLER = net.minecraftforge.network.NetworkRegistry.newSimpleChannel(new net.minecraft.resources.ResourceLocation(MODID, MODID), () -> "1", "1"::equals, "1"::equals);
}
