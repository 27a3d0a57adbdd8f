/*
 * Runs JJC's DismantleProcedure for a skill slot while a thread-local marks the player as the
 * native caller. start writes skill 99900 + slot and an endless CURSED_TECHNIQUE effect; tick acts
 * only on 99933 (slot 33), calling the procedure each tick while the high-output procedure reports
 * charging and calling finish once it stops. afterNativeCharge acts only while the marker is set,
 * handing cnt6 as a ratio to releaseJjcCharge or playing a pose when cnt1 is not positive.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiHighOutputDismantleProcedure;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.DismantleProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/** Drives JJC's native Dismantle charge on the server for the Yuji module. */
public final class ModuleYujiJjcCharge {
	/**
	 * Holds the player currently inside the native call on this thread; isNativeCall compares by
	 * identity.
	 */
	private static final ThreadLocal<ServerPlayer> NATIVE_CALL = new ThreadLocal<>();
	private ModuleYujiJjcCharge() {
	}

	public static void start(ServerPlayer player, int slot) {
		ResetCounterProcedure.execute(player);
		// Slot 33 is stored as 99933, the only value tick acts on; finish compares against the
		// same sum.
		player.getPersistentData().m_128347_("skill", 99900D + slot);
		player.getPersistentData().m_128347_("cnt7", 2.0D);
		// The Integer.MAX_VALUE duration keeps the effect until finish removes it.
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
				Integer.MAX_VALUE, 0, false, false));
	}

	public static boolean isNativeCall(Entity player) {
		return player != null && NATIVE_CALL.get() == player;
	}

	public static boolean isCharging(ServerPlayer player) {
		return ModuleYujiHighOutputDismantleProcedure.isJjcCharging(player);
	}

	public static boolean tick(Entity entity) {
		if (!(entity instanceof ServerPlayer player)) {
			return false;
		}
		double skill = player.getPersistentData().m_128459_("skill");
		// Any other skill value returns false, leaving that skill to other handlers.
		int slot = skill == 99933D ? 33 : 0;
		if (slot == 0) {
			return false;
		}
		boolean active = ModuleYujiHighOutputDismantleProcedure.isJjcCharging(player);
		if (!active) {
			finish(player, slot);
			return true;
		}
		if (player.m_5833_() || !ModuleYujiAbilitySystem.isModuleYujiActive(player) ||
				player.m_21023_(JujutsucraftModMobEffects.STUN.get())) {
			// Skip the native charge this tick but keep the skill.
			return true;
		}
		// The previous marker is saved and restored in finally, so nested or throwing calls leave
		// it as it was; remove clears the entry when there was none.
		ServerPlayer previous = NATIVE_CALL.get();
		NATIVE_CALL.set(player);
		try {
			// Run JJC's dismantle procedure with this player marked as the native caller.
			DismantleProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		} finally {
			if (null == previous) {
				NATIVE_CALL.remove();
			} else {
				NATIVE_CALL.set(previous);
			}
		}
		return true;
	}

	public static void afterNativeCharge(Entity entity) {
		if (!isNativeCall(entity) || !(entity instanceof ServerPlayer player)) {
			return;
		}
		if (player.getPersistentData().m_128459_("cnt1") <= 0.0D) {
			playMissingChargePose(player);
			return;
		}
		// Native charge counter cnt6 is mapped to a 0..1 ratio.
		double charge = ratio(player.getPersistentData().m_128459_("cnt6"));
		// No release happens once the high-output procedure no longer reports charging.
		if (ModuleYujiHighOutputDismantleProcedure.isJjcCharging(player)) {
			ModuleYujiHighOutputDismantleProcedure.releaseJjcCharge(player, charge);
		}
	}

	private static void playMissingChargePose(ServerPlayer player) {
		Advancement advancement = player.f_8924_.m_129889_()
				.m_136041_(new ResourceLocation("jujutsucraft", "skill_dismantle_cut_the_world"));
		// No pose is played once that advancement is done.
		if (advancement != null && player.m_8960_().m_135996_(advancement).m_8193_()) {
			return;
		}
		AttributeInstance animation = player.m_21051_(JujutsucraftModAttributes.ANIMATION_1.get());
		if (null == animation) {
			return;
		}
		// The animation value depends on cnt6 reaching 5, the point where ratio gives 1.
		animation.m_22100_(player.getPersistentData().m_128459_("cnt6") >= 5.0D ? 207.0D : 120.0D);
		PlayAnimationProcedure.execute(player.m_9236_(), player);
	}

	public static double ratio(double counter) {
		// 2.5 maps to 0.5, 5 or more to 1, and NaN or infinite counters to 0.
		return Double.isFinite(counter) ? Math.max(0.0D, Math.min(1.0D, counter / 5.0D)) : 0.0D;
	}

	public static void finish(LivingEntity player, int slot) {
		// Nothing is cleared if skill no longer matches this slot, so a skill set since is left
		// alone.
		if (player.getPersistentData().m_128459_("skill") != 99900D + slot) {
			return;
		}
		player.getPersistentData().m_128347_("skill", 0.0D);
		player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
	}
}
