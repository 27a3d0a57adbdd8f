/*
 * Spends a fixed 1000 SP from the entity's player-variables capability to raise one attribute by
 * 1, capped by a maximum read from GameChangeManager (default 25). execute runs its checks in
 * order: null entity, enough SP, attribute present, below the cap. Each failed check returns
 * early, and only the SP check plays the fail sound. On success it sets the attribute base, stores
 * the new SP and DamageAttribute in the capability, syncs it, and plays the success sound.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

public class DamageUpgradeProcedure {
	/**
	 * The "1000 SP" in the failure message is separate text, so changing COST does not update it.
	 */
	private static final double COST = 1000.0;

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		double max = GameChangeManager.getValue("upgrade.damage_max", 25.0);

		if (entity == null) return;

		// Falls back to a fresh PlayerVariables when the capability is absent, so this read never
		// fails.
		double sp = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).sp;

		if (sp < COST) {
			playFail(world, x, y, z);
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("You Need 1000 SP for Damage Upgrade!"), false);
			return;
		}

		if (!(entity instanceof LivingEntity _living) || !_living.m_21204_().m_22171_(Attributes.f_22281_)) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Attack Damage Attribute not found."), false);
			return;
		}

		AttributeInstance att = _living.m_21051_(Attributes.f_22281_);
		if (att == null) return;

		double cur = att.m_22115_();
		if (cur >= max) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Damage is already at Max (" + (int)max + ")."), false);
			return;
		}

		// Caps the step at max: cur 24.5 with max 25 gives 25, not 25.5, and cur 10 gives 11.
		double next = Math.min(max, cur + 1.0);
		AttributeInstance a2 = _living.m_21051_(Attributes.f_22281_);
		if (a2 != null) a2.m_22100_(next);

		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			// sp was read before the upgrade, so 1500 SP becomes 500.
			cap.sp = sp - COST;
			cap.DamageAttribute = next;
			// Syncs only after both fields are set, so one sync carries the new SP and attribute
			// together.
			cap.syncPlayerVariables(entity);
		});

		playSuccess(world, x, y, z);
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("Upgraded Damage Attribute!"), false);
	}

	/**
	 * The branch picks the call: m_5594_ with a null player at the block position, or m_7785_ at
	 * the exact coordinates.
	 */
	private static void playSuccess(LevelAccessor world, double x, double y, double z) {
		if (!(world instanceof Level level)) return;
		if (!level.m_5776_()) {
			level.m_5594_(null, BlockPos.m_274561_(x, y, z),
					ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")),
					SoundSource.NEUTRAL, 1, 1);
		} else {
			level.m_7785_(x, y, z,
					ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")),
					SoundSource.NEUTRAL, 1, 1, false);
		}
	}

	/**
	 * Same branching as playSuccess, with a different sound.
	 */
	private static void playFail(LevelAccessor world, double x, double y, double z) {
		if (!(world instanceof Level level)) return;
		if (!level.m_5776_()) {
			level.m_5594_(null, BlockPos.m_274561_(x, y, z),
					ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")),
					SoundSource.NEUTRAL, 1, 1);
		} else {
			level.m_7785_(x, y, z,
					ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")),
					SoundSource.NEUTRAL, 1, 1, false);
		}
	}
}
