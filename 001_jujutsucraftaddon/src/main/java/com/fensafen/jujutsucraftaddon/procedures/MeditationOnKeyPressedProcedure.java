/*
 * Toggles meditation on a key press, on the server only, using the entity's persistent
 * "Meditation" boolean as the state. Starting sets the flag and the synced Meditating field, plays
 * the meditation animation to other players, starts the meditation sound at x, y, z and sends a
 * chat line. Stopping reverses the flag and field, sends a cancel animation, removes five effects,
 * stops the player's sounds and shows how far the meditation count had got.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public class MeditationOnKeyPressedProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		if (world.m_5776_()) return;

		// A missing key reads as false, so the first press starts meditation.
		boolean meditating = entity.getPersistentData().m_128471_("Meditation");
		if (!meditating) {
			// START meditation
			entity.getPersistentData().m_128379_("Meditation", true);
			// The level test here repeats the early return above on the same world, so only the
			// Level type check can still fail.
			if (world instanceof Level _level && !_level.m_5776_()) {
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
					cap.Meditating = true;
					cap.syncPlayerVariables(entity);
				});
			}
			if (entity instanceof ServerPlayer serverPlayer)
				ExtensionAnimPlayPacket.sendToOthers(serverPlayer, "meditation");
			if (world instanceof Level _level && !_level.m_5776_())
				_level.m_5594_(null, BlockPos.m_274561_(x, y, z),
						ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:meditationsong")),
						SoundSource.NEUTRAL, 1, 1);
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(
						Component.m_237113_("\u00A76You feel your body grow heavier, but your connection with your soul is stronger."), (false));
		} else {
			// STOP meditation
			entity.getPersistentData().m_128379_("Meditation", false);
			if (world instanceof Level _level && !_level.m_5776_()) {
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
					cap.Meditating = false;
					cap.syncPlayerVariables(entity);
				});
			}
			if (entity instanceof ServerPlayer serverPlayer)
				ExtensionAnimPlayPacket.sendToOthers(serverPlayer, "jujutsucraft:cancel");
			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
				_entity.m_21195_(MobEffects.f_19610_);
				_entity.m_21195_(MobEffects.f_19597_);
				// COOLDOWN_TIME is among the removed effects, so stopping meditation also clears
				// any cooldown effect present at that moment.
				_entity.m_21195_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
				_entity.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
				_entity.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
			}
			if (!entity.m_9236_().m_5776_()) {
				// The command runs as the entity with permission level 4, so "stopsound @s" ends
				// every sound playing for that player, the meditation song included.
				if (entity.m_20194_() != null)
					(entity.m_20194_()).m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_,
							entity.m_20182_(), entity.m_20155_(),
							(ServerLevel) entity.m_9236_(), 4, entity.m_7755_().getString(), entity.m_5446_(),
							entity.m_20194_(), entity),
							"stopsound @s");
			}
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_()) {
				// cnt_m is only read here and is not reset, so the count is kept for the next
				// start. 1200 counts is 100%: for example, 600 shows 50%, and anything above 1200
				// is capped at 100%.
				double ticks = entity.getPersistentData().m_128459_("cnt_m");
				double pct = Math.min(100.0, (ticks / 1200.0) * 100.0);
				_player.m_5661_(Component.m_237113_(
						String.format("\u00A77Meditation paused at %.0f%%. Toggle again to resume.", pct)),
						(true));
			}
		}
	}
}
