/*
 * Sells one movement-speed upgrade for SP through a fixed chain of checks: enough SP, a
 * movement-speed attribute, then the upgrade cap. Any failed check returns before anything is
 * changed. On success the attribute base grows by a tenth, and SP, speedCount and TrueSpeed are
 * written back together and synced. The two sound helpers share one shape and differ only in the
 * sound they play.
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

/**
 * Upgrade page, Speed: 100 SP for x1.1 movement speed, up to "upgrade.speed_max" times (default 5).
 */
public class SpeedUpgradeProcedure {
	/**
	 * Charged only after every check in execute passes; the shortfall message spells out 100 as
	 * literal text.
	 */
	private static final double COST = 100.0;

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// The cap comes from the game-change settings, with 5 as the default; with max 5, counts 0
		// to 4 may upgrade, so at most five upgrades go through.
		int max = GameChangeManager.getValueInt("upgrade.speed_max", 5);
		// The snapshot is only read; all writes go through ifPresent below, so an entity without
		// the capability keeps its SP and counters.
		JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		double sp = vars.sp;
		// Only this SP failure plays the hurt sound; the later failures just send a message.
		if (sp < COST) {
			playFail(world, x, y, z);
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("You Need 100 SP for Speed Upgrade!"), false);
			return;
		}
		// An entity with no movement-speed attribute, or that is not living, only gets a message
		// and keeps its SP.
		if (!(entity instanceof LivingEntity _living) || !_living.m_21204_().m_22171_(Attributes.f_22279_)) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Movement Speed Attribute not found."), false);
			return;
		}
		AttributeInstance att = _living.m_21051_(Attributes.f_22279_);
		if (att == null)
			return;
		// The cap is checked after the attribute lookup, so a capped player with enough SP gets
		// the max message and pays nothing.
		if (vars.speedCount >= max) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Speed is already at Max (" + max + ")."), false);
			return;
		}
		// The multiplier compounds on the current base: from 0.1 it goes to 0.11, then 0.121, and
		// about 0.161 after five upgrades.
		att.m_22100_(att.m_22115_() * 1.1);
		double count = vars.speedCount + 1;
		// TrueSpeed is the baseline the speed presets scale from, so it grows with the upgrade.
		double trueSpeed = vars.TrueSpeed > 0 ? vars.TrueSpeed * 1.1 : vars.TrueSpeed;
		// sp is derived from the snapshot taken above, and the three fields are synced in one call
		// so the client sees them change together.
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			cap.sp = sp - COST;
			cap.speedCount = count;
			cap.TrueSpeed = trueSpeed;
			cap.syncPlayerVariables(entity);
		});
		playSuccess(world, x, y, z);
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("Upgraded Speed Attribute!"), false);
	}

	/**
	 * A world that is not a Level plays nothing; each side of the level check uses its own play
	 * call.
	 */
	private static void playSuccess(LevelAccessor world, double x, double y, double z) {
		if (!(world instanceof Level level))
			return;
		if (!level.m_5776_()) {
			level.m_5594_(null, BlockPos.m_274561_(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")), SoundSource.NEUTRAL, 1, 1);
		} else {
			level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")), SoundSource.NEUTRAL, 1, 1, false);
		}
	}

	/**
	 * Same shape as playSuccess, with the hurt sound used when SP is short.
	 */
	private static void playFail(LevelAccessor world, double x, double y, double z) {
		if (!(world instanceof Level level))
			return;
		if (!level.m_5776_()) {
			level.m_5594_(null, BlockPos.m_274561_(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")), SoundSource.NEUTRAL, 1, 1);
		} else {
			level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")), SoundSource.NEUTRAL, 1, 1, false);
		}
	}
}
