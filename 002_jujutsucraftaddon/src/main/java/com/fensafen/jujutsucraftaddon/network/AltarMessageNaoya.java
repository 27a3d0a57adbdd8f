/*
 * Carries a page index from client to server and runs one Projection Sorcery action for the
 * sending player on the server thread. The buffer method writes the single int and the
 * FriendlyByteBuf constructor reads it back. The handler then queues pressAction, which acts only
 * for a ServerPlayer who is a projection user, has the second technique or technique id 19, and
 * has neither cooldown effect. registerMessage registers the message during common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.ProjectionSorceryHelper;

import java.util.Objects;
import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class AltarMessageNaoya {
	/**
	 * Picks the action: 0 to 3 each map to a helper call, and any other value passes every check
	 * but does nothing.
	 */
	private final int page;
	public AltarMessageNaoya(int page) {
		this.page = page;
	}

	/**
	 * Must read exactly what buffer writes (one int), or decoding falls out of step.
	 */
	public AltarMessageNaoya(FriendlyByteBuf buffer) {
		this.page = buffer.readInt();
	}

	public static void buffer(AltarMessageNaoya message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.page);
	}

	public static void handler(AltarMessageNaoya message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The work runs later on the server main thread, while the packet is marked handled right
		// away.
		context.enqueueWork(() -> {
			pressAction(context.getSender(), message.page);
		});
		context.setPacketHandled(true);
	}

	public static void pressAction(Player entity, int page) {
		// A null sender also fails this pattern match, so a missing sender is ignored.
		if (!(entity instanceof ServerPlayer player))
			return;
			
		// If the capability is absent, a freshly built PlayerVariables stands in rather than
		// failing.
		JujutsucraftModVariables.PlayerVariables playerVars = player
				.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		
		// Both parts must hold: being a projection user and at least one of the three technique
		// flags. For example, PlayerCurseTechnique 19.0 with SecondTechnique false still passes.
		if (!ProjectionSorceryHelper.isProjectionUser(player)
				|| !(playerVars.SecondTechnique || playerVars.PlayerCurseTechnique2 == 19.0 || playerVars.PlayerCurseTechnique == 19.0)) {
			return;
		}
		// Either cooldown effect alone is enough to block every page.
		if (player.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME.get()))
				|| player.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))) {
			return;
		}
		
		// Projection Sorcery page actions
		if (page == 0) {
			// Frame Impact
			ProjectionSorceryHelper.performFrameImpact(player.m_9236_(), player);
		} else if (page == 1) {
			// Frame Dash
			ProjectionSorceryHelper.performFrameDash(player.m_9236_(), player);
		} else if (page == 2) {
			// 24 Frame Barrage
			ProjectionSorceryHelper.performTwentyFourFrameBarrage(player.m_9236_(), player);
		} else if (page == 3) {
			// Limitless Acceleration
			ProjectionSorceryHelper.startLimitlessAcceleration(player.m_9236_(), player);
		}
	}

	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(AltarMessageNaoya.class, AltarMessageNaoya::buffer, AltarMessageNaoya::new,
				AltarMessageNaoya::handler);
	}
}
