/*
 * Routes server-side events into the three Uro helpers. Each server level tick prunes
 * UroThinIceMotion and ticks UroTechniqueHelper in the START phase, then ticks UroTibHold in the
 * END phase. Death, leaving a level, logout and dimension change clear per-player state and cancel
 * tib holds by UUID, both as a held target and as a hold owner. Server stop clears all three
 * helpers. Knockback, attacks from a source the technique protects against, and fall damage for
 * Uro users are cancelled through the helpers' checks.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.UroTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.UroThinIceMotion;
import com.fensafen.jujutsucraftaddon.util.UroTibHold;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class UroExtensionEvents {
	private UroExtensionEvents() {
	}

	@SubscribeEvent
	public static void tick(TickEvent.LevelTickEvent event) {
		// Pruning runs before the technique tick in START, and the tib hold ticks only in END,
		// after both other helpers have run for that level.
		if (event.phase == TickEvent.Phase.START && event.level instanceof ServerLevel level) {
			UroThinIceMotion.prune(level);
			UroTechniqueHelper.tick(level);
		}
		if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level)
			UroTibHold.tick(level);
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		// Only server players have their thin-ice motion and technique state cleared. Any dying
		// entity, player or not, has its UUID cancelled both as a hold target and as a hold owner.
		if (event.getEntity() instanceof ServerPlayer player)
			UroThinIceMotion.clear(player);
		if (event.getEntity() instanceof ServerPlayer player) {
			UroTechniqueHelper.clear(player);
		}
		UroTibHold.cancelTarget(event.getEntity().m_20148_());
		UroTibHold.cancelOwner(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void leave(EntityLeaveLevelEvent event) {
		// Server levels only. Every leaving entity stops being a hold target, but only players are
		// cancelled as owners.
		if (event.getLevel().m_5776_())
			return;
		UroTibHold.cancelTarget(event.getEntity().m_20148_());
		if (event.getEntity() instanceof ServerPlayer)
			UroTibHold.cancelOwner(event.getEntity().m_20148_());
	}

	/**
	 * HIGHEST priority makes the cancel happen before normal-priority knockback listeners run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void nativeTibKnockback(LivingKnockBackEvent event) {
		if (UroTibHold.suppressHurtKnockback(event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void projectileDamage(LivingAttackEvent event) {
		// Cancels the attack only when the source's m_7640_ entity is non-null and
		// UroTechniqueHelper.protects accepts it against the target. Sources with no such entity
		// are never cancelled here.
		if (event.getSource().m_7640_() != null
				&& UroTechniqueHelper.protects(event.getSource().m_7640_(), event.getEntity()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void uroFallDamage(LivingAttackEvent event) {
		// Only the damage type f_268671_ is cancelled, and only for server players that pass
		// isUroTechnique. f_19789_ is reset to 0 along with the cancel, as uroFall does below.
		if (event.getEntity() instanceof ServerPlayer player && UroTibHold.isUroTechnique(player)
				&& event.getSource().m_276093_(DamageTypes.f_268671_)) {
			event.setCanceled(true);
			player.f_19789_ = 0;
		}
	}

	@SubscribeEvent
	public static void uroFall(LivingFallEvent event) {
		// Cancels the fall event for the same players, while uroFallDamage covers the attack path
		// for that damage type.
		if (event.getEntity() instanceof ServerPlayer player && UroTibHold.isUroTechnique(player)) {
			player.f_19789_ = 0;
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		// On logout the technique state is cleared and the player's UUID is cancelled in both hold
		// roles.
		if (event.getEntity() instanceof ServerPlayer serverPlayer) {
			UroTechniqueHelper.clear(serverPlayer);
			UroTibHold.cancelTarget(serverPlayer.m_20148_());
			UroTibHold.cancelOwner(serverPlayer.m_20148_());
		}
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// A dimension change drops technique state and holds, so none of them follow the player
		// into the new level.
		if (event.getEntity() instanceof ServerPlayer serverPlayer) {
			UroTechniqueHelper.clear(serverPlayer);
			UroTibHold.cancelTarget(serverPlayer.m_20148_());
			UroTibHold.cancelOwner(serverPlayer.m_20148_());
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Clears every entry in all three helpers when the server stops.
		UroTibHold.clearAll();
		UroThinIceMotion.clearAll();
		UroTechniqueHelper.clearAll();
	}
}
